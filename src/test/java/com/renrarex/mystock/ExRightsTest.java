/*
 * Robolectric tests of the ex-dividend profit calculator in both front ends. Inputs are set by
 * typing on the keypad or by picking a discount from a list. The tests read ten input texts and
 * ten result texts as space-joined strings and compare them with worked totals. They also check
 * that profit and return turn red for a gain and green for a loss, that unparsable input leaves
 * the results and the store unchanged, and that inputs persist across both screens.
 */
package com.renrarex.mystock;

import static com.renrarex.mystock.Screens.GREEN;
import static com.renrarex.mystock.Screens.buttonMenu;
import static com.renrarex.mystock.Screens.checkHelpPicture;
import static com.renrarex.mystock.Screens.checkPageHelpPicture;
import static com.renrarex.mystock.Screens.drawerApp;
import static com.renrarex.mystock.Screens.drawerItem;
import static com.renrarex.mystock.Screens.enter;
import static com.renrarex.mystock.Screens.mainButton;
import static com.renrarex.mystock.Screens.open;
import static com.renrarex.mystock.Screens.page;
import static com.renrarex.mystock.Screens.pick;
import static com.renrarex.mystock.Screens.pressBack;
import static com.renrarex.mystock.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * 除權息獲利 in both front ends: ExRightsActivity from MainActivity's button, ExRightsFragment from
 * the drawer and from MainFragment's button.
 */
@RunWith(RobolectricTestRunner.class)
public class ExRightsTest {
    @Rule
    public AppSandbox sandbox = new AppSandbox();

    /**
     * These are the ten input buttons in the order used by the expected input strings.
     */
    static final int[] INPUTS = {R.id.btnPriceBuy, R.id.btnPriceSell, R.id.btnShareBuy, R.id.btnShareSell,
            R.id.btnDiscountBuy, R.id.btnDiscountSell, R.id.btnFee, R.id.btnTax, R.id.btnCash, R.id.btnShare};
    /**
     * These are the ten result views in the order used by DEFAULTS and the other result strings.
     */
    static final int[] RESULTS = {R.id.textViewBuyFee, R.id.textViewBuyAmount, R.id.textViewSellFee,
            R.id.textViewSellTax, R.id.textViewSellAmount, R.id.textViewProfit, R.id.textViewRateOfReturn,
            R.id.textViewShareAfter, R.id.textViewStockCost, R.id.textViewCash};
    /**
     * With the starting inputs, the buy fee is 100,000 × 0.001425 = 142.5 → 143 and the sell fee
     * is 156.75 → 157. The sell tax is 110,000 × 0.003 = 330, so the sell amount is 109,513. The
     * profit is 109,513 − 100,143 plus the 1,000 cash dividend, which gives 10,370, and 10,370 /
     * 100,143 = 10.36%.
     */
    static final String DEFAULTS = "143 100,143 157 330 109,513 10,370 10.36% 1,100 90.00 1,000";

    /** Profit and return are drawn in the same colour. */
    static void assertColour(int colour, Activity screen) {
        assertEquals(colour, ((TextView) screen.findViewById(R.id.textViewProfit)).getCurrentTextColor());
        assertEquals(colour, ((TextView) screen.findViewById(R.id.textViewRateOfReturn)).getCurrentTextColor());
    }

    @Test
    public void activityWorksOutProfitWithTaxPreset() {
        ExRightsActivity screen = open(buttonMenu(), R.id.btnExRights, ExRightsActivity.class);
        assertEquals("100 110 1000 1000 無折扣 無折扣 1.425% 3% 1 1", texts(screen, INPUTS));
        assertEquals(DEFAULTS, texts(screen, RESULTS));
        assertColour(Color.RED, screen);

        // The "D" key sets the tax button to 1.5%, which halves the sell tax to 165 and raises the
        // profit by the same 165.
        enter(screen, R.id.btnTax, "D");

        assertEquals("1.5%", texts(screen, R.id.btnTax));
        assertEquals("143 100,143 157 165 109,678 10,535 10.52% 1,100 90.00 1,000", texts(screen, RESULTS));
    }

    @Test
    public void drawerPageWorksOutProfitWithSharesAndTaxPreset() {
        FragmentMainActivity host = drawerApp();
        drawerItem(host, R.id.nav_exrights);
        assertTrue(page(host) instanceof ExRightsFragment);
        assertEquals(DEFAULTS, texts(host, RESULTS));
        assertColour(Color.RED, host);

        // Typing 20009 and then B leaves 2000, so B removes the last digit.
        enter(host, R.id.btnShareBuy, "20009B");
        enter(host, R.id.btnShareSell, "2200");

        assertEquals("2000 2200", texts(host, R.id.btnShareBuy, R.id.btnShareSell));
        // Buying 2,000 shares costs 200,000 plus a fee of 285, and selling 2,200 at 110 brings
        // 242,000 less a fee of 345 and tax of 726. The profit is 240,929 − 200,285 + 2,000 =
        // 42,644, a return of 21.29%.
        assertEquals("285 200,285 345 726 240,929 42,644 21.29% 2,200 90.00 2,000", texts(host, RESULTS));

        enter(host, R.id.btnTax, "D");
        assertEquals("1.5%", texts(host, R.id.btnTax));
        assertEquals("285 200,285 345 363 241,292 43,007 21.47% 2,200 90.00 2,000", texts(host, RESULTS));
    }

