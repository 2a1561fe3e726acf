package com.renrarex.mystock;

import static com.renrarex.mystock.SystemSettingsTest.click;
import static com.renrarex.mystock.SystemSettingsTest.idle;
import static com.renrarex.mystock.SystemSettingsTest.page;
import static com.renrarex.mystock.SystemSettingsTest.started;
import static com.renrarex.mystock.SystemSettingsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.Scanner;

import app.ads.AppConfig;
import app.ads.AppStrings;
import app.ads.NavigationHelper;

/**
 * 使用說明 and 隱私權政策 in both UIs: the store description is fetched from the sandbox's store.html,
 * cached and shown with clickable links; 評分與評論 opens the store page; 隱私權政策 shows the asset page.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutPagesTest {
    @Rule
    public AppSandbox sandbox = new AppSandbox();

    static final String STORE = "<html><body><div jsname=\"sngebd\">好用的計算機 https://example.com/guide</div>"
            + "<div>Current Version</div><span>1.0.0</span></body></html>";

    /** Checks the usage text, its clickable link, and that 評分與評論 asks a browser for the store page. */
    static void checkUsagePage(Activity shown, String content) {
        assertEquals("使用說明", text(shown, R.id.textViewTitle));
        TextView about = shown.findViewById(R.id.textViewAbout);
        assertEquals("台股好好算 v1.0.0\n\n" + content, about.getText().toString());
        assertTrue(about.getMovementMethod() instanceof LinkMovementMethod);
        URLSpan[] links = ((Spanned) about.getText()).getSpans(0, about.length(), URLSpan.class);
        assertTrue(links.length > 0);
    }

    static void checkRating(Activity from) {
        click(from, R.id.btnRating);
        Intent rating = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rating.getAction());
        assertEquals(AppConfig.storeUrl, rating.getDataString());
    }

    static void checkPrivacyPage(Activity shown) throws Exception {
        assertEquals("隱私權政策", text(shown, R.id.textViewTitle));
        WebView web = shown.findViewById(R.id.webview);
        assertEquals("file:///android_asset/privacy_data.html", shadowOf(web).getLastLoadedUrl());
        try (InputStream page = shown.getAssets().open("privacy_data.html")) {
            assertTrue(new Scanner(page, "UTF-8").useDelimiter("\\A").next().contains("<h2>隱私權政策</h2>"));
        }
    }

    @Test
    public void usageScreenShowsTheStoreDescriptionAndOpensTheStore() throws Exception {
        sandbox.write("store.html", STORE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.btnAbout);
        AboutActivity about = started(main, AboutActivity.class);
        AppSandbox.settle(1500);
        checkUsagePage(about, "好用的計算機 https://example.com/guide");
        checkRating(about);
    }

    @Test
    public void usagePageShowsTheStoreDescriptionAndOpensTheStore() throws Exception {
        sandbox.write("store.html", STORE);
        FragmentMainActivity host = Robolectric.buildActivity(FragmentMainActivity.class).setup().get();
        click(host, R.id.btnAbout);
        AppSandbox.settle(1500);
        assertTrue(page(host) instanceof AboutFragment);
        checkUsagePage(host, "好用的計算機 https://example.com/guide");
        checkRating(host);
        NavigationHelper.onNavItemSelected(host, R.id.nav_main);
        NavigationHelper.onNavItemSelected(host, R.id.nav_about);
        idle();
        assertTrue(page(host) instanceof AboutFragment);
    }

    @Test
    public void privacyScreenShowsThePolicyPage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.btnAbout);
        AboutActivity about = started(main, AboutActivity.class);
        click(about, R.id.btnPrivacy);
        checkPrivacyPage(started(about, PrivacyActivity.class));
    }

    @Test
    public void privacyPageShowsThePolicyPage() throws Exception {
        FragmentMainActivity host = Robolectric.buildActivity(FragmentMainActivity.class).setup().get();
        NavigationHelper.onNavItemSelected(host, R.id.nav_about);
        idle();
        click(host, R.id.btnPrivacy);
        idle();
        assertTrue(page(host) instanceof PrivacyFragment);
        checkPrivacyPage(host);
    }

    @Test
    public void emptyStoreAnswerKeepsTheCachedText() throws Exception {
        String empty = "<html><body></body></html>";
        sandbox.write("store.html", empty);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.btnAbout);
        AboutActivity first = started(main, AboutActivity.class);
        AppSandbox.settle(1500);
        checkUsagePage(first, AppStrings.aboutText);

        sandbox.write("store.html", STORE);
        click(main, R.id.btnAbout);
        started(main, AboutActivity.class);
        AppSandbox.settle(1500);
        sandbox.write("store.html", empty);
        click(main, R.id.btnAbout);
        AboutActivity again = started(main, AboutActivity.class);
        AppSandbox.settle(1500);
        checkUsagePage(again, "好用的計算機 https://example.com/guide");
    }
}
