package com.renrarex.mystock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import app.ads.NavigationHelper;

/**
 * The screen-driving helpers the tests share: starting the two front ends and the screens and
 * pages they open, the keypad and list dialogs, Back, reading texts, and the help checks that more
 * than one test makes.
 */
final class Screens {
    /** The green the app draws losses and falls in. */
    static final int GREEN = Color.parseColor("#088A08");

    private static final int[] DIGITS = {R.id.btnNo0, R.id.btnNo1, R.id.btnNo2, R.id.btnNo3, R.id.btnNo4,
            R.id.btnNo5, R.id.btnNo6, R.id.btnNo7, R.id.btnNo8, R.id.btnNo9};

    private Screens() {
    }

    /** Runs what the main thread has due. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the button menu, MainActivity. */
    static MainActivity buttonMenu() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Starts the launcher, FragmentMainActivity with its drawer. */
    static FragmentMainActivity drawerApp() {
        return Robolectric.buildActivity(FragmentMainActivity.class).setup().get();
    }

    /** Starts the activity that the given one asked for, checking it is of the given type. */
    static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Taps the button of the given activity and starts the screen it asks for (see started). */
    static <T extends Activity> T open(Activity from, int button, Class<T> type) {
        click(from, button);
        return started(from, type);
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return text(root(screen), id);
    }

    /** The texts of the views, joined by spaces. */
    static String texts(Activity screen, int... ids) {
        StringBuilder shown = new StringBuilder();
        for (int id : ids) {
            shown.append(shown.length() == 0 ? "" : " ").append(((TextView) screen.findViewById(id)).getText());
        }
        return shown.toString();
    }

    /** Presses the Back key (down and up), then idles. */
    static void pressBack(Activity screen) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    // The drawer front end.

