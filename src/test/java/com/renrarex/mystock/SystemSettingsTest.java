/*
 * Drives the settings screen under Robolectric, once as the button-menu activity and once as the
 * drawer fragment. Each flow first reads the defaults. It then clicks ZHC, applies
 * roundUpFeeAndLimit and checks the stored language row. Next it reopens the settings view so
 * checkSettingsCameBack reads the values back. Last, it opens the buy-sell and daily-limit
 * calculators to see the new fee and limit take effect. Two more tests check that ROUND_UP moves a
 * computed fee, once within a run and once after the static rounding mode is reset, and one test
 * opens a calculator's help item.
 */
package com.renrarex.mystock;

import static com.renrarex.mystock.Screens.buttonMenu;
import static com.renrarex.mystock.Screens.click;
import static com.renrarex.mystock.Screens.drawerApp;
import static com.renrarex.mystock.Screens.idle;
import static com.renrarex.mystock.Screens.navigate;
import static com.renrarex.mystock.Screens.okShown;
import static com.renrarex.mystock.Screens.open;
import static com.renrarex.mystock.Screens.page;
import static com.renrarex.mystock.Screens.started;
import static com.renrarex.mystock.Screens.text;
import static com.renrarex.mystock.Screens.toolbarItem;
import static com.renrarex.mystock.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ads.AdHelper;
import app.ads.NavigationHelper;
import app.ads.SysDataDao;

