package com.renrarex.mystock;

import static com.renrarex.mystock.Screens.buttonMenu;
import static com.renrarex.mystock.Screens.drawerApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.gms.ads.AdView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import app.ads.AdHelper;
import app.ads.AppConfig;

/** The banner rules of AdHelper, on the button menu's banner and on the drawer's AdFragment. */
@RunWith(RobolectricTestRunner.class)
public class AdRulesTest {
    @Rule
    public AppSandbox sandbox = new AppSandbox();

    /**
     * The start asked for an ad, which loaded and was checked (firstLaunch turns false) and shown, as
     * the first check counts one wait as passed. Seen: counted. Closed: hidden, and the next load
     * waits adview_delay ms. Past the load limit: collapsed. Counts are read as differences and with
     * no idle between, as delayed events of earlier tests' screens may reach the main thread.
     */
    private static void checkBanner(AdView banner) {
        assertFalse(AdHelper.firstLaunch);
        assertEquals(View.VISIBLE, banner.getVisibility());
        int shown = AdHelper.shownCount;
        int closed = AdHelper.closeCount;

        banner.getAdListener().onAdImpression();
        assertEquals(shown + 1, AdHelper.shownCount);
        banner.getAdListener().onAdClosed();
        assertEquals(closed + 1, AdHelper.closeCount);
        assertEquals(View.INVISIBLE, banner.getVisibility());
        banner.getAdListener().onAdLoaded();
        assertEquals(View.INVISIBLE, banner.getVisibility());
        AdHelper.lastAdTime.add(Calendar.MILLISECOND, -AppConfig.adDelay);
        banner.getAdListener().onAdLoaded();
        assertEquals(View.VISIBLE, banner.getVisibility());

        AdHelper.loadCount = AppConfig.maxLoadCount - 1;
        banner.getAdListener().onAdLoaded();
        assertEquals(0, banner.getLayoutParams().height);
    }

    @Test
    public void buttonMenuBannerFollowsTheRules() {
        MainActivity activity = buttonMenu();

        checkBanner((AdView) activity.findViewById(R.id.adView));
    }

    @Test
    public void drawerBannerFollowsTheRules() {
        FragmentMainActivity activity = drawerApp();

        checkBanner((AdView) activity.findViewById(R.id.adView));
    }

    @Test
    public void noAdIsAskedForPastALimit() {
        AdHelper.shownCount = AppConfig.maxShownCount;
        buttonMenu();
        AdHelper.shownCount = 0;
        AdHelper.closeCount = AppConfig.maxCloseCount;
        drawerApp();

        assertTrue(AdHelper.firstLaunch); // no ad loaded, so none was checked

    }
}
