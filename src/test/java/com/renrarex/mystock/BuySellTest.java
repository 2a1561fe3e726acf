/*
 * Drives the buy/sell, margin-trading and short-selling calculators through their inputs and
 * compares all their results with one string built by results, so a single assertion covers fees,
 * taxes, amounts, profit, return rate and profit colour. The same scenarios run in the button
 * menu's BuySellActivity and in the drawer's fragments, reached through the Screens helpers that
 * open, navigate, type and pick. Later tests change the minimum fee or the rounding mode on one
 * UI's system screen and check that calculators opened afterwards in either UI follow it.
 */
package com.renrarex.mystock;

import static com.renrarex.mystock.Screens.GREEN;
import static com.renrarex.mystock.Screens.buttonMenu;
import static com.renrarex.mystock.Screens.drawerApp;
import static com.renrarex.mystock.Screens.enter;
import static com.renrarex.mystock.Screens.idle;
import static com.renrarex.mystock.Screens.mainButton;
import static com.renrarex.mystock.Screens.navigate;
import static com.renrarex.mystock.Screens.open;
import static com.renrarex.mystock.Screens.page;
import static com.renrarex.mystock.Screens.pick;
import static com.renrarex.mystock.Screens.started;
import static com.renrarex.mystock.Screens.text;
import static com.renrarex.mystock.Screens.toolbarItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Buy/sell, margin-trading and short-selling profit, driven through the screens: the button menu's
 * BuySellActivity and the drawer's three pages. Expected texts are worked out by hand from each
 * screen's formulas.
 */
@RunWith(RobolectricTestRunner.class)
public class BuySellTest {
    @Rule
    public AppSandbox sandbox = new AppSandbox();

    /**
     * Result ids of all three screens; results skips any a screen lacks, so buy/sell gives seven
     * values and short selling nine.
     */
    static final int[] RESULTS = {R.id.textViewBuyFee, R.id.textViewMarginInterest, R.id.textViewShortInterest,
            R.id.textViewBuyAmount, R.id.textViewSellFee, R.id.textViewSellTax, R.id.textViewSellAmount,
            R.id.textViewProfit, R.id.textViewRateOfReturn, R.id.textViewPriceOfRate};

    /** The result texts in screen order, then the profit colour. */
    static String results(View screen) {
        StringBuilder shown = new StringBuilder();
        for (int id : RESULTS) {
            TextView view = screen.findViewById(id);
            if (view != null) shown.append(view.getText()).append(' ');
        }
        int colour = ((TextView) screen.findViewById(R.id.textViewProfit)).getCurrentTextColor();
        // A red profit reads red, Screens.GREEN reads green, and any other colour reads black.
        return shown + (colour == Color.RED ? "red" : colour == GREEN ? "green" : "black");
    }

    static BuySellActivity openBuySell(MainActivity menu) {
        return open(menu, R.id.btnBuySell, BuySellActivity.class);
    }

