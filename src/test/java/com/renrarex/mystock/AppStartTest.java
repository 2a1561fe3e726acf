/*
 * Checks what each launcher shows right after start: the drawer app's toolbar title, its drawer
 * with the version in the header and the main page in flContent, and the button menu's action-bar
 * title, page title and button labels.
 */
package com.renrarex.mystock;

import static com.renrarex.mystock.Screens.buttonMenu;
import static com.renrarex.mystock.Screens.drawerApp;
import static com.renrarex.mystock.Screens.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Rule
    public AppSandbox sandbox = new AppSandbox();

    @Test
    public void launcherShowsToolbarDrawerAndMainPage() {
        FragmentMainActivity activity = drawerApp();

        assertEquals("台股好好算", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        // The count covers every item of the drawer menu, so adding or removing an item means
        // changing this number.
        assertEquals(10, drawer.getMenu().size());
        assertEquals("系統設定", drawer.getMenu().findItem(R.id.nav_system).getTitle());
        assertEquals("1.0.0", ((TextView) drawer.getHeaderView(0).findViewById(R.id.textViewSubTitle)).getText());
        assertTrue(page(activity) instanceof MainFragment);
        // The title is looked up inside flContent so the main page's own heading is read, not
        // another view with the same id.
        assertEquals("主畫面", ((TextView) activity.findViewById(R.id.flContent).findViewById(R.id.textViewTitle)).getText());
    }

    @Test
    public void buttonMenuShowsItsButtons() {
        MainActivity activity = buttonMenu();

        assertEquals("台股好好算", activity.getSupportActionBar().getTitle());
        assertEquals("主畫面", ((TextView) activity.findViewById(R.id.textViewTitle)).getText());
        assertEquals("收盤價查詢", ((Button) activity.findViewById(R.id.btnStockClose)).getText());
        assertEquals("使用說明", ((Button) activity.findViewById(R.id.btnAbout)).getText());
    }
}
