/*
 * Swaps fragments into fixed containers for a drawer-based screen. onNavItemSelected maps drawer
 * item ids to fragment names. showFragment maps those names to classes, builds a new instance, and
 * either replaces what the flContent container holds or adds on top of it with a back-stack entry.
 * showDefaultFragment fills a separate adContent container with a fresh AdFragment. setMenuTitles
 * relabels the drawer from the AppStrings texts read at call time, so it must run again after the
 * language changes. Errors are printed, not thrown.
 */
package app.ads;

import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;
import com.renrarex.mystock.AboutFragment;
import com.renrarex.mystock.AdFragment;
import com.renrarex.mystock.BuySellFragment;
import com.renrarex.mystock.DailyLimitFragment;
import com.renrarex.mystock.DividendFragment;
import com.renrarex.mystock.ExRightsFragment;
import com.renrarex.mystock.MainFragment;
import com.renrarex.mystock.MarginTradingFragment;
import com.renrarex.mystock.PrivacyFragment;
import com.renrarex.mystock.ShortSellingFragment;
import com.renrarex.mystock.StockCloseFragment;
import com.renrarex.mystock.SystemFragment;
import com.renrarex.mystock.UpDownFragment;
import com.renrarex.mystock.R;

// 類別標題：使用動態Fragment實作 Drawer 之共用函數

public class NavigationHelper {
    /**
     * 顯示預設廣告Fragment
     *
     * @param activity 目前活動
     */
    public static void showDefaultFragment(FragmentActivity activity) {
        try {
            Fragment fragment = AdFragment.class.newInstance();
            // Every call replaces whatever adContent holds with a new AdFragment. Because commit
            // is asynchronous, the fragment appears after the current message is handled.
            activity.getSupportFragmentManager().beginTransaction().replace(R.id.adContent, fragment).commit();
        } catch (Exception ev) {
            ev.printStackTrace();
        }
    }

    /**
     * 側邊 Drawer 項目事件處理
     *
     * @param activity 目前活動
     * @param itemId   menu 項目ID
     */
    public static void onNavItemSelected(FragmentActivity activity, int itemId) {
        try {
            String fragmentName;
            // Handle navigation view item clicks here.
            switch (itemId) {

                case R.id.nav_about:
                    fragmentName = "AboutFragment";
                    break;
                case R.id.nav_dividend:
                    fragmentName = "DividendFragment";
                    break;
                case R.id.nav_exrights:
                    fragmentName = "ExRightsFragment";
                    break;
                case R.id.nav_buysell:
                    fragmentName = "BuySellFragment";
                    break;
                case R.id.nav_margintrading:
                    fragmentName = "MarginTradingFragment";
                    break;
                case R.id.nav_shortselling:
                    fragmentName = "ShortSellingFragment";
                    break;
                case R.id.nav_updown:
                    fragmentName = "UpDownFragment";
                    break;
                case R.id.nav_dailylimit:
                    fragmentName = "DailyLimitFragment";
                    break;
                case R.id.nav_system:
                    fragmentName = "SystemFragment";
                    break;

                default:
                    NavigationHelper.showFragment(activity, "MainFragment", "replace");
                    return;
            }
            // Insert the fragment by replacing any existing fragment
            NavigationHelper.showFragment(activity, fragmentName, "replace");
        } catch (Exception ev) {
            ev.printStackTrace();
        }
    }

    /**
     * 顯示指定 Fragment 含參數值
     *
     * @param activity      目前活動
     * @param fragmentName  名稱
     * @param showMode      顯示方式（"replace"；其他值會 add + addBackStack）
     */
    public static void showFragment(FragmentActivity activity, String fragmentName, String showMode) {
        try {
            Class fragmentClass;
            // Unknown or misspelled names fall back to MainFragment.
            switch (fragmentName) {

                case "AboutFragment":
                    fragmentClass = AboutFragment.class;
                    break;
                case "DividendFragment":
                    fragmentClass = DividendFragment.class;
                    break;
                case "ExRightsFragment":
                    fragmentClass = ExRightsFragment.class;
                    break;
                case "BuySellFragment":
                    fragmentClass = BuySellFragment.class;
                    break;
                case "MarginTradingFragment":
                    fragmentClass = MarginTradingFragment.class;
                    break;
                case "ShortSellingFragment":
                    fragmentClass = ShortSellingFragment.class;
                    break;
                case "UpDownFragment":
                    fragmentClass = UpDownFragment.class;
                    break;
                case "DailyLimitFragment":
                    fragmentClass = DailyLimitFragment.class;
                    break;
                case "SystemFragment":
                    fragmentClass = SystemFragment.class;
                    break;
                case "PrivacyFragment":
                    fragmentClass = PrivacyFragment.class;
                    break;
                case "StockCloseFragment":
                    fragmentClass = StockCloseFragment.class;
                    break;

                case "MainFragment":
                default:
                    fragmentClass = MainFragment.class;
                    break;
            }

            Fragment fragment = null;
            try {
                // Each call builds a new instance, so no fragment state is reused. If creation
                // fails, fragment stays null and the transaction below is still attempted with
                // it.
                fragment = (Fragment) fragmentClass.newInstance();
            } catch (Exception objException) {
                objException.printStackTrace();
            }

            // "replace" swaps out what flContent holds without a back-stack entry. Any other mode
            // stacks the new fragment over it and records the transaction, so Back removes it
            // again. A null showMode throws at the equals check and is only printed.
            FragmentManager fragmentManager = activity.getSupportFragmentManager();

            // Insert the fragment by replacing any existing fragment
            if (showMode.equals("replace")) {
                // Replace existing Fragment
                fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
            } else {
                // Add Fragment into the stack
                fragmentManager.beginTransaction().add(R.id.flContent, fragment).addToBackStack(null).commit();
            }

        } catch (Exception ev) {
            ev.printStackTrace();
        }
    }

    /**
     * 設定所有 Menu Item 名稱
     *
     * @param navigationView NavigationView 物件
     */
    public static void setMenuTitles(NavigationView navigationView) {
        try {
            String label = "";
            // Only the menu's direct items are visited, so items inside submenus keep their
            // titles.
            Menu m = navigationView.getMenu();
            for (int i = 0; i < m.size(); i++) {
                MenuItem mi = m.getItem(i);
                switch (mi.getItemId()) {
                    case R.id.nav_main:
                        label = AppStrings.mainPageTitle;
                        break;
                    case R.id.nav_about:
                        label = AppStrings.usageGuideLabel;
                        break;
                    case R.id.nav_dividend:
                        label = AppStrings.dividendCalcLabel;
                        break;
                    case R.id.nav_exrights:
                        label = AppStrings.dividendProfitLabel;
                        break;
                    case R.id.nav_buysell:
                        label = AppStrings.buySellProfitLabel;
                        break;
                    case R.id.nav_margintrading:
                        label = AppStrings.marginProfitLabel;
                        break;
                    case R.id.nav_shortselling:
                        label = AppStrings.shortProfitLabel;
                        break;
                    case R.id.nav_updown:
                        label = AppStrings.priceChangeLabel;
                        break;
                    case R.id.nav_dailylimit:
                        label = AppStrings.limitCalcLabel;
                        break;
                    case R.id.nav_system:
                        label = AppStrings.systemSettingsTitle;
                        break;
                    default:
                        // Resetting label here keeps an unknown id from inheriting the previous
                        // item's title; such items end up with an empty title.
                        label = "";
                        break;
                }
                mi.setTitle(label);
            }
        } catch (Exception ev) {
            ev.printStackTrace();
        }
    }

}
