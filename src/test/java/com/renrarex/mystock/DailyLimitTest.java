package com.renrarex.mystock;

import static com.renrarex.mystock.UpDownTest.ok;
import static com.renrarex.mystock.UpDownTest.page;
import static com.renrarex.mystock.UpDownTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.ads.NavigationHelper;
import app.ads.PriceUtil;
import app.ads.SysDataDao;

@RunWith(RobolectricTestRunner.class)
public class DailyLimitTest {
    @Rule
    public AppSandbox sandbox = new AppSandbox();

    // "漲停 / 跌停" as shown.
    static String limits(View root) {
        return ((TextView) root.findViewById(R.id.textViewUp)).getText() + " / "
                + ((TextView) root.findViewById(R.id.textViewDown)).getText();
    }

    static String enter(View root, String price) {
        type(root, R.id.btnPrice, price);
        ok();
        return limits(root);
    }

    static String tickRow(View root, int position) {
        ListView list = root.findViewById(R.id.list_view_daily_limit);
        assertEquals(6, list.getAdapter().getCount());
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.low)).getText() + " | " + ((TextView) row.findViewById(R.id.high)).getText()
                + " | " + ((TextView) row.findViewById(R.id.unit)).getText();
    }

    static void limitsAndTicks(View root) {
        assertEquals("110.0 / 90.0", limits(root));
        assertEquals("52.0 / 42.60", enter(root, "47.3"));
        assertEquals("13.55 / 11.15", enter(root, "12.34"));
        assertEquals("500 / 409.5", enter(root, "455"));
        assertEquals("1,100 / 900", enter(root, "1000"));
        assertEquals("以下 | 10元 | 0.01元", tickRow(root, 0));
        assertEquals("100元 | 500元 | 0.50元", tickRow(root, 3));
        assertEquals("1000元 | 以上 | 5.00元", tickRow(root, 5));
    }

    private DailyLimitActivity openActivity() {
        return openActivity(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    // The button menu opens 漲跌停計算 with its button.
    static DailyLimitActivity openActivity(MainActivity main) {
        main.findViewById(R.id.btnDailyLimit).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DailyLimitActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(DailyLimitActivity.class, intent).setup().get();
    }

    // The drawer's main page opens 漲跌停計算 with its button.
    private FragmentMainActivity openFromMainPage() {
        FragmentMainActivity activity = Robolectric.buildActivity(FragmentMainActivity.class).setup().get();
        page(activity).getView().findViewById(R.id.btnDailyLimit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(activity) instanceof DailyLimitFragment);
        return activity;
    }

    @Test
    public void activityShowsLimitsAndTicks() throws Exception {
        limitsAndTicks(openActivity().getWindow().getDecorView());
        AppSandbox.settle(1500);
    }

    @Test
    public void mainPageButtonShowsLimitsAndTicks() throws Exception {
        limitsAndTicks(page(openFromMainPage()).getView());
        AppSandbox.settle(1500);
    }

    // Limits whose quotient by the tick lands a hair off a whole number keep their tick.
    @Test
    public void limitsLandOnTheRightTickInBothScreens() throws Exception {
        View activity = openActivity().getWindow().getDecorView();
        View fragment = page(openFromMainPage()).getView();
        for (View root : new View[]{activity, fragment}) {
            assertEquals("10.20 / 8.37", enter(root, "9.30"));
            assertEquals("2.09 / 1.71", enter(root, "1.90"));
            assertEquals("1.21 / 0.99", enter(root, "1.10"));
            assertEquals("11.40 / 9.36", enter(root, "10.40"));
        }
        AppSandbox.settle(1500);
    }

    @Test
    public void activityKeepsPriceReadsPercentShowsHelpAndLeaves() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DailyLimitActivity activity = openActivity(main);
        enter(activity.getWindow().getDecorView(), "47.3");
        assertEquals("說明 主畫面", shadowOf(activity).getOptionsMenu().getItem(0).getTitle() + " "
                + shadowOf(activity).getOptionsMenu().getItem(1).getTitle());
        shadowOf(activity).clickMenuItem(2);
        assertTrue(activity.isFinishing());
        PriceUtil.updateSetting(new SysDataDao(activity), PriceUtil.dailyLimitPercentKey, "5%");

        activity = openActivity(main);
        assertEquals("47.3", ((TextView) activity.findViewById(R.id.btnPrice)).getText().toString());
        assertEquals("49.65 / 44.95", limits(activity.getWindow().getDecorView()));
        View help = activity.findViewById(R.id.LinearLayoutHelp);
        assertEquals(View.INVISIBLE, help.getVisibility());
        shadowOf(activity).clickMenuItem(1);
        assertEquals(View.VISIBLE, help.getVisibility());
        activity.findViewById(R.id.btnClose).performClick();
        assertEquals(View.INVISIBLE, help.getVisibility());
        shadowOf(activity).clickMenuItem(1);
        activity.onBackPressed();
        assertEquals(View.INVISIBLE, help.getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        AppSandbox.settle(1500);
    }

    @Test
    public void drawerPageKeepsPriceReadsPercentShowsHelpAndLeaves() throws Exception {
        FragmentMainActivity activity = Robolectric.buildActivity(FragmentMainActivity.class).setup().get();
        NavigationHelper.onNavItemSelected(activity, R.id.nav_dailylimit);
        shadowOf(Looper.getMainLooper()).idle();
        enter(page(activity).getView(), "47.3");
        shadowOf(activity).clickMenuItem(R.id.home);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(activity) instanceof MainFragment);
        PriceUtil.updateSetting(new SysDataDao(activity), PriceUtil.dailyLimitPercentKey, "5%");

        NavigationHelper.onNavItemSelected(activity, R.id.nav_dailylimit);
        shadowOf(Looper.getMainLooper()).idle();
        View root = page(activity).getView();
        assertEquals("47.3", ((TextView) root.findViewById(R.id.btnPrice)).getText().toString());
        assertEquals("49.65 / 44.95", limits(root));
        View help = root.findViewById(R.id.LinearLayoutHelp);
        shadowOf(activity).clickMenuItem(R.id.help);
        assertEquals(View.VISIBLE, help.getVisibility());
        root.findViewById(R.id.btnClose).performClick();
        assertEquals(View.INVISIBLE, help.getVisibility());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(activity) instanceof MainFragment);
        assertFalse(activity.isFinishing());
        AppSandbox.settle(1500);
    }
}
