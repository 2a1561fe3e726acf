/*
 * Hosts the app's drawer screen and keeps its local settings in step with remote data. onCreate
 * prepares the local database, loads settings into AdHelper's static fields, builds the header and
 * drawer, signs in to Firebase and starts the version checks. Once a user is signed in, the auth
 * listener schedules a one-shot sync. That sync mirrors the remote sys_data node into the local
 * settings table and reconciles the local rule list. Background threads and Timers hand results
 * back through Handlers, which show an update dialog or fire an ad event. Lifecycle methods pair
 * up: onStart/onStop add and remove the auth listener, onPause/onResume toggle database
 * connectivity, and onDestroy cancels timers and the value listener.
 */
package com.renrarex.mystock;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import app.ads.AdHelper;
import app.ads.AesUtil;
import app.ads.AppConfig;
import app.ads.AppStrings;
import app.ads.DatabaseHelper;
import app.ads.LovLoader;
import app.ads.NavigationHelper;
import app.ads.PriceUtil;
import app.ads.ResultChecker;
import app.ads.Setting;
import app.ads.SysDataDao;
import app.ads.SysLovDao;
import app.ads.UpdownRule;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements each fragment's listener interface so fragments can call back into the activity; the
 * one callback defined here, onFragmentInteraction(Uri), refreshes the drawer header.
 */
