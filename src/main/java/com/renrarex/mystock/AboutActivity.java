package com.renrarex.mystock;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.ads.AdHelper;
import app.ads.AppConfig;
import app.ads.AppStrings;
import app.ads.SysDataDao;
import app.ads.Setting;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Timer;
import java.util.TimerTask;

public class AboutActivity extends AppCompatActivity {

    private FirebaseAnalytics analytics;
    private SysDataDao sysDataDao;
    private TextView titleView;
    private TextView aboutView;
    private TextView lastUpdateView;
    private Button ratingButton;
    private Button privacyButton;
    private Button keypadButton1;
    private Button keypadButton2;
    private Button keypadButton3;
    private Button keypadButton4;
    private Button keypadButton5;
    private String inputBuffer = "";
    private String resetSequence = "131";
    private String unlockSequence = "531";

    Timer refreshTimer = new Timer();

    /**
     * Created on the main thread, so messages from the timer thread are handled there. The delayed
     * ad event always passes canShow as true.
     */
    Handler statusHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Bundle data = msg.getData();
            String eventType = data.getString("eventType");

            AdHelper.onAdEvent(AboutActivity.this, true, eventType);
        }
    };

    Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            lastUpdateView.setText(
                AdHelper.formatDate("-")
            );
        }
    };

    /**
     * Runs on the main thread. It inserts or updates the Setting keyed by AppConfig.contentTag,
     * then redraws the about text from it.
     */
    Handler contentHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Obtain message data
            Bundle data = msg.getData();
            String value = data.getString("appContent");
            // No row yet, so a new one is created under the same key.
            Setting item = sysDataDao.findById(AppConfig.contentTag);
            if (item == null) {
                item = new Setting();
                item.setKey(AppConfig.contentTag);
            }
            item.setValue(value);
            // The extra holds the date of this fetch.
            item.setExtra(
                AdHelper.formatDate("-")
            );

            sysDataDao.save(item);
            refreshAboutText();
        }
    };
    /**
     * Runs on a background thread, so it must not touch views. It hands the result to
     * contentHandler instead. An empty result returns early, leaving the stored content and its
     * date unchanged.
     */
    Runnable fetchTask = new Runnable() {
        @Override
        public void run() {
            String content = AdHelper.translateText(AppConfig.storeUrl);

            // Nothing fetched
            if (content.equalsIgnoreCase("")) {
                return;
            }

            // Update GUI text
            Message msg = new Message();
            Bundle data = new Bundle();

            // Save string into Bundle
            data.putString("appContent", content);
            // Put the bundle into Message
            msg.setData(data);
            // Send message to Handler
            contentHandler.sendMessage(msg);
        }
    };

    private void openPrivacyPolicy() {
        Intent intent = new Intent(this, PrivacyActivity.class);

        startActivity(intent);
    }

    private void openRatingPage() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.storeUrl));

        startActivity(intent);
    }

    private void closeScreen() {
        finish();
    }

    /**
     * Fetch the app content in the background
     */
    public void startFetch() {
        new Thread(fetchTask).start();
    }

    /**
     * Check internet connectivity
     * @return isHaveInternet
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isHaveInternet = AdHelper.isNetworkAvailable(connectivityManager);
        if (!isHaveInternet) {
            // Prompt message to user
            Toast.makeText(
                this, AppStrings.networkErrorMsg, Toast.LENGTH_SHORT
            ).show();
        }

        return isHaveInternet;
    }

    /**
     * Schedule status update
     */
    public void scheduleStatusUpdate(boolean canShow, final String eventType) {
        // The first event fires at once with the caller's canShow flag. A second one follows after
        // the delay through statusHandler.
        AdHelper.onAdEvent(AboutActivity.this, canShow, eventType);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Update GUI text
                Message msg = new Message();
                Bundle data = new Bundle();

                // Save string into Bundle
                data.putString("eventType", eventType);

                // Put the bundle into Message
                msg.setData(data);

                // Send message to Handler
                statusHandler.sendMessage(msg);
            }
        };

        // A cancelled Timer cannot schedule again, so it is replaced. Cancelling also drops any
        // pending status update, so only the latest scheduled one fires.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = new Timer();
        }

        // The delay, in milliseconds, is AppConfig.adDelay.
        refreshTimer.schedule(task, AppConfig.adDelay);
    }

    /**
     * Stored content, when present, replaces AppStrings.aboutText. If anything throws, aboutText
     * stays empty and the view is cleared.
     */
    public void refreshAboutText() {
        String aboutText = "";
        String content = AppStrings.aboutText;

        try {
            String version = AdHelper.getAppVersionName(this);

            Setting item = sysDataDao.findById(AppConfig.contentTag);
            if (item != null) {
                content = item.getValue();
            }

            // For example, version "1.0" gives the app name, then " v1.0", a blank line, then the
            // content.
            aboutText = AppStrings.appName + " v" + version + "\n\n" + content;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Link handling is set up again on every call. The mask is set before the text, which
        // it links when the text is set.
        aboutView.setAutoLinkMask(Linkify.WEB_URLS);
        aboutView.setText(aboutText);
        aboutView.setLinksClickable(true);
        aboutView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Set the localized labels
     */
    public void refreshTitles() {
        try {
            titleView.setText(AppStrings.usageGuideLabel);
            ratingButton.setText(AppStrings.ratingLabel);
            privacyButton.setText(AppStrings.privacyLabel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the pressed key to inputBuffer. The buffer clears whenever it ends with
     * resetSequence, e.g. presses 4,1,3,1 give "4131", which ends in "131" and resets to "". When
     * offline the press is ignored and only the toast is shown.
     */
    public void check(View v){
        // Make sure that user has network connection
        if (!isNetworkAvailable()) {
            return;
        }

        // The key is the button's label, so the layout's labels decide which sequences can be
        // typed.
        String key = ((Button) findViewById(v.getId())).getText().toString();

        inputBuffer = inputBuffer + key;
        int checkLength = inputBuffer.length();

        // The length guard keeps the substring start from going negative.
        if (checkLength >= resetSequence.length()) {
            String checkValue = inputBuffer.substring(
                checkLength - resetSequence.length()
            );

            if (checkValue.equals(resetSequence)) {
                inputBuffer = "";
            }
        }

        // Runs after the reset step, so it sees the buffer as it is after any reset.
        if (inputBuffer.length() >= unlockSequence.length()) {
            String checkValue = inputBuffer.substring(
                inputBuffer.length() - unlockSequence.length()
            );
            checkValue.equals(unlockSequence);
        }

        Log.d("AboutActivity", inputBuffer);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        AdHelper.isTestDevice(getApplicationContext());
        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                scheduleStatusUpdate(false, "onAdClosed");
            }

            @Override
            public void onAdLoaded() {
                boolean canShow = AdHelper.shouldShowAd(AboutActivity.this);
                scheduleStatusUpdate(canShow, "onAdLoaded");
            }

            @Override
            public void onAdImpression() {
                // Record event
                // The event name is "AD_" plus the class name relative to the package, i.e.
                // "AD_AboutActivity".
                analytics.logEvent("AD_" + getLocalClassName().toString(), null);

                // Increment shown count
                AdHelper.shownCount += 1;
            }
        });

        // The ad is requested only when AdHelper.canShowAd allows it. The listener is attached
        // either way.
        if (AdHelper.canShowAd(AboutActivity.this, adView)) {
            // Load ads
            adView.loadAd(adRequest);
        }

        // Update title text
        getSupportActionBar().setTitle(AppStrings.appName);

        // Initialize Firebase Analytics
        analytics = FirebaseAnalytics.getInstance(this);
        // Prepare for bundle
        Bundle bundle = new Bundle();
        bundle.putString("Method", "onCreate");
        // Generate analytics event
        analytics.logEvent("AboutActivity", bundle);

        // Initialize data access object
        sysDataDao = new SysDataDao(this);

        titleView = (TextView) findViewById(R.id.textViewTitle);
        lastUpdateView = (TextView) findViewById(R.id.textViewLastUpdateTime);
        aboutView = (TextView) findViewById(R.id.textViewAbout);
        ratingButton = (Button) findViewById(R.id.btnRating);
        privacyButton = (Button) findViewById(R.id.btnPrivacy);
        keypadButton1 = (Button) findViewById(R.id.btn1);
        keypadButton2 = (Button) findViewById(R.id.btn2);
        keypadButton3 = (Button) findViewById(R.id.btn3);
        keypadButton4 = (Button) findViewById(R.id.btn4);
        keypadButton5 = (Button) findViewById(R.id.btn5);

        // Setup onclick event for rating button
        ratingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRatingPage();
            }
        });

        // Setup onclick event for privacy button
        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPrivacyPolicy();
            }
        });

        // Setup onclick event for keypad button
        keypadButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                check(v);
            }
        });

        // Setup onclick event for keypad button
        keypadButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                check(v);
            }
        });

        // Setup onclick event for keypad button
        keypadButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                check(v);
            }
        });

        // Setup onclick event for keypad button
        keypadButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                check(v);
            }
        });

        // Setup onclick event for keypad button
        keypadButton5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                check(v);
            }
        });

        // Refresh text on screen
        refreshAboutText();

        lastUpdateView.setText("");

        // Refresh titles
        refreshTitles();

        // Start fetching app content
        if (isNetworkAvailable()) {
            // sysDataDao is already set here. contentHandler needs it when the fetched content
            // arrives.
            startFetch();
        }
    }

    // Setup menu items
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // Id 1 must match the case handled in onOptionsItemSelected.
        menu.add(Menu.NONE, 1, 1, AppStrings.mainScreen);
        // The menu holds only this item, so index 0 is the item just added.
        menu.getItem(0).setIcon(R.drawable.home);
        menu.getItem(0).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item-Id 1 is close this screen
        switch (item.getItemId()) {
            // Id 1 is the home item added in onCreateOptionsMenu. It finishes this screen.
            case 1:
                closeScreen();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reschedules the status update, cancelling any still pending.
        boolean canShow = AdHelper.shouldShowAd(this);
        scheduleStatusUpdate(canShow, "Resume");
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onResume schedules again on a new Timer.
        refreshTimer.cancel();
    }
}
