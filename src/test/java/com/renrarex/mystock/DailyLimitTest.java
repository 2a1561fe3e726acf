/*
 * Robolectric tests of the daily-limit calculator, run both as the activity opened from the button
 * menu and as the page in the drawer host. The helpers type a price on the keypad and confirm it.
 * They then read the up and down limits and rows of the tick table as strings, so one assertion
 * checks the rounding and the formatting together. The later tests leave the screen, change the
 * stored percent setting while it is closed, and reopen it to check that the price is kept and the
 * new percent is read. Every test ends with AppSandbox.settle(1500).
 */
package com.renrarex.mystock;

import static com.renrarex.mystock.Screens.buttonMenu;
import static com.renrarex.mystock.Screens.checkHelpAndBack;
import static com.renrarex.mystock.Screens.checkPageHelpAndBack;
import static com.renrarex.mystock.Screens.drawerApp;
import static com.renrarex.mystock.Screens.idle;
import static com.renrarex.mystock.Screens.mainButton;
import static com.renrarex.mystock.Screens.navigate;
import static com.renrarex.mystock.Screens.ok;
import static com.renrarex.mystock.Screens.open;
import static com.renrarex.mystock.Screens.page;
import static com.renrarex.mystock.Screens.text;
import static com.renrarex.mystock.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ads.PriceUtil;
import app.ads.SysDataDao;

@RunWith(RobolectricTestRunner.class)
public class DailyLimitTest {
    @Rule
    public AppSandbox sandbox = new AppSandbox();

    // "漲停 / 跌停" as shown.
    static String limits(View root) {
        // Joins the up-limit and down-limit texts with " / ", so that a single string comparison
        // covers both values and their formatting.
        return ((TextView) root.findViewById(R.id.textViewUp)).getText() + " / "
                + ((TextView) root.findViewById(R.id.textViewDown)).getText();
    }

    /**
     * The price keys are typed first and confirmed with ok() before the limits are read, so the
     * returned string reflects the recalculated result for that price.
     */
    static String enter(View root, String price) {
        type(root, R.id.btnPrice, price);
        ok();
        return limits(root);
    }

    static String tickRow(View root, int position) {
        ListView list = root.findViewById(R.id.list_view_daily_limit);
        // The tick table must hold exactly six bands, so positions 0 to 5 are valid for the
        // getView call below.
        assertEquals(6, list.getAdapter().getCount());
        // Builds the row straight from the adapter with no view to reuse, so the check does not
        // depend on the ListView having laid out or scrolled to that position.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.low)).getText() + " | " + ((TextView) row.findViewById(R.id.high)).getText()
                + " | " + ((TextView) row.findViewById(R.id.unit)).getText();
    }

    static void limitsAndTicks(View root) {
        assertEquals("110.0 / 90.0", limits(root));
        // The up limit rounds down and the down limit rounds up onto a tick. For 47.3 the raw
        // limits are 52.03 and 42.57, shown as 52.0 and 42.60; likewise 12.34 gives 13.574 and
        // 11.106, shown as 13.55 and 11.15.
        assertEquals("52.0 / 42.60", enter(root, "47.3"));
        assertEquals("13.55 / 11.15", enter(root, "12.34"));
        assertEquals("500 / 409.5", enter(root, "455"));
        // From 1000 up the limits show a thousands separator and no decimals.
        assertEquals("1,100 / 900", enter(root, "1000"));
        // Each row reads low bound, high bound and tick unit; the first row has no lower bound and
        // the last has no upper bound.
        assertEquals("以下 | 10元 | 0.01元", tickRow(root, 0));
        assertEquals("100元 | 500元 | 0.50元", tickRow(root, 3));
        assertEquals("1000元 | 以上 | 5.00元", tickRow(root, 5));
    }

    private DailyLimitActivity openActivity() {
        return openActivity(buttonMenu());
    }

    // The button menu opens 漲跌停計算 with its button.
    static DailyLimitActivity openActivity(MainActivity main) {
        return open(main, R.id.btnDailyLimit, DailyLimitActivity.class);
    }