public class FragmentMainActivity extends AppCompatActivity implements
        AboutFragment.OnFragmentInteractionListener,
        BuySellFragment.OnFragmentInteractionListener,
        DailyLimitFragment.DailyLimitListener,
        DividendFragment.OnFragmentInteractionListener,
        ExRightsFragment.OnFragmentInteractionListener,
        MainFragment.OnFragmentInteractionListener,
        MarginTradingFragment.FragmentListener,
        PrivacyFragment.OnFragmentInteractionListener,
        ShortSellingFragment.OnFragmentInteractionListener,
        StockCloseFragment.OnFragmentInteractionListener,
        SystemFragment.OnFragmentInteractionListener,
        UpDownFragment.OnFragmentInteractionListener,
        AdFragment.AdFragmentListener {
    /**
     * Created in onCreate, added to auth in onStart and removed in onStop; when a signed-in user
     * appears, it starts the data sync.
     */
    FirebaseAuth.AuthStateListener authStateListener;
    FirebaseAuth auth;
    /**
     * Stays null until the first signed-in auth callback; once scheduleSync sets it, later
     * callbacks skip scheduling, so the sync runs once per activity instance.
     */
    Timer syncTimer;
    /**
     * Holds the keys seen in the latest sys_data snapshot, with empty strings as values; it is
     * cleared at the start of each onDataChange.
     */
    private Hashtable sysDataKeys = new Hashtable();
    private FirebaseAnalytics analytics;
    private Toolbar toolbar;
    private NavigationView navigationView;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private View headerView;
    private TextView titleText;
    private TextView subTitleText;
    /**
     * Set together with sysDataRef in listenSysData; onDestroy removes it so remote changes stop
     * arriving after the activity is gone.
     */
    private ValueEventListener sysDataListener;
    private DatabaseReference sysDataRef;
    private SysDataDao sysDataDao;
    /**
     * Replaced by scheduleEvent before each new event, so only the most recently scheduled delayed
     * event can run.
     */
    Timer eventTimer = new Timer();
    private SysLovDao sysLovDao;
    /**
     * This flag is static, so it is shared by every instance and survives the activity being
     * recreated.
     */
    private static Boolean backPressedOnce = Boolean.FALSE;
    /**
     * Built while the activity is constructed on the main thread, so messages posted from
     * eventTimer's thread are handled on the main thread, where AdHelper.onAdEvent runs with the
     * condition forced to true.
     */
    Handler eventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Bundle bundle = msg.getData();
            String type = bundle.getString("eventType");
            AdHelper.onAdEvent(FragmentMainActivity.this, true, type);
        }
    };
    /**
     * Runs syncAppVersionRecord on the thread started by runVersionSync, keeping the database work
     * off the main thread.
     */
    Runnable versionSyncRunnable = new Runnable() {
        @Override
        public void run() {
            syncAppVersionRecord();
        }
    };
    /**
     * Receives the version string that versionCheckRunnable fetched and shows the update dialog on
     * the main thread, where dialogs must be created.
     */
    Handler versionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Bundle bundle = msg.getData();
            String newVersion = bundle.getString("newVersion");
            // The comparison ignores case, so "1.2.0" against "1.2.0" returns early with no
            // dialog; an empty fetched string also suppresses the dialog.
            Boolean sameVersion = currentVersion.equalsIgnoreCase(newVersion);
            if (sameVersion || newVersion.equals("")) return;

            // Latest Version found
            AlertDialog.Builder builder = new AlertDialog.Builder(FragmentMainActivity.this);
            builder
                    .setMessage(AppStrings.currentVersionLabel + currentVersion + "\n" + AppStrings.latestVersionLabel + newVersion + "\n\n" + AppStrings.updateAvailableMsg)
                    .setPositiveButton(AppStrings.okLabel, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            // Logs the update choice before opening AppConfig.storeUrl in an
                            // external viewer.
                            analytics.logEvent("UPDATE_APP", null);
                            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.storeUrl));
                            startActivity(intent);
                            return;
                        }
                    }).setNegativeButton(AppStrings.cancelLabel, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialogInterface, final int which) {
                            return;
                        }
                    });
            builder.show();
        }
    };
    /**
     * Set by checkNewVersion before the check thread starts, so versionHandler compares the
     * fetched version against the installed one.
     */
    String currentVersion = "";
    /**
     * Does the network fetch on a background thread and passes the result back under the
     * "newVersion" key, because the dialog can only be shown from versionHandler.
     */
    Runnable versionCheckRunnable = new Runnable() {
        @Override
        public void run() {
            String newVersion = AdHelper.fetchLatestVersion(AppConfig.storeUrl);
            Message msg = new Message();
            Bundle b = new Bundle();
            b.putString("newVersion", newVersion);
            msg.setData(b);
            versionHandler.sendMessage(msg);
        }
    };
    /**
     * Runs the delayed resets of backPressedOnce and is cancelled in onDestroy.
     */
    Timer exitTimer = new Timer();
    /**
     * Runs 2000 ms after the first back press and clears backPressedOnce, so a later press asks
     * again instead of exiting.
     */
    TimerTask exitResetTask = new TimerTask() {
        @Override
        public void run() {
            backPressedOnce = Boolean.FALSE;
        }
    };

    /**
     * Takes the same navigation path as choosing the system item in the drawer.
     */
    private void openSystemSettings() {
        NavigationHelper.onNavItemSelected(this, R.id.nav_system);
    }

    /**
     * Returning true marks the tapped item as selected; refreshHeader calls this each time it
     * runs, replacing the previous listener.
     */
    private void setupNavigationListener(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                handleNavItem(menuItem);
                return true;
            }
        });
    }

    private ActionBarDrawerToggle createDrawerToggle() {
        return new ActionBarDrawerToggle(this, this.drawerLayout, this.toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
    }

    public void showAdFragment() {
        NavigationHelper.showDefaultFragment(this);
    }

    /**
     * Stores the installed version name under the APP_VERSION key, with the current date in extra.
     * A missing record is created and saved; a stored "1.0" against an installed "1.1" differs, so
     * the record is overwritten. An equal version is not saved again.
     */
    public void syncAppVersionRecord() {
        try {
            PackageManager packageManager = getPackageManager();
            String versionName = "";
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
                versionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
            }
            boolean isNewRecord;
            boolean isDifferentVersion;
            Setting record = this.sysDataDao.findById("APP_VERSION");
            if (record == null) {
                record = new Setting();
                record.setKey("APP_VERSION");
                isNewRecord = true;
                isDifferentVersion = false;
            } else {
                isNewRecord = false;
                // compareTo is exact and case-sensitive, unlike the case-insensitive check in
                // versionHandler.
                isDifferentVersion = record.getValue().compareTo(versionName) != 0;
            }
            Boolean sameLanguage = AdHelper.getLanguageSetting(this.sysDataDao).equalsIgnoreCase(AdHelper.lang);
            if (isNewRecord || isDifferentVersion || !sameLanguage) {
                record.setValue(versionName);
                record.setExtra(AdHelper.formatDate("-"));
                if (isNewRecord || isDifferentVersion) {
                    this.sysDataDao.save(record);
                }
            }
        } catch (Exception e2) {
            // Any failure, including a null stored value, is only printed, so startup continues.
            e2.printStackTrace();
        }
    }

    /**
     * Makes the local rule table match the table loaded by LovLoader: missing rules are inserted,
     * rules whose remark changed are updated, and rules no longer loaded are deleted. The rule's
     * name and rate together form its identity.
     */
    public void syncStockRecords(Context context) {
        try {
            Hashtable loadedTable = LovLoader.loadLovTable(context);
            for (Object key : loadedTable.keySet()) {
                UpdownRule loadedRule = (UpdownRule) loadedTable.get(key);
                UpdownRule dbRule = this.sysLovDao.findByKey(loadedRule.getName(), loadedRule.getRate());
                if (dbRule != null) {
                    // Only the remark is compared, because name and rate were already used to find
                    // this row.
                    if (dbRule.getRemark().compareTo(loadedRule.getRemark()) != 0) {
                        this.sysLovDao.update(loadedRule);
                    }
                    continue;
                }
                this.sysLovDao.insert(loadedRule);
            }

            // The second pass runs after the inserts. It assumes the loaded table is keyed by name
            // + "_" + rate; a rule named A with rate 10 must appear under "A_10", or its row is
            // deleted.
            for (UpdownRule rule : this.sysLovDao.findAll()) {
                String compositeKey = rule.getName() + "_" + rule.getRate();
                if (!loadedTable.containsKey(compositeKey)) {
                    this.sysLovDao.deleteByKey(rule.getName(), rule.getRate());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The installed version is read before the thread starts, so versionHandler never sees an
     * unset currentVersion.
     */
    public void checkNewVersion() {
        this.currentVersion = AdHelper.getAppVersionName(this);
        new Thread(this.versionCheckRunnable).start();
    }

    public void runVersionSync() {
        new Thread(this.versionSyncRunnable).start();
    }

    /**
     * This can run on scheduleSync's timer thread, so the offline toast is posted to the main
     * thread through runOnUiThread.
     */
    public boolean isNetworkAvailable() {
        boolean isAvailable = AdHelper.isNetworkAvailable(((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)));
        if (!isAvailable) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(FragmentMainActivity.this, AppStrings.networkErrorMsg, Toast.LENGTH_SHORT).show();
                }
            });
            return false;
        }
        return true;
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        refreshHeader();
    }

    /**
     * The network check runs first, so the offline toast shows even when condition is false.
     * Listening and rule syncing happen only when online and condition is true.
     */
    public void syncIfOnline(boolean condition) {
        if (!isNetworkAvailable() || !condition) return;
        listenSysData();
        syncStockRecords(getApplicationContext());
    }

    /**
     * Fires the ad event at once with the given condition, then again after AppConfig.adDelay
     * milliseconds through eventHandler.
     */
    public void scheduleEvent(boolean condition, final String type) {
        AdHelper.onAdEvent(this, condition, type);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                Bundle b = new Bundle();
                b.putString("eventType", type);
                msg.setData(b);
                eventHandler.sendMessage(msg);
            }
        };
        // A cancelled Timer cannot schedule again, so the old one is cancelled, which drops any
        // pending event, and then replaced. Rapid resumes therefore leave a single delayed event.
        if (eventTimer != null) {
            eventTimer.cancel();
            eventTimer.purge();
            eventTimer = new Timer();
        }
        // AppConfig.adDelay is in milliseconds; when it fires, the task posts the type to
        // eventHandler.
        eventTimer.schedule(task, AppConfig.adDelay);
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs only when the page shown did not handle the press.
        if (!ResultChecker.handleBackPressed(this)) {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The drawer toggle must see configuration changes to keep its indicator in step with the
        // new layout.
        this.drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the database comes from assets before the DAOs read it, settings reach
        // AdHelper before refreshHeader and the ad check, and drawerToggle exists before
        // onPostCreate calls syncState.
        super.onCreate(savedInstanceState);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        setContentView(R.layout.activity_fragment_main);

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        this.toolbar.setTitle(AppStrings.appName);

        this.analytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("Method", "onCreate");
        this.analytics.logEvent("FragmentMainActivity", bundle);

        // Sets up the database from the app's assets and compacts it before any DAO is created on
        // it.
        DatabaseHelper.initDatabaseFromAssets(getPackageName(), getBaseContext());
        DatabaseHelper.vacuumDatabase(this);
        this.sysDataDao = new SysDataDao(this);
        this.sysLovDao = new SysLovDao(this);
        // The result is discarded.
        this.sysDataDao.findAll();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        this.navigationView = (NavigationView) findViewById(R.id.nav_view);
        this.headerView = this.navigationView.getHeaderView(0);
        this.titleText = (TextView) this.headerView.findViewById(R.id.textViewTitle);
        this.subTitleText = (TextView) this.headerView.findViewById(R.id.textViewSubTitle);
        this.drawerToggle = createDrawerToggle();
        this.drawerLayout.addDrawerListener(this.drawerToggle);

        // These AdHelper statics are process-wide, so every screen sees the language, rounding
        // mode and ad screen list loaded here.
        AdHelper.lang = AdHelper.getLanguageSetting(this.sysDataDao);
        AdHelper.roundingMode = PriceUtil.getSettingValue(this.sysDataDao, PriceUtil.roundMethodKey, PriceUtil.roundHalfUpMode);
        AdHelper.saveLanguage(this.sysDataDao);
        AdHelper.loadAdShowList(this.sysDataDao);
        refreshHeader();
        // An empty allowed list allows every screen. A list holding only "MainFragment" leaves
        // adReady unchanged here.
        boolean adAllowed = (AdHelper.allowedScreens.size() == 0) || AdHelper.allowedScreens.containsKey("FragmentMainActivity");
        if (adAllowed) {
            AdHelper.adReady = Boolean.TRUE;
        }

        try {
            String encryptedEmail = AppConfig.encryptedEmail;
            String encryptedPassword = AppConfig.encryptedPassword;
            // The sign-in credentials are decrypted at run time from AppConfig. A failed sign-in
            // is only logged, and syncing then waits for an auth state that has a user.
            String email = AesUtil.decryptBase64(encryptedEmail);
            String password = AesUtil.decryptBase64(encryptedPassword);
            this.auth = FirebaseAuth.getInstance();
            this.auth
                    .signInWithEmailAndPassword(email, password)
                    .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                        public void onComplete(final Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                Log.d("FragmentMainActivity", "signInWithEmail:success");
                            } else {
                                Log.d("FragmentMainActivity", "signInWithEmail:failure", task.getException());
                            }
                            return;
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            this.authStateListener = new FirebaseAuth.AuthStateListener() {
                public void onAuthStateChanged(final FirebaseAuth firebaseAuth) {
                    com.google.firebase.auth.FirebaseUser user = firebaseAuth.getCurrentUser();
                    if (user != null) {
                        // User signed in
                        Log.d("onAuthStateChanged", AppStrings.loginLabel + user.getUid());
                        // Guards against a second sync when the listener fires again, for example
                        // on every onStart registration.
                        if (FragmentMainActivity.this.syncTimer == null) {
                            scheduleSync();
                        }
                    } else {
                        // User signed out
                        Log.d("onAuthStateChanged", AppStrings.logoutLabel);
                    }
                    return;
                }
            };
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The version record is synced whether or not the device is online; the store check runs
        // only when it is.
        runVersionSync();
        if (isNetworkAvailable()) {
            checkNewVersion();
        }
        // The content height is fixed before the first fragments are shown in it.
        adjustContentHeight();
        showAdFragment();
        NavigationHelper.onNavItemSelected(this, R.id.nav_main);
    }

    /**
     * Called from onCreate, onResume and onFragmentInteraction; it rereads AppStrings on each call
     * so the toolbar, header and menu titles show current values. Failures are printed and do not
     * stop the caller.
     */
    public void refreshHeader() {
        try {
            getSupportActionBar().setTitle(AppStrings.appName);
            this.titleText.setText(AppStrings.appName);
            String versionName = AdHelper.getAppVersionName(this);
            this.subTitleText.setText(versionName);
            setupNavigationListener(this.navigationView);
            NavigationHelper.setMenuTitles(this.navigationView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is what onOptionsItemSelected matches; as the only item added, it sits at
        // index 0.
        menu.add(Menu.NONE, 1, 1, AppStrings.settings);
        menu.getItem(0).setIcon(R.drawable.system);
        menu.getItem(0).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    /**
     * Sizes the content frame to the screen height minus a fixed 400 pixels. For example, 1920
     * gives 1520.
     */
    public void adjustContentHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenHeight = metrics.heightPixels;
        FrameLayout contentFrame = (FrameLayout) findViewById(R.id.flContent);
        RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) contentFrame.getLayoutParams();
        contentParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        contentParams.height = screenHeight - 400;
        contentFrame.setLayoutParams(contentParams);
    }

    /**
     * Runs syncIfOnline once, 1000 ms later, on the Timer's own thread rather than the main
     * thread.
     */
    public void scheduleSync() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Log.d("syncFirebase", "run");
                syncIfOnline(true);
            }
        };
        this.syncTimer = new Timer();
        this.syncTimer.schedule(task, 1000L);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // sysDataRef and sysDataListener are set together in listenSysData, so checking the
        // listener covers both.
        if (this.sysDataListener != null) {
            this.sysDataRef.removeEventListener(this.sysDataListener);
        }
        // Both timers are cancelled so no delayed event or back-press reset runs after the
        // activity is destroyed.
        eventTimer.cancel();
        exitTimer.cancel();
        if (this.syncTimer != null) {
            this.syncTimer.cancel();
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
        // A double back press exits only from
        // MainFragment. The first press shows a toast, and a second press before the reset
        // finishes and ends the process.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // AdHelper.statusText names the page currently shown; on any other page the key goes
            // to the default handling below.
            if (AdHelper.statusText.equals("MainFragment")) {
                if (FragmentMainActivity.backPressedOnce.equals(false)) {
                    FragmentMainActivity.backPressedOnce = true;
                    Toast.makeText(this, AppStrings.exitAgainMsg, Toast.LENGTH_SHORT).show();
                    // A TimerTask can be scheduled only once, so each first press schedules a new
                    // one that runs exitResetTask.
                    this.exitTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            exitResetTask.run();
                        }
                    }, 2000L);
                } else {
                    this.finish();
                    // finish alone would only close the activity; System.exit also ends the
                    // process.
                    System.exit(0);
                }
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {
            // HOME is consumed here, so the default key handling never receives it.
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The drawer toggle checks first, so the toolbar's drawer icon opens the drawer instead of
        // reaching the switch.
        if (this.drawerToggle.onOptionsItemSelected(menuItem)) {
            return true;
        }
        switch (menuItem.getItemId()) {
            case 1:
                openSystemSettings();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Database connectivity is dropped while paused and restored in onResume.
        if (FirebaseDatabase.getInstance() != null) FirebaseDatabase.getInstance().goOffline();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        this.drawerToggle.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // menu.getItem(0) is the settings item added in onCreateOptionsMenu; it is hidden while a
        // primary navigation fragment is set.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            if (this.getSupportFragmentManager().getPrimaryNavigationFragment() != null) {
                menu.getItem(0).setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // While AdHelper.firstLaunch is set, resuming fires no ad event.
        if (!AdHelper.firstLaunch) {
            boolean condition = AdHelper.shouldShowAd(this);
            scheduleEvent(condition, "Resume");
        }
        if (FirebaseDatabase.getInstance() != null) {
            // Reconnects the database that onPause took offline, so the sys_data listener can
            // receive updates again.
            FirebaseDatabase.getInstance().goOnline();
        }
        this.refreshHeader();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Firebase calls the auth listener once on registration with the current state, so a user
        // already signed in triggers scheduleSync here.
        this.auth.addAuthStateListener(this.authStateListener);
        // A "msg" extra on the launching intent is shown both as a toast and in a dialog whose
        // buttons only dismiss it.
        String message = getIntent().getStringExtra("msg");
        if (message != null) {
            Log.d("FragmentMainActivity", "msg:" + message);
            Toast.makeText(this, AppStrings.messageTitle + ":" + message, Toast.LENGTH_SHORT).show();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message).setPositiveButton(AppStrings.okLabel, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                }
            }).setNegativeButton(AppStrings.cancelLabel, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                }
            });
            builder.show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.auth.removeAuthStateListener(this.authStateListener);
    }

    /**
     * Navigation happens before the item is checked and the drawer closes, so the new page is
     * chosen before the drawer animates shut.
     */
    public void handleNavItem(MenuItem menuItem) {
        int id = menuItem.getItemId();
        NavigationHelper.onNavItemSelected(this, id);

        menuItem.setChecked(true);
        this.drawerLayout.closeDrawers();
    }

    public void listenSysData() {
        // The listener stays attached until onDestroy and receives the whole sys_data node on
        // every change.
        this.sysDataRef = FirebaseDatabase.getInstance().getReference(AppConfig.appName + "/sys_data");
        this.sysDataListener = new ValueEventListener() {
            public void onCancelled(final DatabaseError databaseError) {
            }

            public void onDataChange(final DataSnapshot snapshot) {
                try {
                    // Each snapshot is full, so the key set is rebuilt from scratch. Local records
                    // missing from the snapshot are kept, not deleted.
                    sysDataKeys.clear();
                    for (final DataSnapshot child : snapshot.getChildren()) {
                        Setting fbRecord = AdHelper.parseSetting(child);
                        // Children that parseSetting cannot turn into a record are skipped.
                        if (fbRecord == null) continue;
                        if (!sysDataKeys.containsKey(fbRecord.key)) {
                            sysDataKeys.put(fbRecord.key, "");
                        }

                        boolean isNewRecord;
                        boolean isDifferentValue;
                        Setting dbRecord = sysDataDao.findById(fbRecord.key);
                        if (dbRecord == null) {
                            dbRecord = new Setting();
                            isNewRecord = true;
                            isDifferentValue = false;
                        } else {
                            isNewRecord = false;
                            // Extra acts as the change marker: a local extra "a" against a remote
                            // "b" saves the remote key, value and extra, while a changed value
                            // with the same extra is not stored.
                            isDifferentValue = dbRecord.getExtra().compareTo(fbRecord.extra) != 0;
                        }

                        if (isNewRecord || isDifferentValue) {
                            dbRecord.setKey(fbRecord.key);
                            dbRecord.setValue(fbRecord.value);
                            dbRecord.setExtra(fbRecord.extra);
                            sysDataDao.save(dbRecord);
                        }
                    }
                } catch (final Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // Runs in finally, so the ad screen list is reloaded from the database even
                    // when a record fails.
                    AdHelper.loadAdShowList(sysDataDao);
                    boolean adAllowed = (AdHelper.allowedScreens.size() == 0) || AdHelper.allowedScreens.containsKey("FragmentMainActivity");
                    // The ad fragment is reloaded only when the allowed state actually changes, not
                    // on every snapshot.
                    if (adAllowed != AdHelper.adReady) {
                        AdHelper.adReady = adAllowed;
                        showAdFragment();
                    }
                }
            }
        };
        this.sysDataRef.addValueEventListener(this.sysDataListener);
    }
}
