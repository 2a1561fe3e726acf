package com.renrarex.mystock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * 除權息計算 in both front ends: DividendActivity from MainActivity's button, DividendFragment from
 * the drawer and from MainFragment's button. Also holds the screen helpers ExRightsTest uses.
 */
@RunWith(RobolectricTestRunner.class)
public class DividendTest {
    @Rule
    public AppSandbox sandbox = new AppSandbox();

    static final int[] INPUTS = {R.id.btnPriceBuy, R.id.btnCash, R.id.btnShare};
    static final int[] RESULTS = {R.id.textViewPriceAfter, R.id.textViewShareAfter, R.id.textViewStockCost, R.id.textViewCash};
    static final int[] DIGITS = {R.id.btnNo0, R.id.btnNo1, R.id.btnNo2, R.id.btnNo3, R.id.btnNo4,
            R.id.btnNo5, R.id.btnNo6, R.id.btnNo7, R.id.btnNo8, R.id.btnNo9};

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts MainActivity, taps its button and starts the screen it asks for. */
    static <T extends Activity> T openFromMenu(Class<T> screen, int button) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(button).performClick();
        return Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Starts the launcher and picks a drawer item. */
    static FragmentMainActivity openFromDrawer(int item) {
        FragmentMainActivity host = Robolectric.buildActivity(FragmentMainActivity.class).setup().get();
        ((NavigationView) host.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle();
        return host;
    }

    /** Taps an input, presses the keys ('.', digits, 'C' 清除, 'B' 退回, 'D' the 當沖 tax preset), then OK. */
    static void enter(Activity screen, int input, String keys) {
        screen.findViewById(input).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (char key : keys.toCharArray()) {
            int id = key == '.' ? R.id.btnDot : key == 'C' ? R.id.btnClear : key == 'B' ? R.id.btnBack
                    : key == 'D' ? R.id.btnDayTrade : DIGITS[key - '0'];
            dialog.findViewById(id).performClick();
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps a discount button and the row of the list whose left text is unit. */
    static void pick(Activity screen, int input, String unit) {
        screen.findViewById(input).performClick();
        idle();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (unit.equals(((TextView) row.findViewById(R.id.text1)).getText().toString())) {
                row.performClick();
            }
        }
        idle();
    }

    static String texts(Activity screen, int... ids) {
        StringBuilder shown = new StringBuilder();
        for (int id : ids) {
            shown.append(shown.length() == 0 ? "" : " ").append(((TextView) screen.findViewById(id)).getText());
        }
        return shown.toString();
    }

    static void pressBack(Activity screen) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    static void toolbarItem(FragmentMainActivity host, int item) {
        ((Toolbar) host.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    static Object page(FragmentMainActivity host) {
        return host.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    static int help(Activity screen) {
        return screen.findViewById(R.id.LinearLayoutHelp).getVisibility();
    }

    static int helpPicture(Activity screen) {
        return shadowOf(((ImageView) screen.findViewById(R.id.ImageViewHelp)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void activityWorksOutPriceAfterDividends() {
        DividendActivity screen = openFromMenu(DividendActivity.class, R.id.btnDividend);
        assertEquals("90.00 1,100 90.00 1,000", texts(screen, RESULTS));

        enter(screen, R.id.btnPriceBuy, "58.5");
        enter(screen, R.id.btnCash, "2.5");
        enter(screen, R.id.btnShare, "0.5");

        assertEquals("58.5 2.5 0.5", texts(screen, INPUTS));
        assertEquals("53.33 1,050 53.33 2,500", texts(screen, RESULTS));
    }

    @Test
    public void drawerPageWorksOutPriceAfterDividends() {
        FragmentMainActivity host = openFromDrawer(R.id.nav_dividend);
        assertTrue(page(host) instanceof DividendFragment);
        assertEquals("90.00 1,100 90.00 1,000", texts(host, RESULTS));

        enter(host, R.id.btnPriceBuy, "58.5");
        enter(host, R.id.btnCash, "2.5");
        enter(host, R.id.btnShare, "C.5");

        assertEquals("58.5 2.5 0.5", texts(host, INPUTS));
        assertEquals("53.33 1,050 53.33 2,500", texts(host, RESULTS));
    }

    @Test
    public void activityKeepsInputsShowsHelpAndLeaves() {
        DividendActivity screen = openFromMenu(DividendActivity.class, R.id.btnDividend);
        enter(screen, R.id.btnCash, "2.5");
        pressBack(screen);
        assertTrue(screen.isFinishing());

        DividendActivity again = Robolectric.buildActivity(DividendActivity.class, screen.getIntent()).setup().get();
        assertEquals("100 2.5 1", texts(again, INPUTS));
        assertEquals("88.64 1,100 88.64 2,500", texts(again, RESULTS));

        shadowOf(again).clickMenuItem(1);
        assertEquals(View.VISIBLE, help(again));
        assertEquals(R.drawable.activity_dividend, helpPicture(again));
        again.findViewById(R.id.btnClose).performClick();
        assertEquals(View.INVISIBLE, help(again));
        shadowOf(again).clickMenuItem(1);
        pressBack(again);
        assertEquals(View.INVISIBLE, help(again));
        assertFalse(again.isFinishing());
        shadowOf(again).clickMenuItem(2);
        assertTrue(again.isFinishing());
    }

    @Test
    public void drawerPageKeepsInputsShowsHelpAndLeaves() {
        FragmentMainActivity host = Robolectric.buildActivity(FragmentMainActivity.class).setup().get();
        host.findViewById(R.id.btnDividend).performClick();
        idle();
        enter(host, R.id.btnCash, "2.5");
        pressBack(host);
        assertTrue(page(host) instanceof MainFragment);
        assertFalse(host.isFinishing());

        host.findViewById(R.id.btnDividend).performClick();
        idle();
        assertEquals("100 2.5 1", texts(host, INPUTS));
        assertEquals("88.64 1,100 88.64 2,500", texts(host, RESULTS));
        toolbarItem(host, R.id.help);
        assertEquals(View.VISIBLE, help(host));
        assertEquals(R.drawable.activity_dividend, helpPicture(host));
        host.findViewById(R.id.btnClose).performClick();
        assertEquals(View.INVISIBLE, help(host));
        toolbarItem(host, R.id.home);
        assertTrue(page(host) instanceof MainFragment);

        DividendActivity twin = Robolectric.buildActivity(DividendActivity.class).setup().get();
        assertEquals("100 2.5 1", texts(twin, INPUTS));
    }

    @Test
    public void inputThatDoesNotParseLeavesResultsAndStore() {
        DividendActivity screen = openFromMenu(DividendActivity.class, R.id.btnDividend);
        enter(screen, R.id.btnPriceBuy, ".");

        assertEquals(". 1 1", texts(screen, INPUTS));
        assertEquals("90.00 1,100 90.00 1,000", texts(screen, RESULTS));
        DividendActivity again = Robolectric.buildActivity(DividendActivity.class, screen.getIntent()).setup().get();
        assertEquals("100 1 1", texts(again, INPUTS));
    }
}
