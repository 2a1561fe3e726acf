/*
 * Robolectric tests of the startup work of both menus: copying remote settings into local tables,
 * recording the app version, and offering a store update. prepare() seeds the local database with
 * differing rows and writes a remote document through the sandbox. checkMirrored() then checks
 * what each kind of remote entry leaves behind, and that sys_lov is restored to its shipped rows.
 * The update tests serve a store page naming a version; a newer one must bring up a dialog whose
 * positive button opens the store URL, and an equal one must show no dialog.
 */
package com.renrarex.mystock;

import static com.renrarex.mystock.Screens.buttonMenu;
import static com.renrarex.mystock.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.ads.AdHelper;
import app.ads.AppConfig;
import app.ads.DatabaseHelper;
import app.ads.Setting;
import app.ads.SysDataDao;
import app.ads.SysLovDao;
import app.ads.UpdownRule;

/** Remote-settings sync, version record and update check, in both UIs. */
@RunWith(RobolectricTestRunner.class)
public class RemoteSettingsTest {
    @Rule
    public AppSandbox sandbox = new AppSandbox();

    /**
     * Builds one JSON member; a null id or time leaves that field out. For example, ("e",
     * "no_time", "no time", null) gives "e": {"sys_id": "no_time", "sys_value": "no time"}.
     */
    private static String entry(String child, String id, String value, String time) {
        return "\"" + child + "\": {" + (id == null ? "" : "\"sys_id\": \"" + id + "\", ") + "\"sys_value\": \"" + value + "\""
                + (time == null ? "" : ", \"update_time\": \"" + time + "\"") + "}";
    }

