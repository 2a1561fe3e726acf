/*
 * Starts one activity the way a launcher would, waits, and prints what its screen shows, rather
 * than asserting anything. A local FileServer serves stubs/www; the store page URL and the payload
 * URL are pointed at it, and Firebase is pointed at stubs/firebase.json. Screens other than the
 * two menus are preceded by a MainActivity run and get a plain intent. After about four seconds of
 * sleeping and looper idling, it prints the title, the text of visible views, the drawer menu, the
 * latest dialog if shown and the latest toast.
 */
package com.renrarex.mystock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.ads.AppConfig;
import server.FileServer;

/**
 * The start command (README): starts an activity as the launcher would, in Robolectric, with the
 * stand-ins of stubs/, and prints what the screen shows. -Dactivity names the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void start() throws Exception {
        FileServer server = new FileServer(new File("stubs/www"));
        AppConfig.storeUrl = server.url() + "store.html?id=com.renrarex.mystock";
        AppConfig.encryptedPayload = server.url() + "close.csv";
        System.setProperty(FirebaseDatabase.FILE_PROPERTY, new File("stubs/firebase.json").getAbsolutePath());
        String name = System.getProperty("activity", "FragmentMainActivity");
        // The name is resolved in this test's package and must be an Activity subclass, otherwise
        // forName or asSubclass throws.
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + name)
                .asSubclass(Activity.class);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Only the two menu activities are started with the launcher's main intent.
        if (type != FragmentMainActivity.class && type != MainActivity.class) {
            // The other screens open from MainActivity, which first prepares the database and texts.
            Robolectric.buildActivity(MainActivity.class).setup();
            intent = new Intent();
        }
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Let the sign-in, the remote sync and the fetches of the worker threads finish.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop();

        // The support action bar's title is used when there is one, since the window title may not
        // be what the screen shows.
        CharSequence title = (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null)
                ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
        System.out.println("== " + name + ": " + title);
        print(activity.getWindow().getDecorView(), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog");
            print(dialog.getWindow().getDecorView(), "");
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void print(View view, String indent) {
        // The drawer is printed as its menu titles and its first header view, whatever its
        // visibility; its own children are not walked.
        if (view instanceof NavigationView) {
            System.out.println(indent + "[drawer]");
            Menu menu = ((NavigationView) view).getMenu();
            for (int i = 0; i < menu.size(); i++) {
                System.out.println(indent + "  " + menu.getItem(i).getTitle());
            }
            print(((NavigationView) view).getHeaderView(0), indent + "  ");
        } else if (view.getVisibility() != View.VISIBLE) {
            return;
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup && !(view instanceof NavigationView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
