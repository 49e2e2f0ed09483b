/*
 * Finds a stream link by loading an external processing page in a hidden WebView with the target
 * link as a query parameter. When a page finishes loading, injected JavaScript sends the whole
 * document's HTML to the "HtmlViewer" bridge. The bridge parses it with Jsoup and writes the first
 * link under the "ajaxVideoAppend" class, or null, to the "respurl" preference. Every finished
 * page repeats this, so the preference holds the result of the latest page.
 */
package mx.zentarix.playmlite.android.servers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import mx.zentarix.playmlite.android.utils.MyProgressDialog;
import mx.zentarix.playmlite.android.utils.Widget;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/*
 * Extraer enlace de openload con 9xbuddy.com
 */
public class OpenLoadV2 {
    MyProgressDialog mpd;
    WebView webView;
    String link;
    Context ctx;

    @SuppressLint("SetJavaScriptEnabled")
    public OpenLoadV2(MyProgressDialog mpd, String link, Context context) {
        this.mpd = mpd;
        this.link = link;
        this.ctx = context;
        openWeb();
    }

    private void openWeb() {
        webView = new WebView(ctx);
        webView.setWebViewClient(new WebClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowContentAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        // The name "HtmlViewer" must match the one the injected script in onPageFinished calls.
        webView.addJavascriptInterface(new MyJavaScriptInterface(ctx), "HtmlViewer");
        webView.loadUrl("https://9xbuddy.com/process?url=" + link);
    }

    class WebClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            view.loadUrl("javascript:window.HtmlViewer.showHTML" +
                    "('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading redirects in this same WebView keeps onPageFinished and the bridge active
            // for them.
            view.loadUrl(url);
            return true;
        }
    }

    class MyJavaScriptInterface {
        private Context ctx;

        MyJavaScriptInterface(Context ctx) {
            this.ctx = ctx;
        }

        @JavascriptInterface
        public void showHTML(String html) {
            // Only the elements with class "ajaxVideoAppend" are re-parsed, so a link elsewhere in
            // the page is never taken.
            Document doc = Jsoup.parse(html);
            String table = doc.getElementsByClass("ajaxVideoAppend").outerHtml();
            Document video = Jsoup.parse(table);
            if (video.toString().contains("<a")) {
                Element ol_url = video.getElementsByTag("a").first();
                Widget.putDataPref(ctx, "respurl", ol_url.attr("href").trim());
            } else {
                Widget.putDataPref(ctx, "respurl", null);
            }
        }
    }
}
