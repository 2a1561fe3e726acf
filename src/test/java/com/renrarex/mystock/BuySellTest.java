package com.renrarex.mystock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import app.ads.NavigationHelper;

/**
 * Buy/sell, margin-trading and short-selling profit, driven through the screens: the button menu's
 * BuySellActivity and the drawer's three pages. Expected texts are the worked examples of
 * gaps-3-buysell.md, section D.
 */
@RunWith(RobolectricTestRunner.class)
public class BuySellTest {
    @Rule
    public AppSandbox sandbox = new AppSandbox();

    static final int RED = Color.RED, GREEN = Color.parseColor("#088A08");
    static final int[] DIGITS = {R.id.btnNo0, R.id.btnNo1, R.id.btnNo2, R.id.btnNo3, R.id.btnNo4, R.id.btnNo5,
            R.id.btnNo6, R.id.btnNo7, R.id.btnNo8, R.id.btnNo9};
    static final int[] RESULTS = {R.id.textViewBuyFee, R.id.textViewMarginInterest, R.id.textViewShortInterest,
            R.id.textViewBuyAmount, R.id.textViewSellFee, R.id.textViewSellTax, R.id.textViewSellAmount,
            R.id.textViewProfit, R.id.textViewRateOfReturn, R.id.textViewPriceOfRate};

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the button, then the keypad keys ('.' dot, '<' back, 'E' ETF, 'D' day trade), then OK. */
    static void enter(View screen, int button, String keys) {
        screen.findViewById(button).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (char key : keys.toCharArray()) {
            int id = key == '.' ? R.id.btnDot : key == '<' ? R.id.btnBack : key == 'E' ? R.id.btnETF
                    : key == 'D' ? R.id.btnDayTrade : DIGITS[key - '0'];
            dialog.findViewById(id).performClick();
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps the discount button, then the list row showing the unit. */
    static void pick(View screen, int button, String unit) {
        screen.findViewById(button).performClick();
        idle();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.text1)).getText().toString().equals(unit)) {
                row.performClick();
                idle();
                return;
            }
        }
        fail("no discount row " + unit);
    }

    /** The result texts in screen order, then the profit colour. */
    static String results(View screen) {
        StringBuilder shown = new StringBuilder();
        for (int id : RESULTS) {
            TextView view = screen.findViewById(id);
            if (view != null) shown.append(view.getText()).append(' ');
        }
        int colour = ((TextView) screen.findViewById(R.id.textViewProfit)).getCurrentTextColor();
        return shown + (colour == RED ? "red" : colour == GREEN ? "green" : "black");
    }

    static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static MainActivity buttonMenu() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static BuySellActivity openBuySell(MainActivity menu) {
        menu.findViewById(R.id.btnBuySell).performClick();
        return Robolectric.buildActivity(BuySellActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
    }

    static FragmentMainActivity drawerApp() {
        return Robolectric.buildActivity(FragmentMainActivity.class).setup().get();
    }

    /** Opens a page from the drawer and returns the page's view. */
    static View drawer(FragmentMainActivity app, int navItem) {
        NavigationHelper.onNavItemSelected(app, navItem);
        idle();
        return app.findViewById(R.id.flContent);
    }

    /** Taps a button of the main page and returns the page that opened. */
    static View mainButton(FragmentMainActivity app, int button, Class<? extends Fragment> page) {
        app.findViewById(R.id.flContent).findViewById(button).performClick();
        idle();
        assertTrue(page.isInstance(current(app)));
        return app.findViewById(R.id.flContent);
    }

    static Fragment current(FragmentMainActivity app) {
        return app.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    static SystemActivity systemScreen(MainActivity menu) {
        menu.onOptionsItemSelected(new RoboMenuItem(1));
        return Robolectric.buildActivity(SystemActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
    }

    /** 10 → 10.5, 100/100 shares, buy fee 免手續費, day-trade tax 1.5. */
    static void smallTrade(View screen) {
        enter(screen, R.id.btnPriceBuy, "10");
        enter(screen, R.id.btnPriceSell, "10.5");
        enter(screen, R.id.btnShareBuy, "100");
        enter(screen, R.id.btnShareSell, "100");
        pick(screen, R.id.btnDiscountBuy, "免手續費");
        enter(screen, R.id.btnTax, "D");
    }

    @Test
    public void buySellProfitInTheButtonMenu() {
        BuySellActivity screen = openBuySell(buttonMenu());
        View root = screen.getWindow().getDecorView();
        assertEquals("143 100,143 157 330 109,513 9,370 9.36% red", results(root));

        enter(root, R.id.btnPriceBuy, "50");
        enter(root, R.id.btnPriceSell, "45");
        enter(root, R.id.btnShareBuy, "2000");
        enter(root, R.id.btnShareSell, "2000");
        pick(root, R.id.btnDiscountBuy, "60%");
        pick(root, R.id.btnDiscountSell, "60%");
        assertEquals("60%", text(root, R.id.btnDiscountSell));
        assertEquals("86 100,086 77 270 89,653 -10,433 -10.42% green", results(root));
    }

    @Test
    public void buySellProfitInTheDrawer() {
        View page = mainButton(drawerApp(), R.id.btnBuySell, BuySellFragment.class);
        assertEquals("143 100,143 157 330 109,513 9,370 9.36% red", results(page));

        enter(page, R.id.btnPriceBuy, "50");
        enter(page, R.id.btnPriceSell, "45");
        enter(page, R.id.btnShareBuy, "2000");
        enter(page, R.id.btnShareSell, "2000");
        pick(page, R.id.btnDiscountBuy, "60%");
        pick(page, R.id.btnDiscountSell, "60%");
        assertEquals("86 100,086 77 270 89,653 -10,433 -10.42% green", results(page));
    }

    @Test
    public void marginTradingProfitInTheDrawer() {
        View page = mainButton(drawerApp(), R.id.btnMarginTrading, MarginTradingFragment.class);
        assertEquals("143 8 40,143 157 330 43,513 9,362 23.32% red", results(page));

        enter(page, R.id.btnPriceSell, "90");
        enter(page, R.id.btnShareBuy, "2000");
        enter(page, R.id.btnShareSell, "2000");
        pick(page, R.id.btnDiscountBuy, "60%");
        pick(page, R.id.btnDiscountSell, "60%");
        enter(page, R.id.btnMarginFee, "6.45");
        enter(page, R.id.btnMarginDay, "30");
        assertEquals("6.45%", text(page, R.id.btnMarginFee));
        assertEquals("171 636 80,171 154 540 71,306 -21,501 -26.82% green", results(page));
    }

    @Test
    public void shortSellingProfitInTheDrawer() {
        View page = mainButton(drawerApp(), R.id.btnShortSelling, ShortSellingFragment.class);
        assertEquals("143 14 90,143 157 300 98,543 -10,694 -11.86% 80 green", results(page));

        enter(page, R.id.btnPriceSell, "90");
        enter(page, R.id.btnShortFee, "0.2");
        enter(page, R.id.btnDay, "30");
        assertEquals("0.2%", text(page, R.id.btnShortFee));
        assertEquals("143 16 90,143 128 300 80,572 9,333 10.35% 80 red", results(page));
    }

    @Test
    public void buttonMenuScreenKeepsItsInputsShowsHelpAndLeaves() {
        MainActivity menu = buttonMenu();
        BuySellActivity screen = openBuySell(menu);
        View root = screen.getWindow().getDecorView();
        enter(root, R.id.btnShareBuy, "2000<");
        enter(root, R.id.btnTax, "E");
        assertEquals("1%", text(root, R.id.btnTax));
        assertEquals("29 20,029 157 110 109,733 89,704 447.87% red", results(root));

        View help = root.findViewById(R.id.LinearLayoutHelp);
        assertEquals(View.INVISIBLE, help.getVisibility());
        screen.onOptionsItemSelected(new RoboMenuItem(1));
        assertEquals(View.VISIBLE, help.getVisibility());
        root.findViewById(R.id.btnClose).performClick();
        assertEquals(View.INVISIBLE, help.getVisibility());
        screen.onOptionsItemSelected(new RoboMenuItem(1));
        screen.onBackPressed();
        assertEquals(View.INVISIBLE, help.getVisibility());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());

        screen = openBuySell(menu);
        root = screen.getWindow().getDecorView();
        assertEquals("200", text(root, R.id.btnShareBuy));
        assertEquals("29 20,029 157 110 109,733 89,704 447.87% red", results(root));
        screen.onOptionsItemSelected(new RoboMenuItem(2));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void drawerPagesKeepTheirInputsShowHelpAndLeave() {
        FragmentMainActivity app = drawerApp();
        Toolbar toolbar = app.findViewById(R.id.toolbar);
        int[] items = {R.id.nav_buysell, R.id.nav_margintrading, R.id.nav_shortselling};
        int[] inputs = {R.id.btnPriceSell, R.id.btnMarginPercent, R.id.btnRate};
        String[] keys = {"120", "50", "0.1"}, shown = {"120", "50%", "0.1%"};
        String[] expected = {"143 100,143 171 360 119,469 19,326 19.30% red",
                "143 7 50,143 157 330 54,513 9,363 18.67% red",
                "143 14 90,143 157 300 98,543 -10,714 -11.89% 100 green"};
        for (int i = 0; i < items.length; i++) {
            View page = drawer(app, items[i]);
            enter(page, inputs[i], keys[i]);
            assertEquals(expected[i], results(page));

            View help = page.findViewById(R.id.LinearLayoutHelp);
            assertEquals(View.INVISIBLE, help.getVisibility());
            toolbar.getMenu().performIdentifierAction(R.id.help, 0);
            assertEquals(View.VISIBLE, help.getVisibility());
            page.findViewById(R.id.btnClose).performClick();
            assertEquals(View.INVISIBLE, help.getVisibility());
            toolbar.getMenu().performIdentifierAction(R.id.home, 0);
            idle();
            assertTrue(current(app) instanceof MainFragment);

            page = drawer(app, items[i]);
            assertEquals(shown[i], text(page, inputs[i]));
            assertEquals(expected[i], results(page));
            app.onBackPressed();
            idle();
            assertTrue(current(app) instanceof MainFragment);
        }
    }

    @Test
    public void theMinimumFeeComesAfterTheDiscountAndFollowsTheSystemSetting() {
        MainActivity menu = buttonMenu();
        View root = openBuySell(menu).getWindow().getDecorView();
        smallTrade(root);
        assertEquals("20 1,020 20 2 1,028 8 0.78% red", results(root));
        enter(systemScreen(menu).getWindow().getDecorView(), R.id.btnMinimalFee, "0");
        assertEquals("0 1,000 1 2 1,047 47 4.70% red", results(openBuySell(menu).getWindow().getDecorView()));

        FragmentMainActivity app = drawerApp();
        View page = drawer(app, R.id.nav_margintrading);
        smallTrade(page);
        assertEquals("0 0 400 1 2 417 47 11.75% red", results(page));
        page = drawer(app, R.id.nav_shortselling);
        smallTrade(page);
        assertEquals("0 0 900 1 2 942 -54 -6.02% 1 green", results(page));
        enter(drawer(app, R.id.nav_system), R.id.btnMinimalFee, "20");
        assertEquals("20 1,020 20 2 1,028 8 0.78% red", results(drawer(app, R.id.nav_buysell)));
        assertEquals("20 0 420 20 2 398 8 1.90% red", results(drawer(app, R.id.nav_margintrading)));
        assertEquals("20 0 920 20 2 923 -93 -10.12% 1 green", results(drawer(app, R.id.nav_shortselling)));
    }

    @Test
    public void roundingModeRoundUpAgainstHalfUp() {
        FragmentMainActivity app = drawerApp();
        int[] items = {R.id.nav_buysell, R.id.nav_margintrading, R.id.nav_shortselling};
        String[] halfUp = {"143 100,543 157 330 109,513 8,970 8.92% red", "143 8 40,303 157 330 43,513 8,962 22.24% red",
                "143 14 90,503 157 301 98,542 -10,295 -11.38% 80 green"};
        String[] up = {"144 100,544 157 330 109,513 8,969 8.92% red", "144 8 40,304 157 330 43,513 8,961 22.23% red",
                "144 14 90,504 157 302 98,541 -10,298 -11.38% 81 green"};
        for (int i = 0; i < items.length; i++) {
            View page = drawer(app, items[i]);
            enter(page, R.id.btnPriceBuy, "100.4");
            assertEquals(halfUp[i], results(page));
        }
        drawer(app, R.id.nav_system).findViewById(R.id.radioButton_UP).performClick();
        for (int i = 0; i < items.length; i++) {
            assertEquals(up[i], results(drawer(app, items[i])));
        }

        MainActivity menu = buttonMenu();
        assertEquals(up[0], results(openBuySell(menu).getWindow().getDecorView()));
        systemScreen(menu).findViewById(R.id.radioButton_HALF_UP).performClick();
        assertEquals(halfUp[0], results(openBuySell(menu).getWindow().getDecorView()));
    }
}
