/*
 * Drives the app's shell in both front ends, the button menu MainActivity and the drawer app
 * FragmentMainActivity, through the Screens helpers and Robolectric shadows. The tests cover what
 * a start stores and shows, where each drawer item, button and settings icon leads, what Back
 * does, and the launch message passed as an intent extra. Back presses go through a local
 * pressBack. It clears the static double-press flag by reflection, so a press in one test is not
 * affected by presses from earlier tests in the same JVM.
 */
package com.renrarex.mystock;

import static com.renrarex.mystock.Screens.buttonMenu;
import static com.renrarex.mystock.Screens.drawerApp;
import static com.renrarex.mystock.Screens.drawerItem;
import static com.renrarex.mystock.Screens.idle;
import static com.renrarex.mystock.Screens.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import app.ads.AdHelper;
import app.ads.AppConfig;
import app.ads.DatabaseHelper;
import app.ads.Setting;
import app.ads.SysDataDao;
import app.ads.SysLovDao;

/** The shell's screens: start, drawer, buttons, Back and the launch message, in both UIs. */
@RunWith(RobolectricTestRunner.class)
public class ShellScreensTest {
    @Rule
    public AppSandbox sandbox = new AppSandbox();

    /**
     * DRAWER and PAGES are parallel: item i of the drawer must open page class i, so reordering
     * one array means reordering the other.
     */
    private static final int[] DRAWER = {R.id.nav_main, R.id.nav_about, R.id.nav_dividend, R.id.nav_exrights,
            R.id.nav_buysell, R.id.nav_margintrading, R.id.nav_shortselling, R.id.nav_updown, R.id.nav_dailylimit,
            R.id.nav_system};
    private static final Class<?>[] PAGES = {MainFragment.class, AboutFragment.class, DividendFragment.class,
            ExRightsFragment.class, BuySellFragment.class, MarginTradingFragment.class, ShortSellingFragment.class,
            UpDownFragment.class, DailyLimitFragment.class, SystemFragment.class};

    /** Presses Back once, with the double-press exit flag cleared before and after (it is static). */
    static void pressBack(Activity activity, Class<?> owner, String flag) throws Exception {
        // The field must be a static Boolean or boolean on owner, because set and get with a null
        // target reach only static fields.
        Field armed = owner.getDeclaredField(flag);
        armed.setAccessible(true);
        // Cleared before the press so it counts as a first press and shows the exit prompt instead
        // of finishing the activity.
        armed.set(null, Boolean.FALSE);
        try {
            Screens.pressBack(activity);
        } finally {
            // Cleared again in finally, even if the press throws, so the armed flag never leaks
            // into a later press or test.
            armed.set(null, Boolean.FALSE);
        }
    }

