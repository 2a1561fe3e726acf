package com.renrarex.mystock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.AdView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
     * The start asked for an ad and it loaded: shown, as the first check counts one wait as passed.
     * Seen: counted. Closed: hidden, and the next load waits adview_delay ms. Past the load limit:
     * collapsed.
     */
    private static void checkBanner(AdView banner) {
        assertEquals(1, AdHelper.loadCount);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.getAdListener().onAdImpression();
        assertEquals(1, AdHelper.shownCount);

        banner.getAdListener().onAdClosed();
        assertEquals(1, AdHelper.closeCount);
        assertEquals(View.INVISIBLE, banner.getVisibility());
        banner.getAdListener().onAdLoaded();
        assertEquals(View.INVISIBLE, banner.getVisibility());
        AdHelper.lastAdTime.add(Calendar.MILLISECOND, -AppConfig.versionCode);
        banner.getAdListener().onAdLoaded();
        assertEquals(View.VISIBLE, banner.getVisibility());

        AdHelper.loadCount = AppConfig.maxItems - 1;
        banner.getAdListener().onAdLoaded();
        assertEquals(0, banner.getLayoutParams().height);
        banner.loadAd(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppConfig.maxItems, AdHelper.loadCount); // destroyed: no more loads
    }

    @Test
    public void buttonMenuBannerFollowsTheRules() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        checkBanner((AdView) activity.findViewById(R.id.adView));
    }

    @Test
    public void drawerBannerFollowsTheRules() {
        FragmentMainActivity activity = Robolectric.buildActivity(FragmentMainActivity.class).setup().get();

        checkBanner((AdView) activity.findViewById(R.id.adView));
    }

    @Test
    public void noAdIsAskedForPastALimit() {
        AdHelper.shownCount = AppConfig.retryCount;
        Robolectric.buildActivity(MainActivity.class).setup();
        AdHelper.shownCount = 0;
        AdHelper.closeCount = AppConfig.maxRows;
        Robolectric.buildActivity(FragmentMainActivity.class).setup();

        assertEquals(0, AdHelper.loadCount);
    }
}
