/*
 * Robolectric tests of the ex-dividend price calculator in both front ends. The shared helper
 * enters buy price, cash dividend and share dividend, then reads the three input buttons and the
 * four result views as space-joined strings. The other tests leave and reopen each screen to check
 * that the inputs persist, and that the drawer page and a fresh activity show the same stored
 * values. A last test checks that an input which cannot be parsed changes neither the results nor
 * the stored values.
 */
package com.renrarex.mystock;

import static com.renrarex.mystock.Screens.buttonMenu;
import static com.renrarex.mystock.Screens.checkHelpPicture;
import static com.renrarex.mystock.Screens.checkPageHelpPicture;
import static com.renrarex.mystock.Screens.drawerApp;
import static com.renrarex.mystock.Screens.drawerItem;
import static com.renrarex.mystock.Screens.enter;
import static com.renrarex.mystock.Screens.mainButton;
import static com.renrarex.mystock.Screens.open;
import static com.renrarex.mystock.Screens.page;
import static com.renrarex.mystock.Screens.pressBack;
import static com.renrarex.mystock.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * 除權息計算 in both front ends: DividendActivity from MainActivity's button, DividendFragment from
 * the drawer and from MainFragment's button.
 */
@RunWith(RobolectricTestRunner.class)
public class DividendTest {
    @Rule
    public AppSandbox sandbox = new AppSandbox();

    /**
     * The order of these ids fixes the order of the values in the expected strings.
     */
    static final int[] INPUTS = {R.id.btnPriceBuy, R.id.btnCash, R.id.btnShare};
    static final int[] RESULTS = {R.id.textViewPriceAfter, R.id.textViewShareAfter, R.id.textViewStockCost, R.id.textViewCash};

    /** From the defaults: price 58.5, cash 2.5 and the share dividend typed as shareKeys (0.5). */
    static void priceAfterDividends(Activity screen, String shareKeys) {
        // These are the results for the starting inputs 100, 1 and 1: (100 − 1) / 1.1 = 90.00,
        // 1,000 shares become 1,100, and the cash dividend pays 1,000.
        assertEquals("90.00 1,100 90.00 1,000", texts(screen, RESULTS));

        enter(screen, R.id.btnPriceBuy, "58.5");
        enter(screen, R.id.btnCash, "2.5");
        // The drawer test passes "C.5", so C clears the button first and ".5" shows as 0.5, the
        // same value the activity test types directly.
        enter(screen, R.id.btnShare, shareKeys);

        assertEquals("58.5 2.5 0.5", texts(screen, INPUTS));
        // (58.5 − 2.5) / 1.05 = 53.33; the 0.5 share dividend adds 50 shares to 1,000, and the 2.5
        // cash dividend pays 2,500.
        assertEquals("53.33 1,050 53.33 2,500", texts(screen, RESULTS));
    }

    @Test
    public void activityWorksOutPriceAfterDividends() {
        priceAfterDividends(open(buttonMenu(), R.id.btnDividend, DividendActivity.class), "0.5");
    }

    @Test
    public void drawerPageWorksOutPriceAfterDividends() {
        FragmentMainActivity host = drawerApp();
        drawerItem(host, R.id.nav_dividend);
        assertTrue(page(host) instanceof DividendFragment);
        priceAfterDividends(host, "C.5");
    }

    @Test
    public void activityKeepsInputsShowsHelpAndLeaves() {
        DividendActivity screen = open(buttonMenu(), R.id.btnDividend, DividendActivity.class);
        enter(screen, R.id.btnCash, "2.5");
        pressBack(screen);
        assertTrue(screen.isFinishing());

        // A new instance built from the same intent must show the stored cash 2.5 beside the
        // default price and share dividend. The price after is (100 − 2.5) / 1.1 = 88.64.
        DividendActivity again = Robolectric.buildActivity(DividendActivity.class, screen.getIntent()).setup().get();
        assertEquals("100 2.5 1", texts(again, INPUTS));
        assertEquals("88.64 1,100 88.64 2,500", texts(again, RESULTS));

        checkHelpPicture(again, R.drawable.activity_dividend);
    }

    @Test
    public void drawerPageKeepsInputsShowsHelpAndLeaves() {
        FragmentMainActivity host = drawerApp();
        mainButton(host, R.id.btnDividend, DividendFragment.class);
        enter(host, R.id.btnCash, "2.5");
        pressBack(host);
        assertTrue(page(host) instanceof MainFragment);
        // Back in the drawer host returns to the main page and leaves the host running.
        assertFalse(host.isFinishing());

        mainButton(host, R.id.btnDividend, DividendFragment.class);
        assertEquals("100 2.5 1", texts(host, INPUTS));
        assertEquals("88.64 1,100 88.64 2,500", texts(host, RESULTS));
        checkPageHelpPicture(host, R.drawable.activity_dividend);

        // A plain new activity shows the cash typed on the drawer page, so both front ends read
        // the same stored inputs.
        DividendActivity twin = Robolectric.buildActivity(DividendActivity.class).setup().get();
        assertEquals("100 2.5 1", texts(twin, INPUTS));
    }

    @Test
    public void inputThatDoesNotParseLeavesResultsAndStore() {
        DividendActivity screen = open(buttonMenu(), R.id.btnDividend, DividendActivity.class);
        // "." is not a number, so the button shows it but the results keep their defaults.
        enter(screen, R.id.btnPriceBuy, ".");

        assertEquals(". 1 1", texts(screen, INPUTS));
        assertEquals("90.00 1,100 90.00 1,000", texts(screen, RESULTS));
        DividendActivity again = Robolectric.buildActivity(DividendActivity.class, screen.getIntent()).setup().get();
        // The reopened screen shows the last stored price, 100, not the unparsable text.
        assertEquals("100 1 1", texts(again, INPUTS));
    }
}