    // The drawer's main page opens 漲跌停計算 with its button.
    private FragmentMainActivity openFromMainPage() {
        FragmentMainActivity activity = drawerApp();
        mainButton(activity, R.id.btnDailyLimit, DailyLimitFragment.class);
        return activity;
    }

    @Test
    public void activityShowsLimitsAndTicks() throws Exception {
        // The window's decor view serves as the root, so the same id-based helpers work for the
        // activity and for the fragment page.
        limitsAndTicks(openActivity().getWindow().getDecorView());
        AppSandbox.settle(1500);
    }

    @Test
    public void mainPageButtonShowsLimitsAndTicks() throws Exception {
        limitsAndTicks(page(openFromMainPage()).getView());
        AppSandbox.settle(1500);
    }

    // Limits whose quotient by the tick lands a hair off a whole number keep their tick; an empty
    // price gives 0.00, not -0.00.
    @Test
    public void limitsLandOnTheRightTickInBothScreens() throws Exception {
        View activity = openActivity().getWindow().getDecorView();
        View fragment = page(openFromMainPage()).getView();
        // The same entries go through both screens, which must round identically.
        for (View root : new View[]{activity, fragment}) {
            // 9.30 × 0.9 is 8.37 in decimal, but the double product lies a hair off a whole number
            // of 0.01 ticks; it must still show 8.37 and not drop to 8.36.
            assertEquals("10.20 / 8.37", enter(root, "9.30"));
            assertEquals("2.09 / 1.71", enter(root, "1.90"));
            assertEquals("1.21 / 0.99", enter(root, "1.10"));
            assertEquals("11.40 / 9.36", enter(root, "10.40"));
            assertEquals("0.00 / 0.00", enter(root, "C"));
        }
        AppSandbox.settle(1500);
    }

    @Test
    public void activityKeepsPriceReadsPercentShowsHelpAndLeaves() throws Exception {
        MainActivity main = buttonMenu();
        DailyLimitActivity activity = openActivity(main);
        enter(activity.getWindow().getDecorView(), "47.3");
        assertEquals("說明 主畫面", shadowOf(activity).getOptionsMenu().getItem(0).getTitle() + " "
                + shadowOf(activity).getOptionsMenu().getItem(1).getTitle());
        // Clicking the menu item with id 2 finishes the activity, so the next open builds a new
        // instance that must reload its state.
        shadowOf(activity).clickMenuItem(2);
        assertTrue(activity.isFinishing());
        // The percent is changed only while the screen is closed, so the reopened screen passes
        // only if it reads the setting again.
        PriceUtil.updateSetting(new SysDataDao(activity), PriceUtil.dailyLimitPercentKey, "5%");

        activity = openActivity(main);
        assertEquals("47.3", text(activity, R.id.btnPrice));
        // At 5%, 47.3 gives 49.665 up and 44.935 down, which round onto the tick as 49.65 and
        // 44.95.
        assertEquals("49.65 / 44.95", limits(activity.getWindow().getDecorView()));
        checkHelpAndBack(activity);
        AppSandbox.settle(1500);
    }

    @Test
    public void drawerPageKeepsPriceReadsPercentShowsHelpAndLeaves() throws Exception {
        FragmentMainActivity activity = drawerApp();
        navigate(activity, R.id.nav_dailylimit);
        enter(page(activity).getView(), "47.3");
        // In the drawer host the home item swaps back to MainFragment instead of finishing the
        // activity.
        shadowOf(activity).clickMenuItem(R.id.home);
        idle();
        assertTrue(page(activity) instanceof MainFragment);
        PriceUtil.updateSetting(new SysDataDao(activity), PriceUtil.dailyLimitPercentKey, "5%");

        navigate(activity, R.id.nav_dailylimit);
        View root = page(activity).getView();
        assertEquals("47.3", text(root, R.id.btnPrice));
        assertEquals("49.65 / 44.95", limits(root));
        checkPageHelpAndBack(activity);
        AppSandbox.settle(1500);
    }
}
