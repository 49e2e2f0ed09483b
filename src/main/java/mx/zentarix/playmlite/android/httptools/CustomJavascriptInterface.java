/*
 * Exposes findUrlFromOpenload to page JavaScript through the @JavascriptInterface annotation. The
 * page passes its HTML in, and the method reports through the ISCRIPT listener. It calls matched
 * with the first video element's src when that src contains "stream"; in every other case it calls
 * finded.
 */
package mx.zentarix.playmlite.android.httptools;

import android.content.Context;
import android.webkit.JavascriptInterface;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Motor de JavaScript
 */
public class CustomJavascriptInterface {

    public static String _TAG = "android";
    private Context context;
    private ISCRIPT onFindUrlFromOpenloadListener;

    public CustomJavascriptInterface(Context c, ISCRIPT onFindUrlFromOpenloadListener) {
        this.context = c;
        this.onFindUrlFromOpenloadListener = onFindUrlFromOpenloadListener;
    }

    /**
     * WebView runs interface methods on its own background thread, so listener callbacks do not
     * arrive on the UI thread.
     */
    @JavascriptInterface
    public void findUrlFromOpenload(String html) {


        if (html.contains("mime=true")) {

            Document doc = Jsoup.parse(html);
            Elements element = doc.getElementsByTag("video");
            String url = "";


            try {
                // With no video element, first() returns null and the exception leaves url empty,
                // which leads to finded.
                url = element.first().attr("src").trim();
            } catch (Exception e) {

            }

            if (url.contains("stream")) {

                if (onFindUrlFromOpenloadListener != null) {

                    onFindUrlFromOpenloadListener.matched(url);

                }
            } else if (onFindUrlFromOpenloadListener != null) {

                onFindUrlFromOpenloadListener.finded();
            }
        } else {
            if (onFindUrlFromOpenloadListener != null) {

                onFindUrlFromOpenloadListener.finded();
            }
        }


    }

    public interface ISCRIPT {

        void finded();

        void matched(String matched);
    }
}
