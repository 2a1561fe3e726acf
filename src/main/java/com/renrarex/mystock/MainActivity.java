/*
 * Runs the home screen: seven buttons open the other screens, a banner ad is shown, and ad events
 * are reported through AdHelper, both at once and again after a delay. onCreate prepares the local
 * database and its DAOs, then reads the language and rounding settings into static AdHelper
 * fields. It then signs in to Firebase Auth and builds an auth listener, which onStart attaches
 * and onStop detaches. On the first signed-in callback, a one-shot timer runs syncData, which
 * mirrors the remote sys_data node into sysDataDao and merges the bundled lookup table into
 * sysLovDao. Version checks run on background threads and return through a Handler on the main
 * thread, which may offer a store link.
 */
package com.renrarex.mystock;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ads.AdHelper;
import app.ads.AesUtil;
import app.ads.AppConfig;
import app.ads.AppStrings;
import app.ads.DatabaseHelper;
import app.ads.LovLoader;
import app.ads.PriceUtil;
import app.ads.Setting;
import app.ads.SysDataDao;
import app.ads.SysLovDao;
import app.ads.UpdownRule;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends androidx.appcompat.app.AppCompatActivity
{
    /**
     * Stays null until the auth listener first sees a user, and is created only by
     * scheduleFirebaseSync, so the listener tests it to schedule the sync at most once per
     * instance.
     */
    Timer syncTimer;
    /**
     * The back-key flag is static, so it keeps its value across instances of this screen within
     * the same process.
     */
    private static Boolean backPressed = false;
    private FirebaseAnalytics analytics;
    private TextView titleView;
    private Button upDownButton;
    private Button dailyLimitButton;
    private Button buySellButton;
    private Button dividendButton;
    private Button exRightsButton;
    private Button stockCloseButton;
    private Button aboutButton;
    private SysDataDao sysDataDao;
    private SysLovDao sysLovDao;
    FirebaseAuth auth;
    FirebaseAuth.AuthStateListener authListener;
    private com.google.firebase.database.DatabaseReference dbReference;
    private ValueEventListener valueListener;
    String localVersion = "";
    /**
     * Holds the keys seen in the latest sys_data snapshot and is cleared at the start of each
     * onDataChange.
     */
    private Hashtable syncedKeys = new Hashtable();
    /**
     * exitTimer runs the two-second reset after the first back press. onDestroy cancels this timer
     * and whichever eventTimer sendEventDelayed last created.
     */
    Timer exitTimer = new Timer();
    Timer eventTimer = new Timer();

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread. The ad event that eventTimer's thread sends is therefore reported on the
     * main thread, always with canShow true.
     */
    Handler eventHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            String eventType = bundle.getString("eventType");
            AdHelper.onAdEvent(MainActivity.this,true, eventType);
        }
    };

    /**
     * Started on a new thread by runVersionCheck, so checkAppVersion's package lookup and DAO
     * access stay off the main thread.
     */
    Runnable versionCheckTask = new Runnable()
    {
        public void run()
        {
            checkAppVersion();
        }
    };

    /**
     * Receives fetchVersionTask's result on the main thread, where a dialog may be built. The
     * dialog appears only when the fetched name is non-empty and differs from localVersion,
     * ignoring case: "1.2" against "1.3" shows it, while "1.2" against "1.2" or "" shows nothing.
     */
    Handler updateHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            String newVersion = bundle.getString("newVersion");
            boolean isSameVer = localVersion.equalsIgnoreCase(newVersion);

            if(!isSameVer && !newVersion.equals(""))
            {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(MainActivity.this);
                builder.setMessage(AppStrings.currentVersionLabel +localVersion + "\n" +
                        AppStrings.latestVersionLabel +newVersion + "\n\n" +
                        AppStrings.updateAvailableMsg);
                // OK logs UPDATE_APP and opens AppConfig.storeUrl with ACTION_VIEW; Cancel only
                // closes the dialog.
                builder.setPositiveButton(AppStrings.okLabel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        analytics.logEvent("UPDATE_APP", null);
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.storeUrl));
                        startActivity(i);
                    }
                });
                builder.setNegativeButton(AppStrings.cancelLabel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });
                builder.show();
            }
        }
    };

    /**
     * Runs the network fetch on its own thread and passes the name to updateHandler in a Bundle
     * under "newVersion", because the dialog must not be created from this thread.
     */
    Runnable fetchVersionTask = new Runnable()
    {
        public void run()
        {
            String newVersion = AdHelper.fetchLatestVersion(AppConfig.storeUrl);
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("newVersion", newVersion);
            msg.setData(bundle);
            updateHandler.sendMessage(msg);
        }
    };

    /**
     * Ends the two-second double-back window. It is only called through a fresh wrapper task per
     * press, so this instance is never scheduled itself.
     */
    TimerTask exitResetTask = new TimerTask() {
        @Override
        public void run() {
            backPressed = false;
        }
    };

    private void openAboutScreen() {
        Intent i = new Intent(this, AboutActivity.class);
        startActivity(i);
    }
    private void openBuySellScreen() {
        Intent i = new Intent(this, BuySellActivity.class);
        startActivity(i);
    }
    private void openDailyLimitScreen() {
        Intent i = new Intent(this, DailyLimitActivity.class);
        startActivity(i);
    }
    private void openDividendScreen() {
        Intent i = new Intent(this, DividendActivity.class);
        startActivity(i);
    }
    private void openExRightsScreen() {
        Intent i = new Intent(this, ExRightsActivity.class);
        startActivity(i);
    }
    private void openStockCloseScreen() {
        Intent i = new Intent(this, StockCloseActivity.class);
        startActivity(i);
    }
    private void openSystemScreen() {
        Intent i = new Intent(this, SystemActivity.class);
        startActivity(i);
    }

    private void openUpDownScreen() {
        Intent i = new Intent(this, UpDownActivity.class);
        startActivity(i);
    }
    /**
     * Rebuilds AdHelper.allowedScreens from the comma-separated "ad_show" setting, trimming each
     * entry and skipping blanks: " Main, ,About" yields "Main" and "About". When the row is
     * missing, the list is left as it was; after onDataChange, which clears it first, that means
     * empty. Any exception is swallowed.
     */
    public void loadAdUnits() {
        try {
            Setting setting = this.sysDataDao.findById("ad_show");
            if (setting != null) {
                AdHelper.allowedScreens.clear();
                String values[] = setting.value.split(",");
                for (int i = 0; i < values.length; i++) {
                    String name = values[i].trim();
                    if(!name.equals("")) {
                        AdHelper.putIfAbsent(AdHelper.allowedScreens,name,"");
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * "adview_delay" becomes AppConfig.adDelay, which sendEventDelayed uses as a delay in
     * milliseconds. A non-numeric value throws NumberFormatException, which is caught, so the
     * previous value stays.
     */
    public void loadAdViewDelay(){
        try {
            Setting setting = this.sysDataDao.findById("adview_delay");
            if (setting != null) {
                // Parsed with Integer.valueOf and unboxed into the static field, so the new delay
                // applies to every later sendEventDelayed call in either screen.
                AppConfig.adDelay = Integer.valueOf(setting.value);
                Log.d("mydebug",String.valueOf(AppConfig.adDelay));
            }
        } catch (Exception e) {
        }
    }

    // Stores the installed version name with a date stamp when it is new or has changed
    public void checkAppVersion()
    {
        // Runs on a background thread through versionCheckTask. If the package lookup fails,
        // installedVersion stays "" and that empty name is what gets compared and stored.
        try
        {
            // The package name lookup uses flags 0, since only versionName is needed.
            PackageManager packageManager = getPackageManager();
            String installedVersion = "";
            try
            {
                PackageInfo info = packageManager.getPackageInfo(getPackageName(), 0);
                installedVersion = info.versionName;
            }
            catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            Setting setting = this.sysDataDao.findById("APP_VERSION");
            boolean isNew = false;
            boolean isUpdate = false;
            // With no APP_VERSION row, a new one is created. Otherwise, the stored value is
            // compared with the installed name by exact, case-sensitive compareTo.
            if (setting == null)
            {
                setting = new Setting();
                setting.setKey("APP_VERSION");
                isNew = true;
            }
            else {
                isUpdate = setting.getValue().compareTo(installedVersion) != 0;
            }
            String lang = AdHelper.getLanguageSetting(this.sysDataDao);
            // Compares the stored language with the value loaded into AdHelper.lang during
            // onCreate.
            boolean isLangChanged = !lang.equalsIgnoreCase(AdHelper.lang);
            if (isNew || isUpdate || isLangChanged)
            {
                setting.setValue(installedVersion);
                setting.setExtra(AdHelper.formatDate("-"));
                // Only a new or changed version is saved, with the installed name as value and the
                // date from formatDate("-") as extra. A language change alone fills these fields
                // in memory but writes nothing.
                if(isNew || isUpdate) {
                    this.sysDataDao.save(setting);
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Merges the table from LovLoader into sysLovDao, matching rows by name and rate. A match
     * whose remark differs is updated, and a row with no match is inserted. Any exception stops
     * the pass where it is, so changes already made stay.
     */
    public void syncStocks(Context context) {
        try
        {
            Hashtable loadedTable = LovLoader.loadLovTable(context);
            for (Object key : loadedTable.keySet())
            {
                boolean isChanged = false;
                UpdownRule loadedRule = (UpdownRule) loadedTable.get(key);
                UpdownRule dbRule = this.sysLovDao.findByKey(loadedRule.getName(), loadedRule.getRate());
                if (dbRule != null)
                {
                    isChanged = dbRule.getRemark().compareTo(loadedRule.getRemark()) != 0;
                    if(isChanged)
                    {
                        this.sysLovDao.update(loadedRule);
                    }
                } else
                {
                    this.sysLovDao.insert(loadedRule);
                }
            }
            // Remove stored rules that are no longer in the loaded table
            for(UpdownRule item : this.sysLovDao.findAll()){
                // Stored rows are looked up by name, "_" and rate, so name X with rate 7 is sought
                // as "X_7"; a row is deleted when the loaded table has no such key.
                String key = item.getName() + "_" + item.getRate();
                if(!loadedTable.containsKey(key)){
                    this.sysLovDao.deleteByKey(item.getName(),item.getRate());
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void fetchNewVersion(){
        // localVersion must be set before the thread starts, because updateHandler compares the
        // fetched name against it.
        localVersion = AdHelper.getAppVersionName(this);
        new Thread(fetchVersionTask).start();
    }

    public void runVersionCheck(){
        new Thread(versionCheckTask).start();
    }

    /**
     * syncData calls this from syncTimer's thread, so the toast is posted through runOnUiThread
     * rather than shown directly.
     */
    public boolean isNetworkAvailable(){
        ConnectivityManager manager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!AdHelper.isNetworkAvailable(manager)) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(MainActivity.this, AppStrings.networkErrorMsg, Toast.LENGTH_SHORT).show();
                }
            });
            return false;
        }
        return true;
    }
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        setContentView(R.layout.activity_main);
        // The empty callback means nothing waits for initialisation; the ad request below goes out
        // right away.
        MobileAds.initialize(this, new OnInitializationCompleteListener()
        {
            public void onInitializationComplete(InitializationStatus status)
            {

            }
        });
        AdHelper.isTestDevice(getApplicationContext());
        final AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // analytics is assigned a few lines below, and these callbacks read it only when ad events
        // arrive later. Impressions log "AD_" plus the class name and raise AdHelper.shownCount, a
        // close reports canShow false, and a load asks shouldShowAd.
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
                boolean canShow =  AdHelper.shouldShowAd(MainActivity.this);
                sendEventDelayed(canShow, "onAdLoaded");
            }
        });
        // The ad is requested only when canShowAd allows it for this screen.
        if (AdHelper.canShowAd(this, adView)) {
            adView.loadAd(adRequest);
        }
        getSupportActionBar().setTitle(AppStrings.appName);
        analytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("Method", "onCreate");
        analytics.logEvent("MainActivity", bundle);
        // The database must be in place before the DAOs are built and before getLanguageSetting
        // reads sysDataDao below.
        DatabaseHelper.initDatabaseFromAssets(this.getPackageName(), getBaseContext());
        DatabaseHelper.vacuumDatabase(this);
        this.sysDataDao = new SysDataDao(this);
        this.sysLovDao = new SysLovDao(this);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        titleView = ((TextView) findViewById(R.id.textViewTitle));
        upDownButton = ((Button) findViewById(R.id.btnUpDown));
        dailyLimitButton = ((Button) findViewById(R.id.btnDailyLimit));
        buySellButton = ((Button) findViewById(R.id.btnBuySell));
        dividendButton= ((Button) findViewById(R.id.btnDividend));
        exRightsButton = ((Button) findViewById(R.id.btnExRights));
        stockCloseButton = ((Button) findViewById(R.id.btnStockClose));
        aboutButton = ((Button) findViewById(R.id.btnAbout));
        // Language and rounding mode go into static AdHelper fields that other screens read.
        // saveLanguage then writes the language back through sysDataDao.
        AdHelper.lang = AdHelper.getLanguageSetting(this.sysDataDao);
        AdHelper.roundingMode = PriceUtil.getSettingValue(this.sysDataDao, PriceUtil.roundMethodKey, PriceUtil.roundHalfUpMode);
        AdHelper.saveLanguage(this.sysDataDao);
        refreshTitles();

        upDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUpDownScreen();
            }
        });
        dailyLimitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDailyLimitScreen();
            }
        });
        buySellButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openBuySellScreen();
            }
        });
        dividendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDividendScreen();
            }
        });
        exRightsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openExRightsScreen();
            }
        });
        stockCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openStockCloseScreen();
            }
        });
        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAboutScreen();
            }
        });
        // Sizes the buttons after all seven are looked up, because adjustButtonSizes uses every
        // one of them.
        adjustButtonSizes();
        try {

            // The credentials are AES-decrypted from AppConfig values. The sign-in result is only
            // logged, and follow-up work is left to authListener.
            String email = AesUtil.decryptBase64(AppConfig.encryptedEmail);
            String password = AesUtil.decryptBase64(AppConfig.encryptedPassword);
            this.auth = FirebaseAuth.getInstance();

            this.auth.signInWithEmailAndPassword(email, password)
                    .addOnCompleteListener(MainActivity.this, new OnCompleteListener<AuthResult>()
                    {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                Log.d("MainActivity", "signInWithEmail:success");
                            } else {
                                Log.d("MainActivity", "signInWithEmail:failure", task.getException());
                            }
                        }
                    });
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        try
        {
            // Only built here; onStart registers it, so a failure in this block leaves onStart
            // without a listener to add.
            this.authListener = new FirebaseAuth.AuthStateListener()
            {
                @Override
                public void onAuthStateChanged(FirebaseAuth firebaseAuth)
                {
                    com.google.firebase.auth.FirebaseUser user = firebaseAuth.getCurrentUser();
                    if (user != null) {
                        Log.d("onAuthStateChanged", AppStrings.loginLabel+user.getUid());
                        // Firebase fires an AuthStateListener when it is registered, and onStart
                        // registers again each time, so the null check keeps repeated callbacks
                        // from starting more sync timers.
                        if(syncTimer==null)
                        scheduleFirebaseSync();
                    } else {
                        Log.d("onAuthStateChanged", AppStrings.logoutLabel);
                    }
                }
            };
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // The local version check always runs; the store fetch runs only when a network is
        // present, otherwise isNetworkAvailable shows its toast.
        runVersionCheck();
        if (isNetworkAvailable()) {
            fetchNewVersion();
        }
        applyHolidayColors();
    }
    /**
     * Each button gets half the screen width in pixels by a fixed 180 px height, so a 1080 px wide
     * screen gives 540 by 180.
     */
    public void adjustButtonSizes() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = 180;
        final AdView adView = (AdView) findViewById(R.id.adView);
        AdHelper.canShowAd(this, adView);
        upDownButton.setLayoutParams(new LinearLayout.LayoutParams(width / 2, height));
        dailyLimitButton.setLayoutParams(new LinearLayout.LayoutParams(width / 2, height));
        buySellButton.setLayoutParams(new LinearLayout.LayoutParams(width / 2, height));
        dividendButton.setLayoutParams(new LinearLayout.LayoutParams(width/2,height));
        exRightsButton.setLayoutParams(new LinearLayout.LayoutParams(width/2,height));
        stockCloseButton.setLayoutParams(new LinearLayout.LayoutParams(width / 2, height));
        aboutButton.setLayoutParams(new LinearLayout.LayoutParams(width / 2, height));
    }

    /**
     * Formats today's device-local date as "MM-dd" and turns button text red when it matches
     * either fixed date; 25 December gives "12-25". Runs only from onCreate and never sets the
     * colour back.
     */
    public void applyHolidayColors(){
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd");
        String currentDate = dateFormat.format(new Date());
        String[] dateList = {"01-01", "12-25"};
        boolean isHoliday = false;
        for(int i=0; i<dateList.length;i++){
            if(currentDate.equalsIgnoreCase(dateList[i])){
                isHoliday=true;
            }
        }
        if(isHoliday){
            upDownButton.setTextColor(Color.RED);
            dailyLimitButton.setTextColor(Color.RED);
            buySellButton.setTextColor(Color.RED);
            dividendButton.setTextColor(Color.RED);
            exRightsButton.setTextColor(Color.RED);
            stockCloseButton.setTextColor(Color.RED);
            aboutButton.setTextColor(Color.RED);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is the single entry here and is matched in onOptionsItemSelected to open the
        // system screen.
        menu.add(Menu.NONE, 1, 1, AppStrings.settings);
        menu.getItem(0).setIcon(R.drawable.system);
        menu.getItem(0).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The value listener exists only if startDataListener has run. Cancelling the timers stops
     * delayed tasks from posting to a destroyed screen.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (this.valueListener != null) {
            this.dbReference.removeEventListener(this.valueListener);
        }
        exitTimer.cancel();
        eventTimer.cancel();
        if (syncTimer != null) {
            syncTimer.cancel();
        }
    }

    // Back must be pressed twice to exit; the home key is swallowed
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first press sets the static flag, shows a toast and schedules a reset 2000 ms later.
        // A second press before the reset finishes the screen and ends the process.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!backPressed) {
                backPressed = true;
                Toast.makeText(this, AppStrings.exitAgainMsg, Toast.LENGTH_SHORT).show();
                // A TimerTask can be scheduled only once, so each first press schedules a new one
                // that runs exitResetTask.
                exitTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        exitResetTask.run();
                    }
                }, 2000);
            }
            else {
                MainActivity.this.finish();
                // System.exit ends the whole process, not just this activity.
                System.exit(0);
            }
             return true;
        }

        if (keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Id 1 is the settings item added in onCreateOptionsMenu.
        switch (item.getItemId()) {
            case 1:
                this.openSystemScreen();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes the Realtime Database connection offline while the screen is hidden; onResume brings
     * it back online.
     */
    @Override
    public void onPause(){
        super.onPause();
        if (com.google.firebase.database.FirebaseDatabase.getInstance() != null) {
            com.google.firebase.database.FirebaseDatabase.getInstance().goOffline();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The resume event is skipped while AdHelper.firstLaunch is set.
        if(!AdHelper.firstLaunch ){
            boolean canShow =  AdHelper.shouldShowAd(MainActivity.this);
            sendEventDelayed(canShow, "Resume");
        }
        if (com.google.firebase.database.FirebaseDatabase.getInstance() != null) {
            com.google.firebase.database.FirebaseDatabase.getInstance().goOnline();
        }
        // Reapplies AppStrings values on return, so text changed elsewhere in the process shows up
        // here.
        refreshTitles();
    }

    protected void onStart() {
        super.onStart();
        // Relies on auth and authListener having been set in onCreate.
        this.auth.addAuthStateListener(this.authListener);
    }

    protected void onStop() {
        super.onStop();
        this.auth.removeAuthStateListener(this.authListener);
    }

    public void refreshTitles(){
        try
        {
             getSupportActionBar().setTitle(AppStrings.appName);
            this.titleView.setText(AppStrings.mainPageTitle);
            this.aboutButton.setText(AppStrings.usageTitle);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One-shot task run 1000 ms later on the new timer's thread, where syncData does network and
     * database work away from the main thread.
     */
    public void scheduleFirebaseSync()
    {
        TimerTask syncTask = new TimerTask() {
            @Override
            public void run()
            {
                Log.d("syncFirebase", "run");
                syncData(true);
            }
        };
        syncTimer = new Timer();
        syncTimer.schedule(syncTask, 1000);
    }

    public void syncData(boolean fromMain) {
        // Does nothing when offline or when fromMain is false; scheduleFirebaseSync always passes
        // true.
        if (isNetworkAvailable() && fromMain) {
            startDataListener();
            syncStocks(getApplicationContext());
        }
    }

    /**
     * Reports the event at once with canShow, then again after AppConfig.adDelay ms on the
     * main thread with true. With adview_delay "3000", the second call comes 3 s later.
     */
    public void sendEventDelayed(boolean canShow, final String eventName) {
        AdHelper.onAdEvent(MainActivity.this,canShow, eventName);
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
        // A cancelled Timer accepts no new tasks, so it is replaced. Cancelling also drops any
        // delayed event still pending, leaving only the latest one to fire.
        if (eventTimer != null) {
            eventTimer.cancel();
            eventTimer.purge();
            eventTimer = new Timer();
        }
        eventTimer.schedule(adEventTask, AppConfig.adDelay);
    }

    // Mirrors the remote sys_data settings into the local store
    public void startDataListener() {
        // Reads the node at AppConfig.appName followed by "/sys_data".
        this.dbReference = com.google.firebase.database.FirebaseDatabase.getInstance().getReference(AppConfig.appName + "/sys_data");
        // addValueEventListener returns the listener, which is kept so onDestroy can remove it.
        // onDataChange fires once with the current data and again on each change.
        this.valueListener = this.dbReference.addValueEventListener(new ValueEventListener() {
            public void onCancelled(DatabaseError databaseError) {

            }

            public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                try {
                    // Cleared before the children are read, so loadAdUnits in the finally block
                    // rebuilds it from the saved rows.
                    AdHelper.allowedScreens.clear();
                    syncedKeys.clear();
                    for (com.google.firebase.database.DataSnapshot snap : snapshot.getChildren()) {
                        // Children that parseSetting cannot turn into a Setting are skipped.
                        Setting remoteSetting = AdHelper.parseSetting(snap);
                        if(remoteSetting ==  null){
                            continue;
                        }
                        if(!syncedKeys.containsKey(remoteSetting.key)) {
                            syncedKeys.put(remoteSetting.key,"");
                        }
                        Setting localSetting = sysDataDao.findById(remoteSetting.key);
                        boolean isNew = false;
                        boolean isUpdate = false;
                        if (localSetting != null) {
                            // A stored row is rewritten only when its extra differs from the
                            // remote extra, so a remote value change that keeps the same extra is
                            // not copied.
                            isUpdate = localSetting.getExtra().compareTo(remoteSetting.extra) != 0;
                        } else {
                            localSetting = new Setting();
                            isNew = true;
                        }
                        if (isNew || isUpdate) {
                            localSetting.setKey(remoteSetting.key);
                            localSetting.setValue(remoteSetting.value);
                            localSetting.setExtra(remoteSetting.extra);
                            MainActivity.this.sysDataDao.save(localSetting);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    // Runs even when a row throws, so the ad list and the delay are reloaded from
                    // whatever was saved.
                    loadAdUnits();
                    loadAdViewDelay();
                }
            }
        });
    }
}