    @Test
    public void drawerStartSavesLanguageAndShowsAdAndMainPage() {
        FragmentMainActivity activity = drawerApp();

        // A fresh start with no stored language writes the default ZHT, and the lookup table holds
        // 9 rows.
        Setting lang = new SysDataDao(activity).findById("LANG_ID");
        assertEquals("ZHT", lang.value);
        assertEquals(9, new SysLovDao(activity).findAll().size());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.adContent) instanceof AdFragment);
        assertTrue(page(activity) instanceof MainFragment);
        int screen = activity.getResources().getDisplayMetrics().heightPixels;
        // The content area's height is the display height less 400 pixels; for a display 1920
        // pixels high the expected height is 1520.
        assertEquals(screen - 400, activity.findViewById(R.id.flContent).getLayoutParams().height);
    }

    @Test
    public void buttonMenuStartReadsStoredLanguageAndShowsSevenButtons() {
        // The database was copied before, and its language is another than the default.
        DatabaseHelper.initDatabaseFromAssets("com.renrarex.mystock", RuntimeEnvironment.getApplication());
        Setting stored = new Setting();
        stored.key = "LANG_ID";
        stored.value = "ENG";
        new SysDataDao(RuntimeEnvironment.getApplication()).save(stored);

        MainActivity activity = buttonMenu();

        // MainActivity takes the language from the stored setting into AdHelper.lang rather than
        // replacing it with the default, and it leaves the stored value as it was.
        assertEquals("ENG", AdHelper.lang);
        assertEquals("ENG", new SysDataDao(activity).findById("LANG_ID").value);
        int[] buttons = {R.id.btnUpDown, R.id.btnDailyLimit, R.id.btnBuySell, R.id.btnDividend, R.id.btnExRights,
                R.id.btnStockClose, R.id.btnAbout};
        String[] labels = {"漲跌計算", "漲跌停計算", "買賣損益計算", "除權息計算", "除權息獲利", "收盤價查詢", "使用說明"};
        // buttons and labels are parallel arrays, one label per button in the same order.
        for (int i = 0; i < buttons.length; i++) {
            assertEquals(labels[i], ((Button) activity.findViewById(buttons[i])).getText());
        }
    }

    /**
     * The screens read the JDK's clock, which Robolectric does not set, so this checks today's case
     * (run under faketime '2026-12-25 10:00:00' to see the red one).
     */
    @Test
    public void buttonsAreRedOnlyOnNewYearAndChristmas() {
        // The expectation is worked out from the same JVM clock the screens read, so on any other
        // day the test checks that the colour is not red.
        String today = new SimpleDateFormat("MM-dd").format(new Date());
        boolean holiday = today.equals("01-01") || today.equals("12-25");

        Button menuButton = buttonMenu().findViewById(R.id.btnStockClose);
        Button pageButton = page(drawerApp()).getView().findViewById(R.id.btnStockClose);

        assertEquals(holiday, menuButton.getCurrentTextColor() == Color.RED);
        assertEquals(holiday, pageButton.getCurrentTextColor() == Color.RED);
    }

    @Test
    public void drawerItemsAndSettingsIconOpenTheirPages() {
        FragmentMainActivity activity = drawerApp();
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        DrawerLayout layout = activity.findViewById(R.id.drawer_layout);
        Menu menu = drawer.getMenu();

        // Going from last to first makes the first pick, nav_system, differ from the main page
        // shown at start, and the loop ends back on nav_main.
        for (int i = DRAWER.length - 1; i >= 0; i--) {
            // Opened without animation, so the assertion that the drawer is closed tests the
            // pick's own closing.
            layout.openDrawer(GravityCompat.START, false);
            menu.performIdentifierAction(DRAWER[i], 0);
            // Moves the main looper's clock one second ahead, so work posted with a delay of up to
            // a second also runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            layout.computeScroll(); // the step of a drawn frame: Robolectric draws none
            idle();

            MenuItem item = menu.findItem(DRAWER[i]);
            assertEquals(PAGES[i], page(activity).getClass());
            assertTrue(item.isChecked());
            assertFalse(layout.isDrawerOpen(GravityCompat.START));
            // Each page's title view must show exactly the title of the drawer item that opened
            // it.
            assertEquals(item.getTitle().toString(),
                    ((TextView) page(activity).getView().findViewById(R.id.textViewTitle)).getText().toString());
        }

        // The options item with id 1 is handled, returns true, and replaces the page with
        // SystemFragment.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(1)));
        idle();
        assertTrue(page(activity) instanceof SystemFragment);
    }

    @Test
    public void mainPageButtonsOpenTheirPagesAndTheClosingPriceSite() {
        FragmentMainActivity activity = drawerApp();
        int[] buttons = {R.id.btnUpDown, R.id.btnDailyLimit, R.id.btnBuySell, R.id.btnMarginTrading,
                R.id.btnShortSelling, R.id.btnDividend, R.id.btnExRights, R.id.btnAbout};
        Class<?>[] pages = {UpDownFragment.class, DailyLimitFragment.class, BuySellFragment.class,
                MarginTradingFragment.class, ShortSellingFragment.class, DividendFragment.class,
                ExRightsFragment.class, AboutFragment.class};

        for (int i = 0; i < buttons.length; i++) {
            drawerItem(activity, R.id.nav_main);
            // The page is reset to the main page first on every pass, because each tap replaces it
            // with the target page, which lacks these buttons.
            page(activity).getView().findViewById(buttons[i]).performClick();
            idle();
            assertEquals(pages[i], page(activity).getClass());
        }
        drawerItem(activity, R.id.nav_main);
        page(activity).getView().findViewById(R.id.btnStockClose).performClick();
        // In the drawer front end the closing-price button opens no page; it sends a view intent
        // for AppConfig.stockIndexUrl.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(AppConfig.stockIndexUrl, browser.getDataString());
    }

    @Test
    public void buttonMenuButtonsAndSettingsIconOpenTheirScreens() {
        MainActivity activity = buttonMenu();
        int[] buttons = {R.id.btnUpDown, R.id.btnDailyLimit, R.id.btnBuySell, R.id.btnDividend, R.id.btnExRights,
                R.id.btnStockClose, R.id.btnAbout};
        Class<?>[] screens = {UpDownActivity.class, DailyLimitActivity.class, BuySellActivity.class,
                DividendActivity.class, ExRightsActivity.class, StockCloseActivity.class, AboutActivity.class};

        // getNextStartedActivity takes the intent off the queue, so each assertion reads only the
        // intent from this tap.
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(1)));
        assertEquals(SystemActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backReturnsEachPageToMainPageThenAsksBeforeExit() throws Exception {
        FragmentMainActivity activity = drawerApp();
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();

        // Starts at 1 to skip nav_main; from every other page, one Back brings the main page back.
        for (int i = 1; i < DRAWER.length; i++) {
            menu.performIdentifierAction(DRAWER[i], 0);
            idle();
            assertEquals(PAGES[i], page(activity).getClass());
            pressBack(activity, FragmentMainActivity.class, "backPressedOnce");
            assertTrue(PAGES[i].getSimpleName(), page(activity) instanceof MainFragment);
        }
        // Cleared so the toast read below can only come from this press on the main page.
        ShadowToast.reset();
        pressBack(activity, FragmentMainActivity.class, "backPressedOnce");
        assertEquals("再按一次退出APP", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void buttonMenuBackAsksBeforeExit() throws Exception {
        MainActivity activity = buttonMenu();

        // The button menu keeps its double-press flag in a static field named backPressed rather
        // than backPressedOnce.
        pressBack(activity, MainActivity.class, "backPressed");

        assertEquals("再按一次退出APP", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void launchMessageShowsToastAndDialog() {
        // A msg extra at launch produces both a toast, with the text prefixed by 訊息:, and a dialog
        // with 確定 and 取消 buttons that holds the bare text.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentMainActivity.class).putExtra("msg", "今日休市");

        Robolectric.buildActivity(FragmentMainActivity.class, intent).setup();

        assertEquals("訊息:今日休市", ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("今日休市", ((TextView) dialog.findViewById(android.R.id.message)).getText());
        assertEquals("確定", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
    }
}
