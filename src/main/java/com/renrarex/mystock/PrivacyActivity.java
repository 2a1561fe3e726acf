/*
 * Shows the bundled privacy page in a WebView under a banner ad, with a menu item that closes the
 * screen. Ad callbacks and each resume report an event through AdHelper at once. They report it
 * again after AppConfig.adDelay, when a Timer task hands it to a main-thread Handler. A network
 * check runs after the page load and only shows a toast.
 */
package com.renrarex.mystock;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import app.ads.AdHelper;
import app.ads.AppConfig;
import app.ads.AppStrings;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Timer;
import java.util.TimerTask;

public class PrivacyActivity extends androidx.appcompat.app.AppCompatActivity
{
    private TextView titleView;
    private WebView webView;
    private FirebaseAnalytics analytics;
    Timer eventTimer = new Timer();
    /**
     * Built with the activity on the main thread, so the delayed event from eventTimer is reported
     * there, with canShow true.
     */
    Handler eventHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            String eventType = bundle.getString("eventType");
            AdHelper.onAdEvent(PrivacyActivity.this,true, eventType);
        }
    };

    private void closeScreen() {
        finish();
    }

    /**
     * Called only from the main thread, so the toast is shown directly.
     */
    public boolean isNetworkAvailable(){
        ConnectivityManager manager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!AdHelper.isNetworkAvailable(manager)) {
            Toast.makeText(this, AppStrings.networkErrorMsg, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
    /**
     * Called after the asset page starts loading; its result is not used.
     */
    public void verifyNetwork(){
        isNetworkAvailable();
    }
    /**
     * Reports the event at once, then after AppConfig.adDelay ms on the main thread with true.
     * Replacing the timer drops any pending event.
     */
    public void sendEventDelayed(boolean canShow, final String eventName){
        AdHelper.onAdEvent(PrivacyActivity.this, canShow, eventName);
        TimerTask adEventTask = new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("eventType", eventName);
                msg.setData(bundle);
                eventHandler.sendMessage(msg);
            }
        };
        // A cancelled Timer cannot schedule again, so a new one replaces it, which also drops any
        // earlier event still waiting.
        if(eventTimer!=null) {
            eventTimer.cancel();
            eventTimer.purge();
            eventTimer =  new Timer();
        }
        eventTimer.schedule(adEventTask, AppConfig.adDelay);
    }

    public void showTitle(){
        try
        {
            this.titleView.setText(AppStrings.privacyTitle);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same toast-only check, taking a View so it can serve as a click handler.
     */
    public void check(View v) {
        isNetworkAvailable();
    }

    public void onBackPressed() {
        finish();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        AdHelper.isTestDevice(getApplicationContext());
        final AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // Impressions log "AD_" plus the class name, closes report canShow false, and loads ask
        // shouldShowAd, as on the home screen.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdImpression() {
                analytics.logEvent("AD_" + getLocalClassName().toString(),null);
                AdHelper.shownCount++;
            }
            @Override
            public void onAdClosed() {
                sendEventDelayed(false, "onAdClosed");
            }
            @Override
            public void onAdLoaded() {
                boolean canShow =  AdHelper.shouldShowAd(PrivacyActivity.this);
                sendEventDelayed(canShow, "onAdLoaded");
            }
        });
        if (AdHelper.canShowAd(this, adView)) {
            adView.loadAd(adRequest);
        }
        getSupportActionBar().setTitle(AppStrings.appName);
        analytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("Method", "onCreate");
        analytics.logEvent("PrivacyActivity", bundle);
        this.titleView = ((TextView) findViewById(R.id.textViewTitle));
        this.webView = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        // JavaScript is enabled, and the page is fitted to the screen width through the wide
        // viewport and overview mode.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webView.requestFocus();

        // Returning true after loadUrl keeps every followed link inside this WebView instead of
        // passing it to another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                webView.loadUrl(url);
                return true;
            }
        });
        showTitle();
        // The page is a local asset, so it is loaded offline too; the check only warns.
        webView.loadUrl("file:///android_asset/privacy_data.html");
        verifyNetwork();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is the only entry and is handled by closeScreen in onOptionsItemSelected.
        menu.add(Menu.NONE, 1, 1, AppStrings.mainScreen);
        menu.getItem(0).setIcon(R.drawable.home);
        menu.getItem(0).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                closeScreen();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onResume() {
        super.onResume();
        // Unlike the home screen, this reports on every resume, with no first-launch check.
        sendEventDelayed(AdHelper.shouldShowAd(PrivacyActivity.this), "Resume");
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
        // onResume schedules again on a new Timer.
        eventTimer.cancel();
    }
}
