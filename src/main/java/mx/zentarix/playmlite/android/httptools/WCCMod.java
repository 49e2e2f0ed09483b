/*
 * Confirms every JavaScript alert and confirm dialog at once. Returning true means WebView shows
 * no dialog, and confirm always resolves as accepted.
 */
package mx.zentarix.playmlite.android.httptools;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class WCCMod extends WebChromeClient {

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        result.confirm();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        result.confirm();
        return true;
    }
}
