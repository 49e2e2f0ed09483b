/*
 * Resolves a stream link either in a hidden WebView of its own or by handing off to OpenLoadV2.
 * The WebView path loads the embed page with JavaScript and storage on, and a JavaScript bridge
 * calls back into ScriptListener. The listener stores the outcome in the "respurl" preference, so
 * callers read the result from there rather than from a return value.
 */
package mx.zentarix.playmlite.android.servers;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import mx.zentarix.playmlite.android.httptools.CustomJavascriptInterface;
import mx.zentarix.playmlite.android.httptools.WCCMod;
import mx.zentarix.playmlite.android.httptools.WVCMod;
import mx.zentarix.playmlite.android.utils.MyProgressDialog;
import mx.zentarix.playmlite.android.utils.Widget;

/*
 * Extraer enlace de Openload con WebView
 */
public class OpenLoad {

    private WebView mWebview;
    private String url;
    private Context context;

    public OpenLoad(String url, Context context, MyProgressDialog mpd, Boolean isV2) {
        this.context = context;
        // Only the WebView path uses this rewritten address; OpenLoadV2 receives the link as it
        // was passed in.
        this.url = url.replace("/f/", "/embed/");
        if (!isV2) {
            startWebView();
            loadURL();
        } else {
            new OpenLoadV2(mpd, url, context);
        }
    }

    private void startWebView() {
        mWebview = new WebView(context);
        mWebview.setWebChromeClient(new WCCMod());
        mWebview.setWebViewClient(new WVCMod());
        // csInterface is a field initializer, so it is already set when the constructor calls this
        // method.
        mWebview.addJavascriptInterface(new CustomJavascriptInterface(context, csInterface), CustomJavascriptInterface._TAG);

        WebSettings webSettings = mWebview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
    }

    private void loadURL() {
        mWebview.loadUrl(url);
    }

    CustomJavascriptInterface.ISCRIPT csInterface = new ScriptListener(this);

    class ScriptListener implements CustomJavascriptInterface.ISCRIPT {

        final OpenLoad mOpenLoad;

        ScriptListener(OpenLoad openLoad) {
            mOpenLoad = openLoad;
        }

        @Override
        public void finded() {
            // A null "respurl" marks that no stream path was matched.
            Widget.putDataPref(context,"respurl",null);
        }

        @Override
        public void matched(final String resp_url) {
            // The matched value is a path, so the host is prefixed to make a full address.
            String ol_stream = "https://www.openload.co" + resp_url;
            Widget.putDataPref(context,"respurl",ol_stream);
        }
    }
}
