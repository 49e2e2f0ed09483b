/*
 * Fetches web content with Jsoup, using a 60-second timeout and ignoreContentType so that non-HTML
 * replies are accepted. sendPost turns an IOException into "", while getContenxtWeb passes it on
 * to its caller.
 */
package mx.zentarix.playmlite.android.httptools;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

import java.io.IOException;
import java.util.Map;

public class HttpTools {

    /**
     * In milliseconds, as Jsoup's timeout expects.
     */
    private static final int TIMEOUT = 60000;

    /** Posts the form to url and returns the reply's body; "" when the request fails. */
    public static String sendPost(String url, Map<String, String> form) {
        try {
            return Jsoup.connect(url).data(form).method(Connection.Method.POST)
                    .ignoreContentType(true).timeout(TIMEOUT).execute().body();
        } catch (IOException e) {
            return "";
        }
    }

    /** The page at url. */
    public static String getContenxtWeb(String url) throws IOException {
        return Jsoup.connect(url).ignoreContentType(true).timeout(TIMEOUT).execute().body();
    }
}