    /** The page fragment shown in flContent. */
    static Fragment page(FragmentActivity host) {
        return host.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    /** Opens a page with NavigationHelper.onNavItemSelected (not the drawer's menu), idles, returns flContent. */
    static View navigate(FragmentMainActivity app, int navItem) {
        NavigationHelper.onNavItemSelected(app, navItem);
        idle();
        return app.findViewById(R.id.flContent);
    }

    /** Picks the item of the drawer's own menu (nav_view), then idles. */
    static void drawerItem(FragmentMainActivity host, int item) {
        ((NavigationView) host.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /** Picks the item of the toolbar's menu, idles, and tells whether the item was handled. */
    static boolean toolbarItem(FragmentMainActivity host, int item) {
        boolean handled = ((Toolbar) host.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
        idle();
        return handled;
    }

    /** Taps a button of the main page, idles, checks the page that opened and returns flContent. */
    static View mainButton(FragmentMainActivity app, int button, Class<? extends Fragment> type) {
        app.findViewById(R.id.flContent).findViewById(button).performClick();
        idle();
        assertTrue(type.isInstance(page(app)));
        return app.findViewById(R.id.flContent);
    }

    // The keypad dialogs.

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Presses the keys in the open keypad and returns what it shows. Keys: digits, '.' the dot,
     * 'C' 清除, 'B' 退回, 'E' the ETF and 'D' the 當沖 tax presets, 'K' the K of a stock code.
     */
    static String keys(String keys) {
        AlertDialog dialog = dialog();
        for (char key : keys.toCharArray()) {
            dialog.findViewById(key(key)).performClick();
        }
        return ((TextView) dialog.findViewById(R.id.resultTextView)).getText().toString();
    }

    private static int key(char key) {
        return key == '.' ? R.id.btnDot : key == 'C' ? R.id.btnClear : key == 'B' ? R.id.btnBack
                : key == 'E' ? R.id.btnETF : key == 'D' ? R.id.btnDayTrade : key == 'K' ? R.id.btnK
                : DIGITS[key - '0'];
    }

    /** Taps the button and presses the keys, leaving the keypad open; returns what it shows. */
    static String type(View screen, int button, String keys) {
        screen.findViewById(button).performClick();
        return keys(keys);
    }

    static String type(Activity screen, int button, String keys) {
        return type(root(screen), button, keys);
    }

    /** Taps OK of the open keypad, then idles. */
    static void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Like ok, but first checks that OK is shown and reads 確定. */
    static void okShown() {
        Button ok = dialog().getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, ok.getVisibility());
        assertEquals("確定", ok.getText().toString());
        ok.performClick();
        idle();
    }

    /** Taps the button, idles, presses the keys (see keys), then OK. */
    static void enter(View screen, int button, String keys) {
        screen.findViewById(button).performClick();
        idle();
        keys(keys);
        ok();
    }

    static void enter(Activity screen, int button, String keys) {
        enter(root(screen), button, keys);
    }

    // The list dialogs (discounts, methods).

    /** Taps the button, idles, then taps the laid-out row of the list whose text1 shows unit. */
    static void pick(View screen, int button, String unit) {
        screen.findViewById(button).performClick();
        idle();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (tapIfShows(list.getChildAt(i), unit)) return;
        }
        fail("no list row " + unit);
    }

    static void pick(Activity screen, int button, String unit) {
        pick(root(screen), button, unit);
    }

    /**
     * Like pick, but with no idle after the button, and the rows made one by one by the list's
     * adapter instead of laid out.
     */
    static void choose(View screen, int button, String unit) {
        screen.findViewById(button).performClick();
        ListView list = dialog().findViewById(R.id.listView1);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (tapIfShows(list.getAdapter().getView(i, null, list), unit)) return;
        }
        fail("no list row " + unit);
    }

    /** Taps the row and idles if its text1 shows unit. */
    private static boolean tapIfShows(View row, String unit) {
        if (!((TextView) row.findViewById(R.id.text1)).getText().toString().equals(unit)) return false;
        row.performClick();
        idle();
        return true;
    }

    // Help.

    /**
     * A button-menu screen's help: hidden at first, item 1 shows it, 關閉 hides it; shown again,
     * Back only hides it, and the next Back leaves the screen.
     */
    static void checkHelpAndBack(Activity screen) {
        View help = screen.findViewById(R.id.LinearLayoutHelp);
        assertEquals(View.INVISIBLE, help.getVisibility());
        shadowOf(screen).clickMenuItem(1);
        assertEquals(View.VISIBLE, help.getVisibility());
        screen.findViewById(R.id.btnClose).performClick();
        assertEquals(View.INVISIBLE, help.getVisibility());
        shadowOf(screen).clickMenuItem(1);
        screen.onBackPressed();
        assertEquals(View.INVISIBLE, help.getVisibility());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    /**
     * A drawer page's help: hidden at first, the help item shows it, 關閉 hides it; Back returns to
     * the main page without leaving the app.
     */
    static void checkPageHelpAndBack(FragmentMainActivity host) {
        View root = page(host).getView();
        View help = root.findViewById(R.id.LinearLayoutHelp);
        assertEquals(View.INVISIBLE, help.getVisibility());
        shadowOf(host).clickMenuItem(R.id.help);
        assertEquals(View.VISIBLE, help.getVisibility());
        root.findViewById(R.id.btnClose).performClick();
        assertEquals(View.INVISIBLE, help.getVisibility());
        host.onBackPressed();
        idle();
        assertTrue(page(host) instanceof MainFragment);
        assertFalse(host.isFinishing());
    }

    /**
     * A 除權息 screen's help: item 1 shows it with the given picture, 關閉 hides it; shown again, the
     * Back key only hides it; item 2 leaves the screen.
     */
    static void checkHelpPicture(Activity screen, int picture) {
        shadowOf(screen).clickMenuItem(1);
        assertEquals(View.VISIBLE, help(screen));
        assertEquals(picture, helpPicture(screen));
        screen.findViewById(R.id.btnClose).performClick();
        assertEquals(View.INVISIBLE, help(screen));
        shadowOf(screen).clickMenuItem(1);
        pressBack(screen);
        assertEquals(View.INVISIBLE, help(screen));
        assertFalse(screen.isFinishing());
        shadowOf(screen).clickMenuItem(2);
        assertTrue(screen.isFinishing());
    }

    /**
     * A 除權息 drawer page's help: the toolbar's help shows it with the given picture, 關閉 hides it,
     * and home returns to the main page.
     */
    static void checkPageHelpPicture(FragmentMainActivity host, int picture) {
        toolbarItem(host, R.id.help);
        assertEquals(View.VISIBLE, help(host));
        assertEquals(picture, helpPicture(host));
        host.findViewById(R.id.btnClose).performClick();
        assertEquals(View.INVISIBLE, help(host));
        toolbarItem(host, R.id.home);
        assertTrue(page(host) instanceof MainFragment);
    }

    private static int help(Activity screen) {
        return screen.findViewById(R.id.LinearLayoutHelp).getVisibility();
    }

    private static int helpPicture(Activity screen) {
        return shadowOf(((ImageView) screen.findViewById(R.id.ImageViewHelp)).getDrawable()).getCreatedFromResId();
    }

    private static View root(Activity screen) {
        return screen.getWindow().getDecorView();
    }
}
