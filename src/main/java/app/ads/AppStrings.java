/*
 * Holds the app's user-visible texts as mutable static strings that screens read directly. Every
 * field starts empty except the login and logout labels, so callers must run setLanguage or
 * initStrings before showing any text. initStrings then fills in the Traditional Chinese values in
 * one pass. The values are global and shared by every reader, and nothing resets them once they
 * are set.
 */
package app.ads;

public class AppStrings {
    /**
     * Stays "" until initStrings runs, as do all fields here whose initializer is "".
     */
    public static String appName = "";
    public static String mainScreen = "";
    public static String settings = "";
    public static String help = "";
    public static String loadingDataMsg = "";
    public static String dataRefreshedMsg = "";
    public static String currentVersionLabel = "";
    public static String latestVersionLabel = "";
    public static String updateAvailableMsg = "";
    public static String networkErrorMsg = "";
    public static String invalidNumberMsg = "";
    public static String exitAgainMsg = "";
    public static String aboutText = "";
    /**
     * The login and logout labels are set only here; initStrings never touches them, so they keep
     * these texts whatever language code is passed.
     */
    public static String loginLabel = "登入";
    public static String logoutLabel = "登出";
    public static String messageTitle = "";
    public static String okLabel = "";
    public static String cancelLabel = "";

    /**
     * Every code, including "ZHT" and unknown ones, ends in initStrings, because the default label
     * shares the only branch. A null code makes the string switch throw a NullPointerException,
     * which the catch swallows, leaving all strings as they were.
     */
    public static void setLanguage(String lang) {
        try {
            switch (lang) {
                case "ZHT":
                default:
                    initStrings();
                    break;
            }
        } catch (Exception ex) {
            // retain previous values
        }
    }

    /**
     * Assigns each text in order inside one try. If a step throws, the fields assigned before it
     * keep their new values and the rest keep their old ones. Calling it again re-reads the
     * AppConfig values used below.
     */
    public static void initStrings() {
        try {
            mainScreen = "主畫面";
            settings = "設定";
            help = "說明";
            appName = "台股好好算";
            messageTitle = "訊息";
            okLabel = "確定";
            cancelLabel = "取消";
            dataRefreshedMsg = "資料已重新整理!";
            currentVersionLabel = "目前版本:";
            latestVersionLabel = "最新版本:";
            updateAvailableMsg = "APP有新版,是否立即更新?";
            networkErrorMsg = "網路無法連線,請檢查是否已開啟!";
            loadingDataMsg = "資料讀取中";
            invalidNumberMsg = "數字不符合,請重新設定條件!";
            exitAgainMsg = "再按一次退出APP";
            // AppConfig.storeUrl is concatenated when this line runs, so a store URL changed later
            // appears only after initStrings is called again.
            aboutText = "台灣股票市場計算機,可快速計算各種費用\n\n" +
                    "[漲跌計算]\n[漲跌停計算]\n[買賣損益計算]\n[融資損益計算]\n[融券損益計算]\n[除權息計算]\n[除權息獲利]\n[收盤價查詢]\n\n" +
                    "-自訂券商最低手續費\n" +
                    "-自訂券商手續費折扣(買入/賣出)\n" +
                    "-自訂漲跌幅限制\n" +
                    "-自訂交易稅稅率\n" +
                    "-自訂進位方式\n" +
                    "-自動記錄最後輸入之選項\n" +
                    "-可查詢最新收盤價\n\n" +
                    "最新版本請到[Google Play商店]下載,以確保功能正常.\n" +
                    "最新版 " + AppConfig.storeUrl + "\n\n" +
                    "免責聲明\n" +
                    "-此APP所顯示的資料是由標示為資料來源的第三方提供，所以APP無法擔保其準確性。\n\n" +
                    "-此APP明確聲明，無法對任何資料之即時性、準確性、充分性、有效性或完整性負責，並且無法對此等資料的任何錯誤、遺漏、缺失、延誤、中斷或出於對資料的信賴而採取的任何行動承擔責任。\n\n" +
                    "-若您因使用APP提供的資料而導致任何相關損失，APP及任何資料供應商均無法為此承擔責任。\n\n" +
                    "-此APP不代表政府或官網實體\n";
            usageGuideLabel = "使用說明";
            ratingLabel = "評分與評論";
            privacyLabel = "隱私權政策";
            buySellProfitLabel = "買賣損益計算";
            marginProfitLabel = "融資損益計算";
            shortProfitLabel = "融券損益計算";
            limitCalcLabel = "漲跌停計算";
            clearLabel = "清除";
            backLabel = "退回";
            dividendCalcLabel = "除權息計算";
            dividendProfitLabel = "除權息獲利";
            // built but never stored
            new StringBuilder()
                    .append("觀看這則影片廣告即可獲得金幣 ")
                    .append(AppConfig.dayCount)
                    .append(" 枚以在[開獎上期]顯示更多期數,1枚可免費使用1天.\n\n" +
                            "想取得金幣者,請按上方[看影片賺金幣]按鈕觀看,或於週日使用APP,即可免費得到金幣.");
            mainPageTitle = "主畫面";
            usageTitle = "使用說明";
            privacyTitle = "隱私權政策";
            closingPriceTitle = "收盤價查詢";
            systemSettingsTitle = "系統設定";
            languageLabel = "語言";
            priceChangeLabel = "漲跌計算";
            flipperTitle = "翻頁";

        } catch (Exception ex) {
            // retain previous values
        }
    }
    // Labels and texts for menu functions
    public static String usageGuideLabel = "";
    /**
     * These fields are declared after initStrings, but as statics they are initialized at class
     * load before any method runs. Their empty initializers therefore never overwrite the
     * assignments made above.
     */
    public static String ratingLabel = "";
    public static String privacyLabel = "";
    public static String buySellProfitLabel = "";
    public static String marginProfitLabel = "";
    public static String shortProfitLabel = "";
    public static String limitCalcLabel = "";
    public static String clearLabel = "";
    public static String backLabel = "";
    public static String dividendCalcLabel = "";
    public static String dividendProfitLabel = "";
    public static String mainPageTitle = "";
    public static String usageTitle = "";
    public static String privacyTitle = "";
    public static String closingPriceTitle = "";
    public static String systemSettingsTitle = "";
    public static String languageLabel = "";
    public static String priceChangeLabel = "";
    public static String flipperTitle = "";
}
