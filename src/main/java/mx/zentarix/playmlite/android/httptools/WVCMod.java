/*
 * After every page load, runs a javascript: URL that wraps the document's html element contents in
 * <html> tags and passes the result to findUrlFromOpenload on the object registered as
 * CustomJavascriptInterface._TAG.
 */
package mx.zentarix.playmlite.android.httptools;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Hands each loaded page's HTML to the "android" JavaScript interface (CustomJavascriptInterface),
 * which looks in it for the video's address.
 */
public class WVCMod extends WebViewClient {

    @Override
    public void onPageFinished(WebView view, String url) {
        view.loadUrl("javascript:window." + CustomJavascriptInterface._TAG + ".findUrlFromOpenload"
                + "('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
    }
}
