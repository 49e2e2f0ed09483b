/*
 * Loads one page in an embedded browser with JavaScript enabled. The plain WebViewClient keeps
 * followed links inside this view, and WCCMod handles the browser-chrome callbacks. Back steps
 * through the page history before leaving, while the up arrow closes the screen at once.
 */
package mx.zentarix.playmlite.android.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebViewClient;

import mx.zentarix.playmlite.android.R;
import mx.zentarix.playmlite.android.httptools.WCCMod;

/** Shows the page of the "link" extra under the "titulo" extra; the links it follows open here too. */
public class WebView extends AppCompatActivity {

    /**
     * The platform class is written in full because this activity is also named WebView.
     */
    private android.webkit.WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        getSupportActionBar().setTitle(getIntent().getStringExtra("titulo"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        web = (android.webkit.WebView) findViewById(R.id.web);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient());
        web.setWebChromeClient(new WCCMod());
        web.loadUrl(getIntent().getStringExtra("link"));
    }

    @Override
    public void onBackPressed() {
        if (web.canGoBack()) {
            web.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
