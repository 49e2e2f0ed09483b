/*
 * Sends the submitted query to the catalogue's search endpoint and converts the XML reply to JSON.
 * ObtRecursos turns that JSON into Ficha cards, shown in a grid of 3 columns, or 4 on tablets. A
 * progress dialog covers the request and is dismissed on success, on failure and in onDestroy.
 * Only submitting a query starts a search.
 */
package mx.zentarix.playmlite.android.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import fr.arnaudguyon.xmltojsonlib.XmlToJson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import mx.zentarix.playmlite.android.R;
import mx.zentarix.playmlite.android.data.ObtRecursos;
import mx.zentarix.playmlite.android.models.Ficha;
import mx.zentarix.playmlite.android.utils.Consts;
import mx.zentarix.playmlite.android.utils.MultiViewTypeAdapter;
import mx.zentarix.playmlite.android.utils.MyProgressDialog;
import mx.zentarix.playmlite.android.utils.Utils;
import mx.zentarix.playmlite.android.utils.Widget;

/**
 * Searches the catalogue's titles and shows them in a grid. The adapter gets the SearchView, so
 * opening a result clears it and finishes this screen.
 */
public class SearchActivity extends AppCompatActivity {

    private SearchView searchView;
    private RecyclerView mRecyclerView;
    private MyProgressDialog mpd;
    /**
     * The scheme that begins the search URL.
     */
    private String server = "https";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        setTitle(R.string.search_title);

        mpd = new MyProgressDialog(this, R.mipmap.ic_launcher);
        mpd.setCancelable(true);
        mpd.setCanceledOnTouchOutside(false);

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_search);
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, Utils.isTablet(this) ? 4 : 3));

        searchView = (SearchView) findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Focus is cleared before the request so the keyboard stops covering the results.
                searchView.clearFocus();
                buscar(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves text changes to the SearchView's default handling, so
                // typing never starts a search.
                return false;
            }
        });
    }

    private void buscar(String texto) {
        String t = texto.trim();
        try {
            // Encoding keeps spaces and '&' from breaking the URL parameters; "el padrino" becomes
            // "el+padrino". If the exception is thrown, t stays as typed.
            t = URLEncoder.encode(t, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Asks for up to 100 fichas starting at 0; the apikey comes from Consts.getCCC and the
        // session from the "sid" setting.
        String url = server + "://playmax.mx/buscar.php?apikey=" + Consts.getCCC(this) + "&sid=" + Widget.getDataPref(this, "sid") +
                "&buscar=" + t + "&modo=[fichas]&ondr=1&limit=100&start=0";

        final ObtRecursos recursos = new ObtRecursos();
        AsyncHttpClient client = new AsyncHttpClient();
        // Both timeouts are in milliseconds, two minutes each.
        client.setConnectTimeout(120 * 1000);
        client.setResponseTimeout(120 * 1000);
        mpd.show();

        // Sent as a POST without a body; every parameter travels in the URL.
        client.post(url, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                mpd.dismiss();
                // new String(bytes) decodes with the platform's default charset.
                XmlToJson xmlToJson = new XmlToJson.Builder(new String(responseBody)).build();
                ArrayList<Ficha> fichas = recursos.obtFichaHomeJSON(xmlToJson.toJson(), 1);
                // An empty <Fichas/> is no list at all, so null means nothing was found too.
                if (fichas == null || fichas.size() == 0) {
                    // An empty adapter is still set below, so the results of an earlier search are
                    // cleared.
                    fichas = new ArrayList<>();
                    Toast.makeText(SearchActivity.this, getString(R.string.search_no_res), Toast.LENGTH_LONG).show();
                }
                mRecyclerView.setAdapter(new MultiViewTypeAdapter(fichas, SearchActivity.this, mpd, false, null, searchView, false, false));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                mpd.dismiss();
                Toast.makeText(SearchActivity.this, getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing the dialog here keeps it from outliving the activity when the screen closes
        // while a request is still running.
        if (mpd != null) {
            mpd.dismiss();
        }
    }
}