    /**
     * Local rows as a former run left them, and a remote document: ad_show changed, adview_delay new,
     * "kept" changed in value only (same update_time), two entries lacking sys_id or update_time. In
     * sys_lov one row of the file is missing, one is stale and one is not in the file.
     */
    private void prepare(String adShow) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The tables are created from the assets first, so the DAO writes below have rows to work
        // on.
        DatabaseHelper.initDatabaseFromAssets(app.getPackageName(), app);
        SysDataDao settings = new SysDataDao(app);
        settings.save(setting("ad_show", "FragmentMainActivity", "2026-01-01 00:00:00"));
        settings.save(setting("kept", "local", "2026-01-01 00:00:00"));
        SysLovDao lov = new SysLovDao(app);
        lov.deleteByKey("UPDOWN_METHOD", "02");
        UpdownRule stale = lov.findByKey("UPDOWN_DISCOUNT", "01");
        stale.unit = "old";
        stale.remark = "2025-01-01 00:00:00";
        lov.update(stale);
        // The same object, already updated, is inserted again under a new name, adding a row that
        // is not in the shipped data.
        stale.name = "OLD_TYPE";
        lov.insert(stale);
        // The remote document is keyed by AppConfig.appName, with one sys_data child for each case
        // listed in the comment above.
        sandbox.write("firebase.json", "{\"" + AppConfig.appName + "\": {\"sys_data\": {"
                + entry("a", "ad_show", adShow, "2026-12-01 00:00:00") + ", "
                + entry("b", "adview_delay", "5000", "2026-12-01 00:00:00") + ", "
                + entry("c", "kept", "remote", "2026-01-01 00:00:00") + ", "
                + entry("d", null, "no id", "2026-12-01 00:00:00") + ", "
                + entry("e", "no_time", "no time", null) + "}}}");
    }

    private static Setting setting(String key, String value, String time) {
        Setting setting = new Setting();
        setting.key = key;
        setting.value = value;
        setting.extra = time;
        return setting;
    }

    private static void checkMirrored(Activity activity, String adShow) {
        SysDataDao settings = new SysDataDao(activity);
        // The remote ad_show has a later update_time, so it replaces the local value.
        assertEquals(adShow, settings.findById("ad_show").value);
        assertEquals("5000", settings.findById("adview_delay").value);
        // "kept" has the same update_time on both sides, so the local value stays.
        assertEquals("local", settings.findById("kept").value);
        assertNull(settings.findById("no_time"));
        for (Setting row : settings.findAll()) {
            assertFalse(row.value.equals("no id"));
        }
        assertEquals("1.0.0", settings.findById("APP_VERSION").value);
        // The copied adview_delay is also applied to AppConfig.adDelay as the number 5000.
        assertEquals(5000, AppConfig.adDelay);

        SysLovDao lov = new SysLovDao(activity);
        // sys_lov is back to nine rows: the stale row is refreshed, the deleted one is restored
        // and the extra one is removed.
        assertEquals(9, lov.findAll().size());
        assertNull(lov.findByKey("OLD_TYPE", "01"));
        assertEquals("依百分比", lov.findByKey("UPDOWN_METHOD", "02").unit);
        assertEquals("無折扣", lov.findByKey("UPDOWN_DISCOUNT", "01").unit);
    }

    @Test
    public void drawerMirrorsRemoteSettingsAndRecreatesAdWhenScreenLeftOut() throws Exception {
        prepare("MainActivity, AboutActivity");
        // The sync runs 1 s after the start; the banner and its ad are read before it can.
        ActivityController<FragmentMainActivity> start = Robolectric.buildActivity(FragmentMainActivity.class).create().start();
        idle();
        Fragment firstAd = start.get().getSupportFragmentManager().findFragmentById(R.id.adContent);
        assertFalse(AdHelper.firstLaunch); // its ad loaded and was checked
        // The flag is reset so that the final check shows whether the replacement banner loaded an
        // ad.
        AdHelper.firstLaunch = true; // turns false again only if another ad loads
        FragmentMainActivity activity = start.postCreate(null).resume().visible().get();

        AppSandbox.settle(3000);

        checkMirrored(activity, "MainActivity, AboutActivity");
        // The comma list, written here with a space after the comma, gives two allowed screens.
        // FragmentMainActivity is not among them, so adReady is false and the banner fragment is
        // replaced.
        assertEquals(2, AdHelper.allowedScreens.size());
        assertTrue(AdHelper.allowedScreens.containsKey("AboutActivity"));
        assertFalse(AdHelper.adReady);
        assertNotSame(firstAd, activity.getSupportFragmentManager().findFragmentById(R.id.adContent));
        assertTrue(AdHelper.firstLaunch); // the new banner asked for no ad
    }

    @Test
    public void buttonMenuMirrorsRemoteSettings() throws Exception {
        prepare("MainActivity,FragmentMainActivity");
        MainActivity activity = buttonMenu();

        AppSandbox.settle(3000);

        checkMirrored(activity, "MainActivity,FragmentMainActivity");
        // The list written without spaces also yields two screens.
        assertEquals(2, AdHelper.allowedScreens.size());
        assertTrue(AdHelper.allowedScreens.containsKey("MainActivity"));
    }

    /** Starts the activity with a store page naming 1.0.0 and then the given version. */
    private static Activity startWithStorePage(AppSandbox sandbox, Class<? extends Activity> type, String latest)
            throws Exception {
        // The page carries 1.9.9 in its title and 1.0.0 and then the given version in spans after
        // 版本; the dialog later names 1.2.3, not 1.9.9.
        sandbox.write("store.html", "<html><head><title>1.9.9</title></head><body><div>版本</div>"
                + "<span>1.0.0</span><span>" + latest + "</span></body></html>");
        Activity activity = Robolectric.buildActivity(type).setup().get();
        AppSandbox.settle(2000);
        return activity;
    }

    private static void checkUpdateDialog(Activity activity) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("目前版本:1.0.0\n最新版本:1.2.3\n\nAPP有新版,是否立即更新?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Accepting the dialog must start an ACTION_VIEW intent on AppConfig.storeUrl.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(AppConfig.storeUrl, store.getDataString());
    }

    @Test
    public void drawerOffersTheNewerVersionOfTheStorePage() throws Exception {
        checkUpdateDialog(startWithStorePage(sandbox, FragmentMainActivity.class, "1.2.3"));
    }

    @Test
    public void buttonMenuOffersTheNewerVersionOfTheStorePage() throws Exception {
        checkUpdateDialog(startWithStorePage(sandbox, MainActivity.class, "1.2.3"));
    }

    @Test
    public void sameVersionOpensNoDialog() throws Exception {
        startWithStorePage(sandbox, FragmentMainActivity.class, "1.0.0");
        startWithStorePage(sandbox, MainActivity.class, "1.0.0");
        // Neither menu may show a dialog when the version on the page equals the current one.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
