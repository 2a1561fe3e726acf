package com.renrarex.mystock;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

import app.ads.AdHelper;
import app.ads.AppConfig;
import app.ads.DatabaseHelper;
import server.FileServer;

/**
 * Test rule: each test starts as a fresh process would. Every address the app fetches points at a
 * FileServer on 127.0.0.1 that serves a temporary folder the test fills (store.html, close.csv);
 * the database stand-in reads firebase.json from the same folder. Robolectric keeps static fields
 * from test to test, so the shared database connection is dropped, and AdHelper's state and the
 * launchers' double-Back flags are set back to their start values.
 */
public class AppSandbox extends ExternalResource {
    public File folder;
    private FileServer server;

    @Override
    protected void before() throws Throwable {
        folder = Files.createTempDirectory("sites").toFile();
        server = new FileServer(folder);
        AppConfig.storeUrl = server.url() + "store.html?id=com.renrarex.mystock";
        AppConfig.encryptedPayload = server.url() + "close.csv";
        System.setProperty(FirebaseDatabase.FILE_PROPERTY, new File(folder, "firebase.json").getPath());
        reset(DatabaseHelper.class, "sharedDatabase", null);
        reset(FragmentMainActivity.class, "backPressedOnce", false);
        reset(MainActivity.class, "backPressed", false);
        AdHelper.lang = "ZHT";
        AdHelper.firstLaunch = true;
        AdHelper.adReady = false;
        AdHelper.lastAdTime = Calendar.getInstance();
        AdHelper.shownCount = 0;
        AdHelper.loadCount = 0;
        AdHelper.closeCount = 0;
        AdHelper.allowedScreens.clear();
        AdHelper.statusText = "";
        AdHelper.roundingMode = "ROUND_HALF_UP";
        AppConfig.adDelay = 30000;
    }

    private static void reset(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Override
    protected void after() {
        // A launcher syncs 1 s after sign-in on a timer thread; left running, that sync would reopen
        // the shared database on this test's files after the next test has dropped it.
        try {
            settle(1100);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        server.stop();
    }

    public void write(String name, String text) throws Exception {
        write(name, text.getBytes(StandardCharsets.UTF_8));
    }

    public void write(String name, byte[] data) throws Exception {
        Files.write(new File(folder, name).toPath(), data);
    }

    /**
     * Lets worker and timer threads run for about the given time, running what they post to the
     * main thread.
     */
    public static void settle(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
