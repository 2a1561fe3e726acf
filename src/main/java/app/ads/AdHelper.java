/*
 * Shared static helpers for the app's banner ad, plus general utilities. Ad gating runs through
 * shared static state. loadAdShowList and loadAdDelay fill allowedScreens and AppConfig.adDelay
 * from stored settings, and shouldShowAd compares the time elapsed since lastAdTime with that
 * delay. The onAdEvent methods bump the load and close counters, ask canShowAd whether the
 * counters and the current screen still allow an ad, and hide and destroy the view when they do
 * not. Most other methods are small conversions (hashing, rounding, parsing, string slicing, HTML
 * stripping, version and language lookups) that catch exceptions and return an empty string, zero,
 * false or null instead of throwing. Each AppCompatActivity method has a FragmentActivity twin
 * with the same body.
 */
package app.ads;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdView;
import com.google.firebase.database.DataSnapshot;
import com.renrarex.mystock.R;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

// 類別標題：共用函數
public class AdHelper {

    //region 共用全域參數
    public static String lang = "ZHT";
    /**
     * Cleared by the first call to shouldShowAd or shouldShowAdFragment, so lastAdTime is
     * backdated only once per process, whichever variant runs first.
     */
    public static boolean firstLaunch = true;
    public static boolean adReady;
    /**
     * Start of the current ad delay window. It is set when the class loads, backdated once by
     * shouldShowAd, and reset to now whenever an ad event reports the view as not visible.
     */
    public static Calendar lastAdTime = Calendar.getInstance();
    /**
     * Compared with AppConfig.maxShownCount in canShowAd, as loadCount and closeCount are compared
     * with their own caps.
     */
    public static int shownCount = 0;
    public static int loadCount = 0;                                                               // 廣告單元載入成功
    public static int closeCount = 0;                                                              // 廣告單元已被關閉
    /**
     * Keys are activity local class names taken from the ad_show setting; the values are unused
     * empty strings. An empty table lets every screen show ads.
     */
    public static Hashtable allowedScreens = new Hashtable();
    public static String statusText = "";
    /**
     * Read by roundValue: "ROUND_UP" selects the up mode, and any other value falls back to
     * half-up rounding.
     */
    public static String roundingMode = "ROUND_HALF_UP";                                           // 浮點數捨入設定
    //endregion

    static {
        new Intent();
    }

