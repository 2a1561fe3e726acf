package com.renrarex.mystock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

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

    /** Clicks the digits of the open number pad, then 確定, which must be shown. */
    static void type(String digits) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (char digit : digits.toCharArray()) {
            int id = dialog.getContext().getResources().getIdentifier("btnNo" + digit, "id", "com.renrarex.mystock");
            dialog.findViewById(id).performClick();
        }
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, ok.getVisibility());
        assertEquals("確定", ok.getText().toString());
        ok.performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the given one asked for, checking it is of the given type. */
    static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void systemScreenSavesSettingsThatComeBackAndReachTheCalculators() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(1);
        SystemActivity system = started(main, SystemActivity.class);
        assertEquals("20", text(system, R.id.btnMinimalFee));
        assertEquals("10%", text(system, R.id.btnUpDownLimit));

        ((TextView) system.findViewById(R.id.textViewTitle)).setText("");
        click(system, R.id.radioButton_ZHC);
        assertEquals("系統設定", text(system, R.id.textViewTitle));
        click(system, R.id.radioButton_UP);
        click(system, R.id.btnMinimalFee);
        type("500");
        click(system, R.id.btnUpDownLimit);
        type("5");
        assertEquals("ZHC", new SysDataDao(system).findById("LANG_ID").getValue());

        shadowOf(main).clickMenuItem(1);
        SystemActivity again = started(main, SystemActivity.class);
        assertTrue(((RadioButton) again.findViewById(R.id.radioButton_ZHC)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.radioButton_UP)).isChecked());
        assertEquals("500", text(again, R.id.btnMinimalFee));
        assertEquals("5%", text(again, R.id.btnUpDownLimit));
        click(main, R.id.btnBuySell);
        assertEquals("500", text(started(main, BuySellActivity.class), R.id.textViewBuyFee));
        click(main, R.id.btnDailyLimit);
        assertEquals("105.0", text(started(main, DailyLimitActivity.class), R.id.textViewUp));
    }

    @Test
    public void systemPageSavesSettingsThatComeBackAndReachTheCalculators() {
        FragmentMainActivity host = Robolectric.buildActivity(FragmentMainActivity.class).setup().get();
        idle();
        Toolbar toolbar = host.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(1, 0));
        idle();
        assertTrue(page(host) instanceof SystemFragment);
        assertEquals("20", text(host, R.id.btnMinimalFee));
        assertEquals("10%", text(host, R.id.btnUpDownLimit));

        NavigationView drawer = host.findViewById(R.id.nav_view);
        drawer.getMenu().findItem(R.id.nav_system).setTitle("");
        TextView header = drawer.getHeaderView(0).findViewById(R.id.textViewTitle);
        header.setText("");
        click(host, R.id.radioButton_ZHC);
        assertEquals("系統設定", drawer.getMenu().findItem(R.id.nav_system).getTitle());
        assertEquals("台股好好算", header.getText().toString());
        click(host, R.id.radioButton_UP);
        click(host, R.id.btnMinimalFee);
        type("500");
        click(host, R.id.btnUpDownLimit);
        type("5");
        assertEquals("ZHC", new SysDataDao(host).findById("LANG_ID").getValue());

        NavigationHelper.onNavItemSelected(host, R.id.nav_main);
        NavigationHelper.onNavItemSelected(host, R.id.nav_system);
        idle();
        assertTrue(((RadioButton) host.findViewById(R.id.radioButton_ZHC)).isChecked());
        assertTrue(((RadioButton) host.findViewById(R.id.radioButton_UP)).isChecked());
        assertEquals("500", text(host, R.id.btnMinimalFee));
        assertEquals("5%", text(host, R.id.btnUpDownLimit));
        NavigationHelper.onNavItemSelected(host, R.id.nav_buysell);
        idle();
        assertEquals("500", text(host, R.id.textViewBuyFee));
        NavigationHelper.onNavItemSelected(host, R.id.nav_dailylimit);
        idle();
        assertEquals("105.0", text(host, R.id.textViewUp));
    }

    @Test
    public void roundUpChangesTheBuyFee() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.btnBuySell);
        BuySellActivity buySell = started(main, BuySellActivity.class);
        click(buySell, R.id.btnShareBuy);
        type("1300");
        assertEquals("185", text(buySell, R.id.textViewBuyFee));

        shadowOf(main).clickMenuItem(1);
        click(started(main, SystemActivity.class), R.id.radioButton_UP);
        click(main, R.id.btnBuySell);
        assertEquals("186", text(started(main, BuySellActivity.class), R.id.textViewBuyFee));
    }

    @Test
    public void helpItemOpensTheHelpOfACalculatorPage() {
        FragmentMainActivity host = Robolectric.buildActivity(FragmentMainActivity.class).setup().get();
        NavigationHelper.onNavItemSelected(host, R.id.nav_buysell);
        idle();
        View help = host.findViewById(R.id.LinearLayoutHelp);
        assertEquals(View.INVISIBLE, help.getVisibility());
        Toolbar toolbar = host.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.help, 0));
        assertEquals(View.VISIBLE, help.getVisibility());
    }

    static Fragment page(FragmentMainActivity host) {
        return host.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }
}
