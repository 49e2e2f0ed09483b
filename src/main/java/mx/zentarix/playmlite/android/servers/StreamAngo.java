/*
 * Captures a stream address by loading a host page in a hidden WebView and watching its requests.
 * The link is first turned into its "/f/" form, and its ID is used to build the URL prefix that
 * marks the stream request. Matching requests are written to the "respurl" preference as they
 * happen, and each finished page rewrites it with the captured address or null.
 */
package mx.zentarix.playmlite.android.servers;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import mx.zentarix.playmlite.android.utils.Widget;

/*
 * Extraer enlace de Streamango con WebView
 */
public class StreamAngo {

    Context ctx;
    WebView webView;
    String link;
    String matchURL;
    volatile String streamURL;

    public StreamAngo(String link, Context context) {
        this.link = link;
        this.ctx = context;
        openWeb();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void openWeb() {
        link = link.contains("/embed/") ? link.replace("/embed/", "/f/") : link; // Formatear link de Streamango
        matchURL = "https://streamango.com/v/d/"+ link.split("/")[4]; // Obtener ID del enlace
        webView = new WebView(ctx);
        webView.setWebViewClient(new WebClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowContentAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webView.loadUrl(link);
    }

    class WebClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            if (streamURL != null && !streamURL.isEmpty()) {
                Widget.putDataPref(ctx,"respurl",streamURL);
            } else {
                Widget.putDataPref(ctx,"respurl",null);
            }

        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
            String url = req.getUrl().toString();
            // Both the ID prefix and a "~" must be present for a request to count as the stream.
            if (url.contains(matchURL) && url.contains("~")) {
                streamURL = url;
                Widget.putDataPref(ctx, "respurl", streamURL);  // also when the page has already finished
            }
            return null;
        }
    }
}
