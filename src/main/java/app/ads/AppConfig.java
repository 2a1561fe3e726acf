package app.ads;

/**
 * Static settings of the app. adDelay is the ad delay in milliseconds; it is loaded from the
 * adview_delay setting at run time, so it stays assignable.
 */
public class AppConfig {
    public static String storeUrl = "https://play.google.com/store/apps/details?id=com.renrarex.mystock";
    public static String stockIndexUrl = "https://www.twse.com.tw/";
    public static int adDelay = 30000;
    public static String appName = "mystock";
    public static String contentTag = "APP_CONTENT";
    public static String dataTag = "sys_data";
    public static int dayCount = 1;
    // The hidden sign-in and download values are not part of this project.
    public static String encryptedEmail = "";
    public static String encryptedPassword = "";
    public static String encryptedPayload = "";
    public static int maxShownCount = 10;
    public static int maxLoadCount = 10;
    public static int maxCloseCount = 10;
    public static String testDeviceHash = "";
}
