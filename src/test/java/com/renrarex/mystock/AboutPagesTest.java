/*
 * Robolectric tests of the usage and privacy pages in both the button-menu activities and the
 * drawer's fragments, using one set of static checks so both UIs are held to the same texts. A
 * test writes the store page into the AppSandbox folder before opening a screen, then waits with
 * AppSandbox.settle so the background fetch and the update it posts finish before the views are
 * read. The last test fixes the fallback order: AppStrings.aboutText when no description has ever
 * been read, and the cached description afterwards even when the store answers empty.
 */
package com.renrarex.mystock;

import static com.renrarex.mystock.Screens.buttonMenu;
import static com.renrarex.mystock.Screens.click;
import static com.renrarex.mystock.Screens.drawerApp;
import static com.renrarex.mystock.Screens.idle;
import static com.renrarex.mystock.Screens.navigate;
import static com.renrarex.mystock.Screens.open;
import static com.renrarex.mystock.Screens.page;
import static com.renrarex.mystock.Screens.text;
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

    /**
     * A minimal store page whose description sits in the div with jsname sngebd; the address
     * inside it is what the link check expects to turn into a URLSpan.
     */
    static final String STORE = "<html><body><div jsname=\"sngebd\">好用的計算機 https://example.com/guide</div>"
            + "<div>Current Version</div><span>1.0.0</span></body></html>";

    /** Checks the usage text, its clickable link, and that 評分與評論 asks a browser for the store page. */
    static void checkUsagePage(Activity shown, String content) {
        assertEquals("使用說明", text(shown, R.id.textViewTitle));
        TextView about = shown.findViewById(R.id.textViewAbout);
        // Title line, blank line, then the description, so both the heading and the fetched text
        // must match.
        assertEquals("台股好好算 v1.0.0\n\n" + content, about.getText().toString());
        // LinkMovementMethod plus at least one URLSpan means the address is a tappable link, not
        // only shown.
        assertTrue(about.getMovementMethod() instanceof LinkMovementMethod);
        URLSpan[] links = ((Spanned) about.getText()).getSpans(0, about.length(), URLSpan.class);
        assertTrue(links.length > 0);
    }

    static void checkRating(Activity from) {
        click(from, R.id.btnRating);
        // Robolectric records the intent instead of launching a browser, so the store address can
        // be compared directly.
        Intent rating = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rating.getAction());
        assertEquals(AppConfig.storeUrl, rating.getDataString());
    }

    static void checkPrivacyPage(Activity shown) throws Exception {
        assertEquals("隱私權政策", text(shown, R.id.textViewTitle));
        WebView web = shown.findViewById(R.id.webview);
        // The WebView shadow reports the loaded address; the asset is then opened and read whole
        // through the \A delimiter to check that it exists and holds the policy heading.
        assertEquals("file:///android_asset/privacy_data.html", shadowOf(web).getLastLoadedUrl());
        try (InputStream page = shown.getAssets().open("privacy_data.html")) {
            assertTrue(new Scanner(page, "UTF-8").useDelimiter("\\A").next().contains("<h2>隱私權政策</h2>"));
        }
    }

    @Test
    public void usageScreenShowsTheStoreDescriptionAndOpensTheStore() throws Exception {
        sandbox.write("store.html", STORE);
        MainActivity main = buttonMenu();
        AboutActivity about = open(main, R.id.btnAbout, AboutActivity.class);
        // settle lets the fetch thread run and runs what it posts to the main thread; without it
        // the page would still hold its text from before the fetch.
        AppSandbox.settle(1500);
        checkUsagePage(about, "好用的計算機 https://example.com/guide");
        checkRating(about);
    }

    @Test
    public void usagePageShowsTheStoreDescriptionAndOpensTheStore() throws Exception {
        sandbox.write("store.html", STORE);
        FragmentMainActivity host = drawerApp();
        click(host, R.id.btnAbout);
        AppSandbox.settle(1500);
        assertTrue(page(host) instanceof AboutFragment);
        checkUsagePage(host, "好用的計算機 https://example.com/guide");
        checkRating(host);
        // Leaving for the main page and returning through the drawer checks that nav_about shows
        // the AboutFragment again.
        NavigationHelper.onNavItemSelected(host, R.id.nav_main);
        navigate(host, R.id.nav_about);
        assertTrue(page(host) instanceof AboutFragment);
    }

    @Test
    public void privacyScreenShowsThePolicyPage() throws Exception {
        MainActivity main = buttonMenu();
        AboutActivity about = open(main, R.id.btnAbout, AboutActivity.class);
        checkPrivacyPage(open(about, R.id.btnPrivacy, PrivacyActivity.class));
    }

    @Test
    public void privacyPageShowsThePolicyPage() throws Exception {
        FragmentMainActivity host = drawerApp();
        navigate(host, R.id.nav_about);
        click(host, R.id.btnPrivacy);
        // idle runs the fragment transaction the click queued, so page(host) sees the privacy
        // page.
        idle();
        assertTrue(page(host) instanceof PrivacyFragment);
        checkPrivacyPage(host);
    }

    @Test
    public void emptyStoreAnswerKeepsTheCachedText() throws Exception {
        // An answer with no description div, as if the store page held nothing.
        String empty = "<html><body></body></html>";
        sandbox.write("store.html", empty);
        MainActivity main = buttonMenu();
        AboutActivity first = open(main, R.id.btnAbout, AboutActivity.class);
        AppSandbox.settle(1500);
        // Nothing cached and nothing fetched, so the page falls back to the default about text.
        checkUsagePage(first, AppStrings.aboutText);

        sandbox.write("store.html", STORE);
        // This open only fills the cache from the full store page; its screen is not checked.
        open(main, R.id.btnAbout, AboutActivity.class);
        AppSandbox.settle(1500);
        sandbox.write("store.html", empty);
        AboutActivity again = open(main, R.id.btnAbout, AboutActivity.class);
        AppSandbox.settle(1500);
        // The third answer is empty again, yet the page shows the description cached by the second
        // open.
        checkUsagePage(again, "好用的計算機 https://example.com/guide");
    }
}