    /**
     * md5 雜湊字串
     *
     * @param s 要雜湊的字串
     * @return 雜湊後字串
     */
    public static String md5(String s) {
        try {

            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the hash is of those bytes.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            // Each byte is masked to 0..255 and left-padded, so byte 0x0A gives "a" and then "0a".
            // MD5's 16 bytes therefore always become 32 lowercase hex characters.
            for (int i = 0; i < messageDigest.length; i++) {
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (Exception ex) {
        }
        // Reached only when hashing throws, for example when s is null.
        return "";
    }

    /**
     * 隱藏並釋放廣告單元
     *
     * @param adview 廣告單元
     */
    public static void hideAdView(AdView adview) {
        try {
            ViewGroup.LayoutParams lp = adview.getLayoutParams();
            // The slot is collapsed before the view is destroyed. A null adview or null layout
            // params throws here, and the remaining steps are skipped silently.
            lp.height = 0;
            adview.setLayoutParams(lp);
            adview.setEnabled(false);
            adview.setVisibility(View.GONE);
            adview.removeAllViews();
            adview.destroy();
        } catch (Exception ex) {

        }
    }

    /**
     * 廣告事件處理
     *
     * @param activity 外部類別
     * @param visible  是否顯示廣告單元
     * @param eventId  廣告事件ID
     */
    public static void onAdEvent(AppCompatActivity activity, boolean visible, String eventId) {
        try {
            AdView adview = activity.findViewById(R.id.adView);
            // Event names other than "onAdLoaded" and "onAdClosed" change no counter, but they
            // still run the gating, timer and visibility steps below.
            switch (eventId) {

                case "onAdLoaded":
                    loadCount++;
                    break;

                case "onAdClosed":
                    closeCount++;
                    break;
            }

            // Counters are checked after the increment. With maxLoadCount 3, the third load event
            // makes loadCount 3 and hides the view.
            if (!canShowAd(activity, adview)) {
                AdHelper.hideAdView(adview);
            }
            // Hiding the ad restarts the delay window that shouldShowAd measures from.
            if (!visible) {
                AdHelper.lastAdTime = Calendar.getInstance();
            }
            Log.d("mydebug", eventId + " - " + String.valueOf(AdHelper.loadCount));

            // Visibility is applied last. INVISIBLE keeps the space reserved, unlike the GONE used
            // by hideAdView.
            adview.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        } catch (Exception ex) {

        }
    }

    /**
     * 廣告事件處理
     *
     * @param activity 外部類別
     * @param visible  是否顯示廣告單元
     * @param eventId  廣告事件ID
     */
    public static void onAdEventFragment(FragmentActivity activity, boolean visible, String eventId) {
        try {
            AdView adview = activity.findViewById(R.id.adView);
            // Same steps as onAdEvent, for FragmentActivity hosts; the counters and lastAdTime are
            // shared with it.
            switch (eventId) {

                case "onAdLoaded":
                    loadCount++;
                    break;

                case "onAdClosed":
                    closeCount++;
                    break;
            }

            if (!canShowAdFragment(activity, adview)) {
                AdHelper.hideAdView(adview);
            }
            if (!visible) {
                AdHelper.lastAdTime = Calendar.getInstance();
            }
            Log.d("mydebug", eventId + " - " + String.valueOf(AdHelper.loadCount));

            adview.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        } catch (Exception ex) {

        }
    }

    /**
     * 儲存語系設定
     *
     * @param sysDataDao 操作物件
     */
    public static boolean saveLanguage(SysDataDao sysDataDao) {
        try {
            // Reuses the stored LANG_ID setting or creates one, writes the current lang with a
            // timestamp, and saves it. Only then does it switch AppStrings, so a failing step
            // leaves the runtime language unchanged and returns false.
            Setting setting = sysDataDao.findById("LANG_ID");
            if (null == setting) {
                setting = new Setting();
                setting.setKey("LANG_ID");
            }

            setting.setValue(AdHelper.lang);
            setting.setExtra(AdHelper.formatDate("-"));
            sysDataDao.save(setting);

            AppStrings.setLanguage(lang);
            return true;
        } catch (Exception ex) {

        }
        return false;
    }

    /**
     * 若鍵不存在則加入 Hashtable 物件
     *
     * @param ht  Hashtable 物件
     * @param key 鍵
     * @param val 值
     */
    public static void putIfAbsent(Hashtable ht, String key, String val) {
        try {

            // An existing key keeps its first value. Hashtable rejects a null key or value with
            // NullPointerException, which is rethrown to the caller.
            if (ht.containsKey(key)) {
                return;
            }
            ht.put(key, val);


        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * 取得資料庫字串內容
     *
     * @param dataSnapshot 欄位
     * @param propertyId   欄位名稱
     * @return 欄位字串
     */
    public static String getDbString(DataSnapshot dataSnapshot, String propertyId) {
        String text = "";
        try {
            // Missing children and null values both yield "". Other values go through toString, so
            // a stored number 12 comes back as "12".
            if (!isDbValueEmpty(dataSnapshot.child(propertyId))) {
                text = dataSnapshot.child(propertyId).getValue().toString();
            }
        } catch (Exception ex) {
        }
        return text;
    }

    /**
     * 解析資料庫內容
     *
     * @param data 資料庫節點
     * @return 設定類別
     */
    public static Setting parseSetting(DataSnapshot data) {
        try {
            Setting setting = new Setting();
            setting.key = getDbString(data, "sys_id");
            setting.value = getDbString(data, "sys_value");
            setting.extra = getDbString(data, "update_time");
            // A node is valid only with a non-empty sys_id and update_time; sys_value may be
            // empty. Invalid or failing nodes give null, which callers must check for.
            if (!setting.key.equalsIgnoreCase("") &&
                    !setting.extra.equalsIgnoreCase("")) {
                return setting;
            }
            return null;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * 根據設定捨入小數
     *
     * @param num 要捨入的參數
     * @param decimals 捨入小數位數
     */
    public static double roundValue(double num, int decimals) {
        try {
            // new BigDecimal(double) throws for NaN or infinity; the catch then makes the method
            // return 0.
            switch (roundingMode) {

                // Rounds away from zero, so a negative value grows in size: -1.201 at 2 places
                // becomes -1.21.
                case "ROUND_UP":
                    // new BigDecimal(double) keeps the exact binary value. So 2.675 (stored
                    // slightly below) rounds HALF_UP to 2.67 at 2 places. ROUND_UP first drops the
                    // noise past 10 places, so 50 * 1.1 (55.000000000000007) stays 55; 1.201 becomes 1.21.
                    return new BigDecimal(num).setScale(10, BigDecimal.ROUND_HALF_UP).setScale(decimals, BigDecimal.ROUND_UP).doubleValue();

                case "ROUND_HALF_UP":
                default:
                    // Ties round away from zero: 2.5 at 0 places gives 3.0, and -2.5 gives -3.0.
                    // Any unrecognized roundingMode also lands here.
                    return new BigDecimal(num).setScale(decimals, BigDecimal.ROUND_HALF_UP).doubleValue();
            }
        } catch (Exception ev) {

        }
        return 0;
    }

    /**
     * 將程式使用語系轉為 prefix code
     *
     * @param lang 程式語系
     * @return prefix code
     */
    public static String toLocaleCode(String lang) {
        try {
            // A null lang makes the string switch throw, which returns "". Any unrecognized code
            // falls back to "zt".
            switch (lang) {

                case "ENG":
                    return "en";

                case "JP":
                    return "ja";

                case "ZHC":
                    return "zc";

                case "ZHT":
                default:
                    return "zt";

            }
        } catch (Exception ex) {

        }
        return "";
    }

    /**
     * 取得兩個字串之間的內容
     *
     * @param content 原文
     * @param start   開始字串
     * @param end     結尾字串
     * @return 所要內容
     */
    public static String substringBetween(String content, String start, String end) {
        String result = "";
        try {
            // The match begins at the start marker itself, so the marker is kept in the result,
            // and end is searched from that point. For example, ("x<b>hi</b>", "<b>", "</b>")
            // gives "<b>hi". The result is "" when either marker is missing or content is null.
            int startAt = content.indexOf(start);
            if (startAt >= 0) {
                String temp = content.substring(startAt);
                if (temp.indexOf(end) >= 0) {
                    result = temp.substring(0, temp.indexOf(end)).trim();
                }
            }
        } catch (Exception ex) {

        }
        return result;
    }

    /**
     * 讀取可執行顯示廣告類別清單
     *
     * @param sysDataDao 操作物件
     */
    public static void loadAdShowList(SysDataDao sysDataDao) {
        try {
            // The table is cleared only when the ad_show setting exists, so a missing setting
            // keeps the previous list. Entries are split on commas, trimmed, blanks skipped and
            // duplicates stored once, so "MainActivity, ,MainActivity" yields one key.
            Setting adShow = sysDataDao.findById("ad_show");
            if (null != adShow) {
                allowedScreens.clear();
                String names[] = adShow.value.split(",");
                for (int i = 0; i < names.length; i++) {
                    String classname = names[i].trim();
                    if (classname.equals(""))
                        continue;
                    putIfAbsent(allowedScreens, classname, "");
                }
            }
        } catch (Exception ev) {
        }
    }

    /**
     * 載入廣告顯示時間限制（單位千分之一秒）
     *
     * @param sysDataDao 操作物件
     */
    public static void loadAdDelay(SysDataDao sysDataDao) {
        try {
            // A non-numeric value throws in Integer.valueOf and is ignored, leaving
            // AppConfig.adDelay as it was.
            Setting adDelay = sysDataDao.findById("adview_delay");
            if (null != adDelay) {
                AppConfig.adDelay = Integer.valueOf(adDelay.value);
                Log.d("mydebug", String.valueOf(AppConfig.adDelay));
            }
        } catch (Exception ev) {
        }
    }

    /**
     * 是否要顯示廣告單元
     *
     * @param activity 目前活動
     * @return 是否要顯示
     */
    public static boolean shouldShowAd(AppCompatActivity activity) {
        try {
            AdView adview = activity.findViewById(R.id.adView);


            // The first call backdates lastAdTime by whole seconds of the delay, since integer
            // division drops the remainder. An adDelay of 30000 moves it back 30 s, so the first
            // check passes. An adDelay of 1500 moves it back only 1 s, so the first check stays
            // false for about another half second.
            if (AdHelper.firstLaunch) {
                AdHelper.firstLaunch = false;
                AdHelper.lastAdTime.add(Calendar.SECOND, -(AppConfig.adDelay / 1000));
            }

            Calendar c = Calendar.getInstance();
            // Elapsed milliseconds since lastAdTime are compared with AppConfig.adDelay, read
            // as milliseconds. Exactly equal counts as ready.
            return ((c.getTimeInMillis() - AdHelper.lastAdTime.getTimeInMillis()) >= AppConfig.adDelay);

        } catch (Exception ex) {

        }

        // Any exception counts as not ready.
        return false;
    }

    /**
     * 是否要顯示廣告單元
     *
     * @param activity 目前活動
     * @return 是否要顯示
     */
    public static boolean shouldShowAdFragment(FragmentActivity activity) {
        try {
            AdView adview = activity.findViewById(R.id.adView);


            // Shares firstLaunch and lastAdTime with shouldShowAd, so whichever runs first does
            // the one-time backdating.
            if (AdHelper.firstLaunch) {
                AdHelper.firstLaunch = false;
                AdHelper.lastAdTime.add(Calendar.SECOND, -(AppConfig.adDelay / 1000));
            }

            Calendar c = Calendar.getInstance();
            return ((c.getTimeInMillis() - AdHelper.lastAdTime.getTimeInMillis()) >= AppConfig.adDelay);

        } catch (Exception ex) {

        }

        return false;
    }

    /**
     * 取得手機裝置 android_id
     *
     * @param context 目前類別上下文
     * @return android_id 或字串
     */
    public static String getAndroidId(Context context) {
        String android_id = "";
        try {

            // Any exception, such as a null context, leaves the returned value as "".
            android_id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            return android_id;

        } catch (Exception e) {

        }
        return android_id;
    }

    /**
     * 翻譯
     *
     * @param url 要翻譯的網址
     * @return 翻譯結果
     */
    public static String translateText(String url) {
        String val = "";
        try {
            // url must already carry a query string, because "&hl=" is appended directly.
            val = HttpFetcher.httpGet(url + "&hl=" + AdHelper.toLocaleCode(AdHelper.lang), "utf-8");
            // The text is taken from the first div carrying that jsname attribute. The result
            // still begins with the opening div tag, which stripHtml removes next. Any fetch or
            // parse failure gives "".
            val = AdHelper.substringBetween(val, "<div jsname=\"sngebd\">", "</div>");
            val = AdHelper.stripHtml(val).trim();

        } catch (Exception ev) {
            val = "";
        }
        return val;
    }

    /**
     * 取得版本標籤文字
     *
     * @param activity 目前活動
     * @return 版本文字
     */
    public static String getAppVersionName(AppCompatActivity activity) {
        try {
            PackageManager pm = activity.getPackageManager();
            // Only NameNotFoundException is caught; flags 0 asks for no extra package details.
            PackageInfo pi = pm.getPackageInfo(activity.getPackageName(), 0);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * 取得版本標籤文字
     *
     * @param activity 目前活動
     * @return 版本文字
     */
    public static String getAppVersionNameFragment(FragmentActivity activity) {
        try {
            PackageManager pm = activity.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(activity.getPackageName(), 0);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * 從網頁取得最新版本號
     *
     * @param url 網頁位址
     * @return 版本文字
     */
    public static String fetchLatestVersion(String url) {
        String version = "";
        try {

            String buf = HttpFetcher.httpGet(url, "utf-8");
            // Only the body section is searched, and the loop overwrites version on every match,
            // so the last x.y.z wins. For example, "<td>1.0.2</td><td>1.0.3</td>" gives "1.0.3".
            // Each part must be a single digit, so text such as 1.10.0 is not matched.
            buf = AdHelper.substringBetween(buf, "<body", "</body>");
            java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(">(\\d\\.\\d\\.\\d)<", 10);
            java.util.regex.Matcher matcher = pattern.matcher(buf);
            while (matcher.find()) {
                version = matcher.group(1).trim();
            }
            if (version.length() > 10) {
                version = "";
            }
        } catch (Exception ev) {
            version = "";
        }

        return version;
    }

    /**
     * Format 暗碼字元
     *
     * @param context 目前類別上下文
     * @return 暗碼字串
     */
    public static String getDeviceIdHash(Context context) {
        try {
            // Upper-cases the 32-character MD5 hex of the Android ID; isTestDevice compares
            // against this value.
            return AdHelper.md5(getAndroidId(context)).toUpperCase();
        } catch (Exception ex) {

        }
        return "";
    }

    /**
     * cast string to double
     *
     * @param obj string obj
     * @return double 數值
     */
    public static double parseDouble(String obj) {
        try {
            // Null or non-numeric text yields 0.
            return Double.valueOf(obj);
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * cast string to int
     *
     * @param obj string obj
     * @return 數字
     */
    public static Integer parseInteger(String obj) {
        try {
            // Decimal or out-of-range text such as "3.5" or "3000000000" throws and yields 0, as
            // does null.
            return Integer.valueOf(obj);
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * 將目前時間加上指定的字串來格式化
     *
     * @param joinText 要中間插入的文字
     * @return 目前時間
     */
    public static String formatDate(String joinText) {
        // joinText separates year, month and day, so "-" gives yyyy-MM-dd HH:mm:ss in 24-hour time
        // and the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy" + joinText + "MM" + joinText + "dd HH:mm:ss");
        return sdf.format(new Date());
    }

    /**
     * 取得系統語系設定
     *
     * @param sysDataDao 操作物件
     * @return 設定值
     */
    public static String getLanguageSetting(SysDataDao sysDataDao) {
        try {
            Setting langId = sysDataDao.findById("LANG_ID");
            // A missing or empty stored value falls back to the in-memory lang. The result is ""
            // only when the lookup throws.
            String val = (null == langId) ? "" : langId.getValue();
            if (val.equals("")) {
                val = AdHelper.lang;
            }
            return val;
        } catch (Exception ex) {

        }
        return "";
    }

    /**
     * 去除任何 HTML TAG
     *
     * @param content 內容字串
     * @return 處理後內容
     */
    public static String stripHtml(String content) {
        // Html.fromHtml also decodes entities, so "&amp;" becomes "&". Block tags can leave
        // newlines, which callers such as translateText trim.
        return Html.fromHtml(content).toString();
    }

    /**
     * 是否可以顯示廣告單元
     *
     * @param activity 外部類別
     * @param adview   廣告單元
     */
    public static boolean canShowAd(AppCompatActivity activity, AdView adview) {
        try {
            // All three counters must be below their AppConfig caps, and the screen must be listed
            // unless the list is empty. With allowedScreens holding only "MainActivity", any other
            // activity gets false regardless of the counters. getLocalClassName gives the name
            // relative to the package, so ad_show entries must use that form.
            boolean allowed = true;
            allowed = allowed && (AdHelper.shownCount < AppConfig.maxShownCount);
            allowed = allowed && (AdHelper.loadCount < AppConfig.maxLoadCount);
            allowed = allowed && (AdHelper.closeCount < AppConfig.maxCloseCount);

            String className = activity.getLocalClassName().toString();
            if ((allowedScreens.size() == 0) || allowedScreens.containsKey(className)) {
                return allowed;
            }
            return false;
        } catch (Exception ev) {

        }
        // An exception returns true.
        return true;
    }

    /**
     * 是否可以顯示廣告單元
     *
     * @param activity 外部類別
     * @param adview   廣告單元
     */
    public static boolean canShowAdFragment(FragmentActivity activity, AdView adview) {
        try {
            // Same rules as canShowAd, for FragmentActivity hosts.
            boolean allowed = true;
            allowed = allowed && (AdHelper.shownCount < AppConfig.maxShownCount);
            allowed = allowed && (AdHelper.loadCount < AppConfig.maxLoadCount);
            allowed = allowed && (AdHelper.closeCount < AppConfig.maxCloseCount);
            String className = activity.getLocalClassName().toString();
            if ((allowedScreens.size() == 0) || allowedScreens.containsKey(className)) {
                return allowed;
            }
            return false;
        } catch (Exception ev) {

        }
        return true;
    }

    /**
     * 資料庫是否為空值
     *
     * @param dataSnapshot 內容字串
     * @return 是空值嗎
     */
    public static boolean isDbValueEmpty(DataSnapshot dataSnapshot) {
        // A Firebase DataSnapshot returns null for a missing node, so absent children count as
        // empty.
        return (dataSnapshot.getValue() == null);
    }

    /**
     * 是否有連線
     *
     * @param connManager 連線物件
     * @return 是否有網路
     */
    public static boolean isNetworkAvailable(ConnectivityManager connManager) {
        boolean bIsConnected = false;
        try {

            // Returns false when the manager is null, there is no active network, or it is not
            // connected. Otherwise the result is isAvailable, and the connection details are
            // logged.
            if (connManager != null) {
                NetworkInfo info = connManager.getActiveNetworkInfo();

                if ((info != null) && info.isConnected()) {
                    bIsConnected = info.isAvailable();
                    Log.d("Global", "[目前連線方式]" + info.getTypeName());
                    Log.d("Global", "[目前連線狀態]" + info.getState());
                    Log.d("Global", "[目前網路是否可使用]" + info.isAvailable());
                    Log.d("Global", "[網路是否已連接]" + info.isConnected());
                    Log.d("Global", "[網路是否已連接 或 連線中]" + info.isConnectedOrConnecting());
                    Log.d("Global", "[網路目前是否有問題 ]" + info.isFailover());
                    Log.d("Global", "[網路目前是否在漫遊中]" + info.isRoaming());
                }
            }


        } catch (Exception ev) {

        }
        return bIsConnected;
    }

    /**
     * 是否為測試裝置
     *
     * @param context 目前類別上下文
     * @return 是否為測試裝置
     */
    public static boolean isTestDevice(Context context) {
        try {
            // The comparison ignores case, so the configured hash may be stored in either case.
            return (getDeviceIdHash(context).equalsIgnoreCase(AppConfig.testDeviceHash));
        } catch (Exception ex) {

        }
        return false;
    }

}