    static SystemActivity systemScreen(MainActivity menu) {
        // Options item 1 on the button menu starts the system screen; started returns the activity
        // that was launched.
        menu.onOptionsItemSelected(new RoboMenuItem(1));
        return started(menu, SystemActivity.class);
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

    /** 50 → 45, 2000/2000 shares, both discounts 60%. */
    static void lossTrade(View screen) {
        enter(screen, R.id.btnPriceBuy, "50");
        enter(screen, R.id.btnPriceSell, "45");
        enter(screen, R.id.btnShareBuy, "2000");
        enter(screen, R.id.btnShareSell, "2000");
        pick(screen, R.id.btnDiscountBuy, "60%");
        pick(screen, R.id.btnDiscountSell, "60%");
    }

    @Test
    public void buySellProfitInTheButtonMenu() {
        BuySellActivity screen = openBuySell(buttonMenu());
        View root = screen.getWindow().getDecorView();
        // Trace: 143 + 100,000 = 100,143 paid, 109,513 received after the 157 fee and 330 tax,
        // 9,370 profit, and 9,370 / 100,143 ≈ 9.36%.
        assertEquals("143 100,143 157 330 109,513 9,370 9.36% red", results(root));

        lossTrade(root);
        // Discounts do not appear in results, so the sell button's own text is checked.
        assertEquals("60%", text(root, R.id.btnDiscountSell));
        // At 60% the buy fee drops from 143 to 86; 89,653 − 100,086 = −10,433, a loss, so the
        // colour turns green.
        assertEquals("86 100,086 77 270 89,653 -10,433 -10.42% green", results(root));
    }

    @Test
    public void buySellProfitInTheDrawer() {
        // mainButton reaches the page through the main page's button rather than the drawer.
        View page = mainButton(drawerApp(), R.id.btnBuySell, BuySellFragment.class);
        assertEquals("143 100,143 157 330 109,513 9,370 9.36% red", results(page));

        lossTrade(page);
        assertEquals("86 100,086 77 270 89,653 -10,433 -10.42% green", results(page));
    }

    @Test
    public void marginTradingProfitInTheDrawer() {
        View page = mainButton(drawerApp(), R.id.btnMarginTrading, MarginTradingFragment.class);
        assertEquals("143 8 40,143 157 330 49,505 9,362 23.32% red", results(page));

        enter(page, R.id.btnPriceSell, "90");
        enter(page, R.id.btnShareBuy, "2000");
        enter(page, R.id.btnShareSell, "2000");
        pick(page, R.id.btnDiscountBuy, "60%");
        pick(page, R.id.btnDiscountSell, "60%");
        enter(page, R.id.btnMarginFee, "6.45");
        enter(page, R.id.btnMarginDay, "30");
        // The fee field shows its typed value with a percent sign; thirty days at 6.45% give the
        // 636 interest below.
        assertEquals("6.45%", text(page, R.id.btnMarginFee));
        assertEquals("171 636 80,171 154 540 58,670 -21,501 -26.82% green", results(page));
    }

    @Test
    public void shortSellingProfitInTheDrawer() {
        View page = mainButton(drawerApp(), R.id.btnShortSelling, ShortSellingFragment.class);
        assertEquals("143 14 90,143 157 300 98,543 -10,694 -11.86% 80 green", results(page));

        enter(page, R.id.btnPriceSell, "90");
        enter(page, R.id.btnShortFee, "0.2");
        enter(page, R.id.btnDay, "30");
        // As with the margin fee, the typed rate is shown with a percent sign.
        assertEquals("0.2%", text(page, R.id.btnShortFee));
        assertEquals("143 16 90,143 128 300 80,572 9,333 10.35% 80 red", results(page));
    }

    @Test
    public void buttonMenuScreenKeepsItsInputsShowsHelpAndLeaves() {
        MainActivity menu = buttonMenu();
        BuySellActivity screen = openBuySell(menu);
        View root = screen.getWindow().getDecorView();
        // After the keys 2000B the share field holds 200, as the reopened screen confirms below;
        // tax key E shows 1%.
        enter(root, R.id.btnShareBuy, "2000B");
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
        // The first Back only hides the open help; the second finishes the screen.
        screen.onBackPressed();
        assertEquals(View.INVISIBLE, help.getVisibility());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());

        screen = openBuySell(menu);
        root = screen.getWindow().getDecorView();
        // A fresh BuySellActivity shows the last inputs and the same results, so the values
        // outlive the finished screen.
        assertEquals("200", text(root, R.id.btnShareBuy));
        assertEquals("29 20,029 157 110 109,733 89,704 447.87% red", results(root));
        // Options item 2 leaves the screen.
        screen.onOptionsItemSelected(new RoboMenuItem(2));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void drawerPagesKeepTheirInputsShowHelpAndLeave() {
        FragmentMainActivity app = drawerApp();
        Toolbar toolbar = app.findViewById(R.id.toolbar);
        int[] items = {R.id.nav_buysell, R.id.nav_margintrading, R.id.nav_shortselling};
        int[] inputs = {R.id.btnPriceSell, R.id.btnMarginPercent, R.id.btnRate};
        // keys are what is typed and shown is what the input button then reads; percent inputs
        // gain a % sign.
        String[] keys = {"120", "50", "0.1"}, shown = {"120", "50%", "0.1%"};
        String[] expected = {"143 100,143 171 360 119,469 19,326 19.30% red",
                "143 7 50,143 157 330 59,506 9,363 18.67% red",
                "143 14 90,143 157 300 98,543 -10,714 -11.89% 100 green"};
        for (int i = 0; i < items.length; i++) {
            View page = navigate(app, items[i]);
            enter(page, inputs[i], keys[i]);
            assertEquals(expected[i], results(page));

            View help = page.findViewById(R.id.LinearLayoutHelp);
            assertEquals(View.INVISIBLE, help.getVisibility());
            toolbar.getMenu().performIdentifierAction(R.id.help, 0);
            assertEquals(View.VISIBLE, help.getVisibility());
            page.findViewById(R.id.btnClose).performClick();
            assertEquals(View.INVISIBLE, help.getVisibility());
            // The toolbar's home item leaves the calculator for the main page.
            toolbarItem(app, R.id.home);
            assertTrue(page(app) instanceof MainFragment);

            page = navigate(app, items[i]);
            // Returning to the page brings back the typed value and the results it produced.
            assertEquals(shown[i], text(page, inputs[i]));
            assertEquals(expected[i], results(page));
            app.onBackPressed();
            // idle runs the transaction queued by Back, after which the main page is shown again.
            idle();
            assertTrue(page(app) instanceof MainFragment);
        }
    }

    @Test
    public void theMinimumFeeFollowsTheSystemSettingButSparesAFreeFee() {
        MainActivity menu = buttonMenu();
        View root = openBuySell(menu).getWindow().getDecorView();
        smallTrade(root);
        // The free buy fee stays 0 while the sell fee is raised to the default minimum of 20:
        // 1,050 − 20 − 2 = 1,028, so 28 profit on 1,000, or 2.80%.
        assertEquals("0 1,000 20 2 1,028 28 2.80% red", results(root));
        enter(systemScreen(menu), R.id.btnMinimalFee, "0");
        // With a minimum of 0 the sell fee is the computed 1, giving 1,047 received and 47 profit.
        assertEquals("0 1,000 1 2 1,047 47 4.70% red", results(openBuySell(menu).getWindow().getDecorView()));

        FragmentMainActivity app = drawerApp();
        View page = navigate(app, R.id.nav_margintrading);
        smallTrade(page);
        // The drawer app, started after the change, also uses the minimum of 0, so the setting is
        // stored, not held by one screen.
        assertEquals("0 0 400 1 2 447 47 11.75% red", results(page));
        page = navigate(app, R.id.nav_shortselling);
        smallTrade(page);
        assertEquals("0 0 900 1 2 942 -54 -6.02% 1 green", results(page));
        enter(navigate(app, R.id.nav_system), R.id.btnMinimalFee, "20");
        // Setting 20 on the drawer's system page brings the 20 fee back on all three pages.
        assertEquals("0 1,000 20 2 1,028 28 2.80% red", results(navigate(app, R.id.nav_buysell)));
        assertEquals("0 0 400 20 2 428 28 7.00% red", results(navigate(app, R.id.nav_margintrading)));
        assertEquals("0 0 900 20 2 923 -73 -8.13% 1 green", results(navigate(app, R.id.nav_shortselling)));
    }

    @Test
    public void roundingModeRoundUpAgainstHalfUp() {
        FragmentMainActivity app = drawerApp();
        int[] items = {R.id.nav_buysell, R.id.nav_margintrading, R.id.nav_shortselling};
        String[] halfUp = {"143 100,543 157 330 109,513 8,970 8.92% red", "143 8 40,303 157 330 49,265 8,962 22.24% red",
                "143 14 90,503 157 301 98,542 -10,295 -11.38% 80 green"};
        String[] up = {"144 100,544 157 330 109,513 8,969 8.92% red", "144 8 40,304 157 330 49,265 8,961 22.23% red",
                "144 14 90,504 157 302 98,541 -10,298 -11.38% 81 green"};
        for (int i = 0; i < items.length; i++) {
            View page = navigate(app, items[i]);
            // 100,543 − 143 = 100,400, so under half-up the buy fee is 143; under round-up the
            // same buy fee is 144 and each later figure follows.
            enter(page, R.id.btnPriceBuy, "100.4");
            assertEquals(halfUp[i], results(page));
        }
        // Round-up set on the drawer's system page applies to every page opened after it.
        navigate(app, R.id.nav_system).findViewById(R.id.radioButton_UP).performClick();
        for (int i = 0; i < items.length; i++) {
            assertEquals(up[i], results(navigate(app, items[i])));
        }

        MainActivity menu = buttonMenu();
        // The button menu, started after that change, already rounds up; choosing half-up on its
        // system screen switches it back.
        assertEquals(up[0], results(openBuySell(menu).getWindow().getDecorView()));
        systemScreen(menu).findViewById(R.id.radioButton_HALF_UP).performClick();
        assertEquals(halfUp[0], results(openBuySell(menu).getWindow().getDecorView()));
    }
}