    @Test
    public void activityDiscountPickedFromListAndFreeFeeChargesNothing() {
        ExRightsActivity screen = open(buttonMenu(), R.id.btnExRights, ExRightsActivity.class);

        pick(screen, R.id.btnDiscountBuy, "60%");
        pick(screen, R.id.btnDiscountSell, "60%");
        assertEquals("60% 60%", texts(screen, R.id.btnDiscountBuy, R.id.btnDiscountSell));
        // A 60% discount scales each fee: 142.5 → 86 and 156.75 → 94, while the tax stays at 330.
        assertEquals("86 100,086 94 330 109,576 10,490 10.48% 1,100 90.00 1,000", texts(screen, RESULTS));

        pick(screen, R.id.btnDiscountBuy, "免手續費");
        pick(screen, R.id.btnDiscountSell, "免手續費");
        // The free-fee choice makes both fees 0, so only the 330 tax comes off the sale.
        assertEquals("0 100,000 0 330 109,670 10,670 10.67% 1,100 90.00 1,000", texts(screen, RESULTS));
    }

    @Test
    public void drawerPageFreeFeeChargesNothingAndLossInGreen() {
        FragmentMainActivity host = drawerApp();
        drawerItem(host, R.id.nav_exrights);

        pick(host, R.id.btnDiscountBuy, "免手續費");
        pick(host, R.id.btnDiscountSell, "免手續費");
        enter(host, R.id.btnPriceBuy, "10");
        enter(host, R.id.btnPriceSell, "10");
        enter(host, R.id.btnCash, "0");
        enter(host, R.id.btnShare, "0");

        assertEquals("10 10 1000 1000 免手續費 免手續費 1.425% 3% 0 0", texts(host, INPUTS));
        // Buying and selling at 10 with no dividends leaves only the 30 tax, so the profit is −30
        // and is drawn in green.
        assertEquals("0 10,000 0 30 9,970 -30 -0.30% 1,000 10.00 0", texts(host, RESULTS));
        assertColour(GREEN, host);
    }

    @Test
    public void activityLossInGreenThenUnparsableInputLeavesResults() {
        ExRightsActivity screen = open(buttonMenu(), R.id.btnExRights, ExRightsActivity.class);
        enter(screen, R.id.btnPriceSell, "90");
        // Selling at 90 brings 90,000 less a fee of 128 and tax of 270; after the 1,000 cash
        // dividend this is still a loss of 9,541.
        String loss = "143 100,143 128 270 89,602 -9,541 -9.53% 1,100 90.00 1,000";
        assertEquals(loss, texts(screen, RESULTS));
        assertColour(GREEN, screen);

        enter(screen, R.id.btnPriceBuy, ".");

        assertEquals(".", texts(screen, R.id.btnPriceBuy));
        // The unparsable buy price leaves the loss results as they were.
        assertEquals(loss, texts(screen, RESULTS));
        ExRightsActivity again = Robolectric.buildActivity(ExRightsActivity.class, screen.getIntent()).setup().get();
        // The reopened screen reads back the last parsed buy price, 100, together with the sell
        // price of 90.
        assertEquals("100 90", texts(again, R.id.btnPriceBuy, R.id.btnPriceSell));
    }

    @Test
    public void activityKeepsInputsShowsHelpAndLeaves() {
        ExRightsActivity screen = open(buttonMenu(), R.id.btnExRights, ExRightsActivity.class);
        enter(screen, R.id.btnShareBuy, "2000");
        // The share results follow the bought shares at once: 2,000 shares plus the share dividend
        // give 2,200.
        assertEquals("2,200 90.00 2,000", texts(screen, R.id.textViewShareAfter, R.id.textViewStockCost, R.id.textViewCash));
        pick(screen, R.id.btnDiscountBuy, "60%");
        pressBack(screen);
        assertTrue(screen.isFinishing());

        ExRightsActivity again = Robolectric.buildActivity(ExRightsActivity.class, screen.getIntent()).setup().get();
        assertEquals("100 110 2000 1000 60% 無折扣 1.425% 3% 1 1", texts(again, INPUTS));
        checkHelpPicture(again, R.drawable.activity_ex_rights);
    }

    @Test
    public void drawerPageKeepsInputsShowsHelpAndLeaves() {
        FragmentMainActivity host = drawerApp();
        mainButton(host, R.id.btnExRights, ExRightsFragment.class);
        enter(host, R.id.btnShareBuy, "2000");
        pick(host, R.id.btnDiscountBuy, "60%");
        pressBack(host);
        assertTrue(page(host) instanceof MainFragment);
        assertFalse(host.isFinishing());

        mainButton(host, R.id.btnExRights, ExRightsFragment.class);
        assertEquals("100 110 2000 1000 60% 無折扣 1.425% 3% 1 1", texts(host, INPUTS));
        checkPageHelpPicture(host, R.drawable.activity_ex_rights);

        // A fresh activity shows what the drawer page stored, so both front ends share one set of
        // inputs.
        ExRightsActivity twin = Robolectric.buildActivity(ExRightsActivity.class).setup().get();
        assertEquals("100 110 2000 1000 60% 無折扣 1.425% 3% 1 1", texts(twin, INPUTS));
    }
}