/**
 * 系統設定 in both UIs: language, rounding, minimum fee and daily-limit percent are saved, come back
 * when the screen opens again and reach the calculators; ROUND_UP changes a calculator's fee; the
 * help item of a calculator page opens its help.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemSettingsTest {
    @Rule
    public AppSandbox sandbox = new AppSandbox();

    /** Picks 無條件進位, then types the minimum fee 500 and the daily-limit percent 5. */
    static void roundUpFeeAndLimit(Activity screen) {
        click(screen, R.id.radioButton_UP);
        type(screen, R.id.btnMinimalFee, "500");
        // Each typed value is confirmed before the next field is typed, so 500 is committed before
        // 5 is entered.
        okShown();
        type(screen, R.id.btnUpDownLimit, "5");
        okShown();
    }

    /** The language ZHC and the settings made by roundUpFeeAndLimit are shown again. */
    static void checkSettingsCameBack(Activity screen) {
        assertTrue(((RadioButton) screen.findViewById(R.id.radioButton_ZHC)).isChecked());
        assertTrue(((RadioButton) screen.findViewById(R.id.radioButton_UP)).isChecked());
        assertEquals("500", text(screen, R.id.btnMinimalFee));
        // The limit field shows its percent with a % suffix, as the default 10% does.
        assertEquals("5%", text(screen, R.id.btnUpDownLimit));
    }

    @Test
    public void systemScreenSavesSettingsThatComeBackAndReachTheCalculators() {
        MainActivity main = buttonMenu();
        shadowOf(main).clickMenuItem(1);
        SystemActivity system = started(main, SystemActivity.class);
        // These are the defaults before any change, a minimum fee of 20 and a 10% limit, so the
        // later 500 and 5% prove that something changed.
        assertEquals("20", text(system, R.id.btnMinimalFee));
        assertEquals("10%", text(system, R.id.btnUpDownLimit));

        ((TextView) system.findViewById(R.id.textViewTitle)).setText("");
        click(system, R.id.radioButton_ZHC);
        assertEquals("系統設定", text(system, R.id.textViewTitle));
        roundUpFeeAndLimit(system);
        // Checks that the choice reached storage under LANG_ID, not only the radio button.
        assertEquals("ZHC", new SysDataDao(system).findById("LANG_ID").getValue());

        // The same menu item starts a new SystemActivity, whose views have to be filled from saved
        // data rather than from the previous instance.
        shadowOf(main).clickMenuItem(1);
        SystemActivity again = started(main, SystemActivity.class);
        checkSettingsCameBack(again);
        // The buy fee equals the new minimum of 500, and the up limit of 105.0 reflects the 5
        // percent setting instead of the default 10.
        assertEquals("500", text(open(main, R.id.btnBuySell, BuySellActivity.class), R.id.textViewBuyFee));
        assertEquals("105.0", text(open(main, R.id.btnDailyLimit, DailyLimitActivity.class), R.id.textViewUp));
    }

    @Test
    public void systemPageSavesSettingsThatComeBackAndReachTheCalculators() {
        FragmentMainActivity host = drawerApp();
        idle();
        // toolbarItem with 1 must report success and leave SystemFragment as the current page.
        assertTrue(toolbarItem(host, 1));
        assertTrue(page(host) instanceof SystemFragment);
        assertEquals("20", text(host, R.id.btnMinimalFee));
        assertEquals("10%", text(host, R.id.btnUpDownLimit));

        NavigationView drawer = host.findViewById(R.id.nav_view);
        // The drawer item title and the header title are both blanked, so the assertions after the
        // ZHC click prove that each was redrawn.
        drawer.getMenu().findItem(R.id.nav_system).setTitle("");
        TextView header = drawer.getHeaderView(0).findViewById(R.id.textViewTitle);
        header.setText("");
        click(host, R.id.radioButton_ZHC);
        assertEquals("系統設定", drawer.getMenu().findItem(R.id.nav_system).getTitle());
        assertEquals("台股好好算", header.getText().toString());
        roundUpFeeAndLimit(host);
        assertEquals("ZHC", new SysDataDao(host).findById("LANG_ID").getValue());

        // Leaving for the main page first makes navigate rebuild the settings page, so the check
        // reads stored values and not the views just edited.
        NavigationHelper.onNavItemSelected(host, R.id.nav_main);
        navigate(host, R.id.nav_system);
        checkSettingsCameBack(host);
        navigate(host, R.id.nav_buysell);
        assertEquals("500", text(host, R.id.textViewBuyFee));
        navigate(host, R.id.nav_dailylimit);
        assertEquals("105.0", text(host, R.id.textViewUp));
    }

    @Test
    public void roundUpChangesTheBuyFee() {
        MainActivity main = buttonMenu();
        BuySellActivity buySell = open(main, R.id.btnBuySell, BuySellActivity.class);
        type(buySell, R.id.btnShareBuy, "1300");
        okShown();
        // 185 is the buy fee under the default rounding; the 186 below shows the same fractional
        // fee now rounded up.
        assertEquals("185", text(buySell, R.id.textViewBuyFee));

        shadowOf(main).clickMenuItem(1);
        click(started(main, SystemActivity.class), R.id.radioButton_UP);
        assertEquals("186", text(open(main, R.id.btnBuySell, BuySellActivity.class), R.id.textViewBuyFee));
    }

    /** 無條件進位 holds after a restart: a new process starts with AdHelper's half-up. */
    @Test
    public void roundUpHoldsAfterARestart() {
        MainActivity main = buttonMenu();
        shadowOf(main).clickMenuItem(1);
        click(started(main, SystemActivity.class), R.id.radioButton_UP);
        // Resetting the static rounding mode mimics a new process, so the fee can only come out
        // rounded up if the saved setting is read back.
        AdHelper.roundingMode = "ROUND_HALF_UP";
        BuySellActivity buySell = open(buttonMenu(), R.id.btnBuySell, BuySellActivity.class);
        type(buySell, R.id.btnPriceBuy, "71");
        okShown();
        // 102 is the rounded-up fee for price 71; a half-up fee here would mean the saved mode was
        // not restored.
        assertEquals("102", text(buySell, R.id.textViewBuyFee));
    }

    @Test
    public void helpItemOpensTheHelpOfACalculatorPage() {
        FragmentMainActivity host = drawerApp();
        navigate(host, R.id.nav_buysell);
        View help = host.findViewById(R.id.LinearLayoutHelp);
        // The help panel starts invisible; performIdentifierAction on the help item must report
        // that it was handled and then show the panel.
        assertEquals(View.INVISIBLE, help.getVisibility());
        Toolbar toolbar = host.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.help, 0));
        assertEquals(View.VISIBLE, help.getVisibility());
    }
}
