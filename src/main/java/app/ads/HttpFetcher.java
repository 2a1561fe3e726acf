package app.ads;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 網路存取輔助類別
 * 用於執行 HTTP 請求並回傳網頁內容
 */
public class HttpFetcher {

    /**
     * 執行 HTTP GET 請求
     *
     * @param url         要請求的網址
     * @param charsetName 網頁編碼 (例如 "utf-8" 或 "big5")
     * @return 網頁內容字串，若失敗則回傳 "Error"
     */
    public static String httpGet(String url, String charsetName) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();

            // 模擬瀏覽器 USER AGENT
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");

            // 觸發請求
            int responseCode = conn.getResponseCode();
            // HttpURLConnection throws here for error status codes such as 404, so those also
            // return "Error". responseCode is not checked anywhere else.
            String inputLine;
            StringBuffer response = new StringBuffer();

            try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), charsetName))) {
                // 讀取資料並逐行加入 buffer
                while ((inputLine = in.readLine()) != null) {
                    // readLine drops line terminators, so the returned text has no line breaks.
                    response.append(inputLine);
                }
            } finally {
                conn.disconnect();
            }

            // 回傳網頁內容
            return response.toString();

        } catch (Exception ex) {
            Log.d("Get_Http_Page", ex.getMessage());
            // A page whose body is exactly "Error" cannot be told apart from a failure.
            return "Error";
        }
    }
}
