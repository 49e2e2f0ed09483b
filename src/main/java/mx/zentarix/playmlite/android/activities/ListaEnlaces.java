/*
 * Shows the playable links for one movie or episode, trying several sources in turn until one
 * yields links on the eight host names the app accepts. cargarLista first posts to the app's
 * server; if the server answers with no accepted links, cargarStack reads cached links from
 * Firebase under root. If Firebase has none, ExternalRunner searches an external page by title and
 * AsyncRunnerLinks scrapes the matching result, pushing what it finds back into Firebase. If a
 * scrape fails, researchOriginal fetches the original title once and reruns the search; the
 * "isrunnec" preference, reset in onCreate, stops a second rerun and opens the request dialog
 * instead. The progress dialog mpd is shared by every stage.
 */
package mx.zentarix.playmlite.android.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import fr.arnaudguyon.xmltojsonlib.XmlToJson;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;

import mx.zentarix.playmlite.android.R;
import mx.zentarix.playmlite.android.data.ObtRecursos;
import mx.zentarix.playmlite.android.models.Enlace;
import mx.zentarix.playmlite.android.utils.Consts;
import mx.zentarix.playmlite.android.utils.Format;
import mx.zentarix.playmlite.android.utils.Fuentes;
import mx.zentarix.playmlite.android.utils.LinksAdapter;
import mx.zentarix.playmlite.android.utils.MyProgressDialog;
import mx.zentarix.playmlite.android.utils.Utils;
import mx.zentarix.playmlite.android.utils.Widget;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class ListaEnlaces extends AppCompatActivity {

    /**
     * False until setElement finds a non-empty season or index. It picks the Firebase path, the
     * "nolinks" branch, the not-found phrase and the URL suffix used in the external search.
     */
    private Boolean isSerie = false;
    private TextView mCapitulo;
    private RecyclerView mRecycler;
    private ProgressBar mProgress;
    private MyProgressDialog mpd;
    /**
     * Filled from the Intent extras in onCreate. temporada and index must be present (empty
     * strings for a movie) because setActionBar and setElement call equals on them.
     */
    private String titulo, capitulo, temporada, index, id, serie, poster, fondo, puntuacion, episodios;
    private ArrayList<String> capitulos;
    /**
     * Nine Intent values in a fixed order (titulo, puntuacion, poster, index, temporada, id,
     * serie, fondo, episodios), handed unchanged to every LinksAdapter built here.
     */
    private ArrayList<String> ficha;
    /**
     * Both copy the raw index extra, or fall back to "-1" and "-" when it is absent. They are
     * taken before setElement pads index, so index "5" gives cap "5" while the header shows "05".
     */
    private String cap, ep;
    /**
     * URL scheme for the share link only, chosen from the "http" preference in onCreate.
     */
    private String server = "https";
    /**
     * Top Firebase node, "series" or "peliculas". It can only be derived after setElement has set
     * isSerie.
     */
    private String root;
    /**
     * Built and cleared by mostrar; nulled in every listener callback so one call shows at most
     * one ad.
     */
    private InterstitialAd mInterstitialAd;
    private AdRequest adRequest;
    /**
     * Decides between the plain layout and the one with a bottom banner.
     */
    private Boolean isPremium = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String idInt = Widget.getDataPref(this, "id_int");
        // Premium when the stored "id_int" exists and is shorter than 10 characters; a null
        // preference means the ad layout. mostrar uses this same preference as the ad unit id.
        isPremium = idInt != null && idInt.length() < 10;
        if(isPremium){
            setContentView(R.layout.activity_lista_enlaces);
        }
        else {
            setContentView(R.layout.activity_lista_enlaces_ads);
            // The banner view exists only in the ad layout. This local adRequest is separate from
            // the field that mostrar uses.
            AdView mAdView = (AdView) findViewById(R.id.av_bottom_banner);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }

        titulo = getIntent().getStringExtra("titulo");
        capitulo = getIntent().getStringExtra("capitulo");
        temporada = getIntent().getStringExtra("temporada");
        id = getIntent().getStringExtra("serieid");
        serie = getIntent().getStringExtra("serietit");
        poster = getIntent().getStringExtra("poster");
        fondo = getIntent().getStringExtra("fondo");
        puntuacion = getIntent().getStringExtra("puntuacion");
        capitulos = getIntent().getStringArrayListExtra("capitulos");
        index = getIntent().getStringExtra("index");
        episodios = getIntent().getStringExtra("episodios");

        // Clears the marker set by researchOriginal, so every opening gets exactly one retry with
        // the original title before the request dialog appears.
        Widget.putDataPref(getApplicationContext(), "isrunnec", "");

        // Example: index "3" gives cap "3" and ep "3"; no index gives cap "-1", which yields the
        // Firebase child "ep-1", and ep "-".
        cap = index != null ? index : "-1";
        ep = index != null ? index : "-";
        // "PML1" selects https; any other stored value selects http.
        server = Widget.getDataPref(this, "http").equals("PML1") ? "https" : "http";
        ficha = new ArrayList<>();
        ficha.add(titulo);
        ficha.add(puntuacion);
        ficha.add(poster);
        ficha.add(index);
        ficha.add(temporada);
        ficha.add(id);
        ficha.add(serie);
        ficha.add(fondo);
        ficha.add(episodios);
        // setActionBar and setElement must run before root is computed, because setElement is the
        // only place isSerie becomes true.
        setActionBar();
        setElement();
        root = isSerie ? "series" : "peliculas";
        // Starts the source chain. Every later stage is reached only from callbacks of this call.
        cargarLista();
    }

    /**
     * Shows the tutorial only while "tour_enlaces" is unset or empty. Any exception while building
     * the showcase is swallowed so the list still works.
     */
    private void openTour(){
        String userData = Widget.getDataPref(this, "tour_enlaces");
        if(userData == null || userData.equals("")){
            try {
                openTourOps();
            }
            catch(Exception ignore){}
        }
    }

    private void openTourOps(){
        // Points the tutorial at the link list. The overridden button both hides it and stores
        // "v", so openTour skips it on later openings.
        final ShowcaseView sv = new ShowcaseView.Builder(this)
                .setTarget(new ViewTarget(findViewById(R.id.recycler_enlaces)))
                .setContentTitle("TUTORIAL: Reportar enlace")
                .setStyle(R.style.CustomShowcaseTheme)
                .setContentText("Para reportar un enlaces, presiona el enlace durante un segundo y elige la opcion correspondiente.")
                .build();
        sv.overrideButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sv.hide();
                Widget.putDataPref(ListaEnlaces.this, "tour_enlaces", "v");
            }
        });
    }

    /**
     * Binds the views, sets up the shared progress dialog and decides between movie and episode
     * mode from temporada and index.
     */
    private void setElement(){
        mCapitulo = (TextView) findViewById(R.id.textView23);
        mProgress = (ProgressBar) findViewById(R.id.progressBar12);
        mRecycler = (RecyclerView) findViewById(R.id.recycler_enlaces);
        mpd = new MyProgressDialog(this, R.mipmap.ic_launcher);
        // Back can cancel the dialog, but a touch outside it cannot.
        mpd.setCancelable(true);
        mpd.setCanceledOnTouchOutside(false);
        Fuentes fontManager = new Fuentes(this);
        fontManager.setFonts_tv(mCapitulo);

        // Empty season and index means a movie, headed by serie. Otherwise a one-digit index is
        // padded: temporada "2", index "3" and titulo "Pilot" give "2x03 - Pilot".
        if(temporada.equals("") && index.equals("")) {
            mCapitulo.setText(serie);
        }
        else {
            index = index.length() == 1 ? "0" + index : index;
            mCapitulo.setText(temporada + "x" + index + " - " + titulo);
            isSerie = true;
        }
    }

    /**
     * Uses the same movie/episode test as setElement: movies get the generic links title, episodes
     * get the series name.
     */
    private void setActionBar(){
        ActionBar ab = getSupportActionBar();
        ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#000000")));
        ab.setDisplayHomeAsUpEnabled(true);
        if(temporada.equals("") && index.equals("")) {
            ab.setTitle(getString(R.string.l_links));
        }
        else {
            ab.setTitle(serie);
        }
    }

    /**
     * Second source. It reads a single snapshot of cached links from Firebase, shows them if any
     * pass the host filter, and otherwise falls through to ExternalRunner.
     */
    private void cargarStack(){
        mpd.show();
        DatabaseReference mDBRef = FirebaseDatabase
                .getInstance()
                .getReference()
                .child(root);

        // Episode path is root/id/temp<temporada>/ep<cap>/enlaces; for example id "42", temporada
        // "2" and cap "3" read series/42/temp2/ep3/enlaces. processToPushSeries writes to the same
        // path.
        if(isSerie){
            String pCap = "ep" + cap;
            String pTem = "temp" + temporada;
            try {
                // Captured because inside the listener, this refers to the listener and not to the
                // activity.
                final ListaEnlaces ctx = this;
                mDBRef.child(id)
                        .child(pTem)
                        .child(pCap)
                        .child("enlaces")
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                try { mpd.dismiss(); } catch (Exception ignore){}
                                ArrayList<Enlace> enlaces = new ArrayList<>();
                                // Each child is read for seven keys. The stored "audio" key goes
                                // into Enlace's language slot and "sonido" into its audio slot,
                                // mirroring how processToPushSeries writes them.
                                for (DataSnapshot data : dataSnapshot.getChildren()){
                                    String host = data.child("host").getValue().toString();
                                    String idioma = data.child("audio").getValue().toString();
                                    String sub = data.child("sub").getValue().toString();
                                    String url = data.child("link").getValue().toString();
                                    String autor = data.child("autor").getValue().toString();
                                    String calidad = data.child("calidad").getValue().toString();
                                    String audio = data.child("sonido").getValue().toString();
                                    String _host = host.toLowerCase();
                                    // Only these eight host names, compared in lower case, are
                                    // kept. The Enlace keeps the host's original spelling.
                                    if (_host.equals("streamcloud") || _host.equals("rapidvideo") || _host.equals("vidoza") || _host.equals("streamango") || _host.equals("gamovideo") || _host.equals("nowvideo") || _host.equals("openload") || _host.equals("tvad")) {
                                        Enlace e = new Enlace(host, idioma, sub, url, 0, 0, 0, autor, calidad, audio);
                                        enlaces.add(e);
                                    }
                                }

                                if(enlaces.size() > 0) {
                                    // The three zeros are the rating, likes and dislikes that
                                    // AsyncRunnerLinks reads back from an Enlace; cached links
                                    // start with none.
                                    LinksAdapter adapter = new LinksAdapter(enlaces, ctx, enlaces.size(), mpd, capitulos, ficha);
                                    LinearLayoutManager llm = new LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false);
                                    mRecycler.setLayoutManager(llm);
                                    mRecycler.setNestedScrollingEnabled(false);
                                    mRecycler.setHasFixedSize(false);
                                    mRecycler.setAdapter(adapter);
                                    openTour();
                                }
                                else{
                                    // Nothing usable in the cache: searches the external page by
                                    // the title from "serietit".
                                    ExternalRunner runner = new ExternalRunner(ListaEnlaces.this, serie);
                                    runner.execute();
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                // A cancelled read, such as one the database rules deny, takes the
                                // same external-search path as an empty result.
                                try { mpd.dismiss(); } catch (Exception ignore){}
                                ExternalRunner runner = new ExternalRunner(ListaEnlaces.this, serie);
                                runner.execute();
                            }
                        });
            }
            catch (Exception ex){
                try { mpd.dismiss(); } catch (Exception ignore){}
                ExternalRunner runner = new ExternalRunner(ListaEnlaces.this, serie);
                runner.execute();
            }

        }
        else {
            try {
                final ListaEnlaces ctx = this;
                // Movie path is peliculas/<id>/enlaces, the same node processToPushPelis writes
                // to.
                mDBRef.child(id)
                        .child("enlaces")
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                try { mpd.dismiss(); } catch (Exception ignore){}
                                ArrayList<Enlace> enlaces = new ArrayList<>();
                                // Same field mapping as the episode branch; here the stored
                                // "sonido" goes straight into the audio slot.
                                for (DataSnapshot data : dataSnapshot.getChildren()) {
                                    String host = data.child("host").getValue().toString();
                                    String idioma = data.child("audio").getValue().toString();
                                    String sub = data.child("sub").getValue().toString();
                                    String url = data.child("link").getValue().toString();
                                    String autor = data.child("autor").getValue().toString();
                                    String calidad = data.child("calidad").getValue().toString();
                                    String sonido = data.child("sonido").getValue().toString();
                                    String _host = host.toLowerCase();
                                    if (_host.equals("streamcloud") || _host.equals("rapidvideo") || _host.equals("vidoza") || _host.equals("streamango") || _host.equals("gamovideo") || _host.equals("nowvideo") || _host.equals("openload") || _host.equals("tvad")) {
                                        Enlace e = new Enlace(host, idioma, sub, url, 0, 0, 0, autor, calidad, sonido);
                                        enlaces.add(e);
                                    }
                                }

                                if(enlaces.size() > 0) {
                                    LinksAdapter adapter = new LinksAdapter(enlaces, ctx, enlaces.size(), mpd, capitulos, ficha);
                                    LinearLayoutManager llm = new LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false);
                                    mRecycler.setLayoutManager(llm);
                                    mRecycler.setNestedScrollingEnabled(false);
                                    mRecycler.setHasFixedSize(false);
                                    mRecycler.setAdapter(adapter);
                                    openTour();
                                }
                                else{
                                    ExternalRunner runner = new ExternalRunner(ListaEnlaces.this, serie);
                                    runner.execute();
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                try { mpd.dismiss(); } catch (Exception ignore){}
                                ExternalRunner runner = new ExternalRunner(ListaEnlaces.this, serie);
                                runner.execute();
                            }
                        });
            }
            catch (Exception ex){
                try { mpd.dismiss(); } catch (Exception ignore){}
                ExternalRunner runner = new ExternalRunner(ListaEnlaces.this, serie);
                runner.execute();
            }
        }
    }

    /**
     * First source. It asks the app's server for the links of this ficha and chapter, then hands
     * an empty filtered result on to cargarStack.
     */
    private void cargarLista(){
        // The inline bar is hidden and mpd shows progress instead. The null check guards against
        // setElement not having run.
        mProgress.setVisibility(View.INVISIBLE);
        if(mpd != null && !mpd.isShowing()){
            mpd.show();
        }

        AsyncHttpClient client = new AsyncHttpClient();
        ObtRecursos dtlPel = new ObtRecursos();
        // All parameters travel in the query string unencoded: the key from Consts.getCCC, the
        // stored session "sid", the ficha id and the chapter id from the "capitulo" extra.
        String url = "https://playmax.mx/c_enlaces_n.php?apikey=" + Consts.getCCC(this) + "&sid=" + Widget.getDataPref(this, "sid") + "&ficha=" + id + "&cid=" + capitulo;
        // Sixty-second connect and response timeouts.
        client.setConnectTimeout(60000);
        client.setResponseTimeout(60000);

        final ListaEnlaces ctx = this;
        client.post(url, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Only status 200 is acted on.
                if (statusCode == 200){
                    try { mpd.dismiss(); } catch (Exception ignore){}
                    String xml = new String(responseBody);
                    // The XML reply is converted to JSON for ObtRecursos.obtEnlacesJSON, called
                    // here with mode 1.
                    XmlToJson xmlToJsonMain = new XmlToJson.Builder(xml).build();

                    ArrayList<Enlace> Enlaces = dtlPel.obtEnlacesJSON(xmlToJsonMain.toJson(), 1);
                    // A null list shows the connection error and ends the chain; only a non-null
                    // list that filters down to nothing moves on to cargarStack.
                    if(Enlaces != null) {
                        // The same eight hosts that the Firebase and scrape paths accept.
                        String[] internalFilter = {"streamcloud", "openload", "nowvideo", "rapidvideo", "vidoza", "streamango", "gamovideo", "tvad"};
                        ArrayList<Enlace> _enlaces = Format.filtrarHost(Enlaces, internalFilter);

                        if(_enlaces.size() > 0) {
                            // Reversed so the server's last entry is listed first.
                            Collections.reverse(_enlaces);
                            LinksAdapter adapter = new LinksAdapter(_enlaces, ctx, _enlaces.size(), mpd, capitulos, ficha);
                            LinearLayoutManager llm = new LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false);
                            mRecycler.setLayoutManager(llm);
                            mRecycler.setNestedScrollingEnabled(false);
                            mRecycler.setHasFixedSize(false);
                            mRecycler.setAdapter(adapter);
                            openTour();
                        }
                        else{
                            // No usable links from the server: try the Firebase stack
                            cargarStack();
                        }
                    }
                    else {
                        Toast.makeText(ctx, getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                try { mpd.dismiss(); } catch (Exception ignore){}
                Toast.makeText(ctx, getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Records a link request under nolinks/series. The key joins season, cap, id and the title
     * with space, dot, #, $ and brackets replaced, since Firebase keys may not contain . # $ [ ].
     * For example "2", "3", "42" and "Dr. House" give "2x3-42-Dr__House". Repeat requests for the
     * same episode overwrite the same node.
     */
    private void processToSolSeries(){
        String req = temporada + "x" + cap;
        String srs = serie.replaceAll("[ .#$\\[\\]]", "_");
        String _key = req + "-" + id + "-" + srs;

        DatabaseReference mDBRef = FirebaseDatabase
                .getInstance()
                .getReference()
                .child("nolinks")
                .child("series")
                .child(_key);

        // Three separate writes: the stored user, the current time from Format.getCurrTime and the
        // stored language.
        mDBRef.child("usuario").setValue(Widget.getDataPref(this, "usr"));
        mDBRef.child("fecha").setValue(Format.getCurrTime());
        mDBRef.child("lang").setValue(Widget.getDataPref(this, "lang"));
    }

    /**
     * Movie form of the request key, for example "42-Dr__House", under nolinks/peliculas.
     */
    private void processToSolPelis(){
        String srs = serie.replaceAll("[ .#$\\[\\]]", "_");
        String _key = id + "-" + srs;

        DatabaseReference mDBRef = FirebaseDatabase
                .getInstance()
                .getReference()
                .child("nolinks")
                .child("peliculas")
                .child(_key);

        mDBRef.child("usuario").setValue(Widget.getDataPref(this, "usr"));
        mDBRef.child("fecha").setValue(Format.getCurrTime());
        mDBRef.child("lang").setValue(Widget.getDataPref(this, "lang"));
    }

    /**
     * Confirms the request. It cannot be dismissed except through OK, which closes the activity.
     * mostrar is called right after show so the interstitial loads while the message is visible.
     */
    private void showRequestV2(){
        AlertDialog.Builder mDialogoWindow = new AlertDialog.Builder(this);
        mDialogoWindow.setMessage("Hemos recibido tu solicitud de enlace. Ten en cuenta que por el exceso de solicitudes que recibimos podemos tardar hasta un maximo de 48 horas en agregar el enlace. Si pasado ese tiempo no se agrega el enlace es porque no esta disponible en castellano.");
        mDialogoWindow.setCancelable(false);
        mDialogoWindow.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogo, int i) {
                dialogo.dismiss();
                finish();
            }
        });

        AlertDialog r = mDialogoWindow.create();
        r.show();
        mostrar();
    }

    /**
     * Loads an interstitial using the stored "id_int" value as the ad unit id; the local id hides
     * the ficha id field. It shows as soon as it loads, and every callback clears the field, so
     * one call shows at most one ad.
     */
    public void mostrar(){
        String id = Widget.getDataPref(this, "id_int");
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(id);
        adRequest = new AdRequest.Builder()
                .build();
        mInterstitialAd.loadAd(adRequest);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                mInterstitialAd = null;
            }
            @Override
            public void onAdLoaded() {
                if (mInterstitialAd != null) {
                    mInterstitialAd.show();
                }
                mInterstitialAd = null;
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
                mInterstitialAd = null;
            }
        });
    }

    /**
     * Shown when every source has failed. It is cancelable. The negative button files a request
     * and confirms it; the positive button opens the add-link screen.
     */
    private void showRequest(){
        AlertDialog.Builder mDialogoWindow = new AlertDialog.Builder(this);
        mDialogoWindow.setMessage("Enlaces no disponibles. Para cancelar toca la pantalla o pulsa el boton atras.");
        mDialogoWindow.setCancelable(true);
        mDialogoWindow.setNegativeButton("SOLICITAR ENLACE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogo, int i) {
                dialogo.dismiss();
                // isSerie picks which nolinks branch receives the request.
                if(isSerie){
                    processToSolSeries();
                }
                else {
                    processToSolPelis();
                }
                showRequestV2();
            }
        });
        mDialogoWindow.setPositiveButton(getString(R.string.m_add).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogo, int i) {
                dialogo.dismiss();
                addNewLink();
            }
        });

        AlertDialog r = mDialogoWindow.create();
        r.show();
    }

    /**
     * Finishes this screen and opens AgregarEnlace. episodios is parsed as an int, so the extra
     * must hold a number. Movies send "-" as the season and ep as the episode.
     */
    private void addNewLink(){
        finish();
        startActivity(new Intent(this, AgregarEnlace.class)
            .putExtra("serieid", id)
            .putExtra("temporada", isSerie ? temporada : "-")
            .putExtra("episodios", Integer.parseInt(episodios))
            .putExtra("episodio", "" + ep)
            .putExtra("directo", false)
            .putExtra("titulo", serie));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ficha, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
            // The add action goes straight to the add-link screen, without the request dialog.
            case R.id.f_add:
                addNewLink();
                return true;
            case R.id.f_search:
                Intent sint = new Intent(this, SearchActivity.class);
                startActivity(sint);
                return true;
            case R.id.f_share:
                String link = server + "://playmax.mx/f" + id;
                startActivity(Intent.createChooser(Widget.shareText(link, this), "PlayM Lite"));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Background search on an external site by title. It holds the activity only weakly so a
     * pending task does not keep it alive, and onPostExecute picks the result whose title matches
     * and whose link fits the movie or series kind.
     */
    private static class ExternalRunner extends AsyncTask<Void, Void, Document> {
        private WeakReference<ListaEnlaces> activityReference;
        private String _titulo;

        ExternalRunner(ListaEnlaces context, String titulo) {
            activityReference = new WeakReference<>(context);
            _titulo = titulo;
        }

        @Override
        protected Document doInBackground(Void... params) {
            Document doc = null;
            try {
                // The title is trimmed and UTF-8 encoded into the query. An IOException yields
                // null, which onPostExecute treats as "no results".
                doc = Jsoup
                        .connect("https://pepecine.io/donde-ver?q=" + URLEncoder.encode(_titulo.trim(), "UTF-8"))
                        .timeout(90000)
                        .parser(Parser.htmlParser())
                        .get();
            } catch (IOException ignore) {}
            return doc;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background work, so the shared dialog stays up
            // during the whole search.
            activityReference.get().mpd.show();
        }

        @Override
        protected void onPostExecute(Document pet) {
            if (activityReference.get() == null || activityReference.get().isFinishing()) return;  // the user has left
            activityReference.get().mpd.dismiss();
            // The site's not-found sentence for the current kind is matched as a substring of the
            // whole page.
            String nores = activityReference.get().isSerie ? "no puede encontrar ninguna serie que coincida con su busqueda" : "no puede encontrar ninguna pel\u00EDcula que coincida con su busqueda";
            // Every failure branch here takes the same choice: "isrunnec" equal to "-" means the
            // original-title retry already ran, so the request dialog opens; otherwise
            // researchOriginal starts that single retry.
            if (pet == null || pet.toString().contains(nores)) {
                if(Widget.getDataPref(activityReference.get(), "isrunnec").equals("-")){
                    activityReference.get().showRequest();
                }
                else{
                    activityReference.get().researchOriginal();
                }
                return;
            }

            // Search results are figcaption elements; the title attribute is the result's name and
            // the first anchor's href is its page.
            if (pet.toString().contains("figcaption")) {
                Elements div = pet.select("figcaption");

                if(div.size() > 0){
                    Collator myCollator = Collator.getInstance();
                    // PRIMARY strength ignores case and accents, so "Pelicula" equals "Película".
                    // The first matching result wins.
                    myCollator.setStrength(Collator.PRIMARY);

                    String link = null;
                    for (Element mdiv : div) {
                        String rTitle = mdiv.attr("title").trim();
                        String rLink = mdiv.select("a").attr("href");
                        if (activityReference.get().isSerie) {
                            // Episode links get a season and episode suffix before matching:
                            // ".../show" with temporada "2" and cap "3" becomes
                            // ".../show/seasons/2/episodes/3". A match also requires
                            // "ver-serie-tv" in the link, or "ver-pelicula" for movies.
                            String sep = rLink.endsWith("/") ? "" : "/";
                            rLink += sep + "seasons/" + activityReference.get().temporada + "/episodes/" + activityReference.get().cap;
                            if (myCollator.compare(rTitle.toLowerCase(), _titulo.trim().toLowerCase()) == 0 && rLink.contains("ver-serie-tv")) {
                                link = rLink;
                                break;
                            }
                        } else {
                            if (myCollator.compare(rTitle.toLowerCase(), _titulo.trim().toLowerCase()) == 0 && rLink.contains("ver-pelicula")) {
                                link = rLink;
                                break;
                            }
                        }
                    }

                    if (link != null) {
                        // A matching page goes to AsyncRunnerLinks for scraping.
                        activityReference.get().startTask(link);
                    }
                    else {
                        if(Widget.getDataPref(activityReference.get(), "isrunnec").equals("-")){
                            activityReference.get().showRequest();
                        }
                        else{
                            activityReference.get().researchOriginal();
                        }
                    }
                }
                else {
                    if(Widget.getDataPref(activityReference.get(), "isrunnec").equals("-")){
                        activityReference.get().showRequest();
                    }
                    else{
                        activityReference.get().researchOriginal();
                    }
                }
            } else {
                if(Widget.getDataPref(activityReference.get(), "isrunnec").equals("-")){
                    activityReference.get().showRequest();
                }
                else{
                    activityReference.get().researchOriginal();
                }
            }
        }
    }

    /**
     * Retry source. It fetches the ficha details from the app's server to get the original title
     * and reruns ExternalRunner with it. Both a 200 reply and a failure set "isrunnec" to "-", so
     * the next failed scrape shows the request dialog instead of looping.
     */
    private void researchOriginal(){
        AsyncHttpClient client = new AsyncHttpClient();
        ObtRecursos dtlPel = new ObtRecursos();
        final String url =  "https://playmax.mx/ficha.php?api_in_new_structure=1&apikey=" + Consts.getCCC(this) + "&sid=" + Widget.getDataPref(this, "sid") + "&f=" + id;
        // Longer two-minute timeouts than cargarLista uses.
        client.setConnectTimeout(120000);
        client.setResponseTimeout(120000);
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200) {
                    // Marks that the original-title search was already attempted
                    Widget.putDataPref(getApplicationContext(), "isrunnec", "-");
                    String xml = new String(responseBody);
                    XmlToJson xmlToJsonMain = new XmlToJson.Builder(xml).build();
                    String originalTitle = dtlPel.getOriginalTitle(xmlToJsonMain.toJson());

                    if(originalTitle != null) {
                        // Strips "(TV Series)": "Lost (TV Series)" becomes "Lost ", and
                        // ExternalRunner trims the trailing space.
                        ExternalRunner runner = new ExternalRunner(ListaEnlaces.this, originalTitle.replaceAll("\\(TV Series\\)", ""));
                        runner.execute();
                    }
                    else {
                        // No original title in the reply ends the chain with a toast.
                        Toast.makeText(getApplicationContext(), getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Widget.putDataPref(getApplicationContext(), "isrunnec", "-");
                Toast.makeText(getApplicationContext(), getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void startTask(String link) {
        new AsyncRunnerLinks(this, link).execute();
    }

    /**
     * Caches one scraped link under a new push key at peliculas/<id>/enlaces, with the same keys
     * cargarStack reads. The language goes into "audio" and "sonido" is always "-".
     */
    private void processToPushPelis( Enlace ItemLink ){
        DatabaseReference mDBRef = FirebaseDatabase.getInstance().getReference();
        DatabaseReference mHijosRef = mDBRef.child("peliculas").child(id).child("enlaces").push();
        mHijosRef.child("audio").setValue(ItemLink.getIdioma());
        mHijosRef.child("autor").setValue(ItemLink.getAutor());
        mHijosRef.child("calidad").setValue(ItemLink.getCalidad());
        mHijosRef.child("host").setValue(ItemLink.getHost());
        mHijosRef.child("link").setValue(ItemLink.getUrl());
        mHijosRef.child("sonido").setValue("-");
        mHijosRef.child("sub").setValue(ItemLink.getSubtitulos());
    }

    /**
     * Writes to temp<temporada>/ep<cap>, the exact path cargarStack reads for this episode, so
     * later openings can find the link when the server returns none.
     */
    private void processToPushSeries(Enlace ItemLink){
        DatabaseReference mDBRef = FirebaseDatabase.getInstance().getReference();
        DatabaseReference mHijosRef = mDBRef
                .child("series")
                .child(id)
                .child("temp" + temporada)
                .child("ep" + cap)
                .child("enlaces")
                .push();

        mHijosRef.child("audio").setValue(ItemLink.getIdioma());
        mHijosRef.child("autor").setValue(ItemLink.getAutor());
        mHijosRef.child("calidad").setValue(ItemLink.getCalidad());
        mHijosRef.child("host").setValue(ItemLink.getHost());
        mHijosRef.child("link").setValue(ItemLink.getUrl());
        mHijosRef.child("sonido").setValue("-");
        mHijosRef.child("sub").setValue(ItemLink.getSubtitulos());
    }

    /**
     * Downloads the chosen result page, reads link rows from the tables under the element with id
     * "test", caches every row in Firebase and lists those on accepted hosts.
     */
    private static class AsyncRunnerLinks extends AsyncTask<Void, Void, Document> {
        private WeakReference<ListaEnlaces> activityReference;
        private String _link;

        AsyncRunnerLinks(ListaEnlaces context, String link){
            activityReference = new WeakReference<>(context);
            _link = link;
        }

        @Override
        protected Document doInBackground(Void... params) {
            Document doc = null;
            try {
                doc = Jsoup
                        .connect(_link)
                        .timeout(90000)
                        .parser(Parser.htmlParser())
                        .get();
            }
            catch (IOException ignore) {}
            return doc;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activityReference.get().mpd.show();
        }

        @Override
        protected void onPostExecute(Document pet) {
            if (activityReference.get() == null || activityReference.get().isFinishing()) return;  // the user has left
            // The page must exist, contain "videos" and have an element with id "test"; otherwise
            // it takes the same retry-or-request choice as ExternalRunner.
            if (pet == null || !pet.toString().contains("videos") || pet.getElementById("test") == null) {
                activityReference.get().mpd.dismiss();
                if(Widget.getDataPref(activityReference.get(), "isrunnec").equals("-")){
                    activityReference.get().showRequest();
                }
                else{
                    activityReference.get().researchOriginal();
                }
                return;
            }

            Elements table = pet.getElementById("test").select("table");
            ArrayList<Enlace> enlaces = new ArrayList<>();
            // The first table is skipped
            for(int i=0; i<table.size(); i++){
                // Index 0 is the first table and is never read.
                if(i > 0) {
                    try {
                        Element mdiv = table.get(i);
                        String url = mdiv.getElementsByTag("tr").get(0).getElementsByTag("td").get(0).getElementsByTag("a").attr("data-bind");
                        url = url.split(",")[2];
                        if(!url.contains("http")) url = null;
                        String host = null;
                        if(url != null) {
                            // The language comes from the table's second b element and the quality
                            // from the second cell of its first row. The author is the stored
                            // user.
                            String idioma = mdiv.getElementsByTag("b").get(1).text().trim();
                            host = Utils.getStreamHost(url);
                            String calidad = mdiv.getElementsByTag("tr").get(0).getElementsByTag("td").get(1).text();
                            String autor = Widget.getDataPref(activityReference.get(), "usr");
                            String _url = url.replaceAll("'","").replaceAll(" ", "");
                            Enlace e = new Enlace(host, idioma, "", _url, 0, 0, 0, autor, calidad, "");
                            enlaces.add(e);
                        }
                    } catch (IndexOutOfBoundsException ignore) {
                        // a table not in the shape of a link row is passed over
                    }
                }
            }

            activityReference.get().mpd.dismiss();

            // Every scraped link is written to Firebase, including links on hosts that this screen
            // does not list.
            if(enlaces.size() > 0) {
                for(Enlace i : enlaces){
                    if(activityReference.get().isSerie){
                        activityReference.get().processToPushSeries(i);
                    }
                    else{
                        activityReference.get().processToPushPelis(i);
                    }
                }

                ArrayList<Enlace> _enlaces = new ArrayList<>();
                for(Enlace i : enlaces) {
                    String _host = i.getHost().toLowerCase();
                    if (_host.equals("streamcloud") || _host.equals("rapidvideo") || _host.equals("vidoza") || _host.equals("streamango") || _host.equals("gamovideo") || _host.equals("nowvideo") || _host.equals("openload") || _host.equals("tvad")) {
                        // Copies each kept link with all its fields into a new Enlace for the
                        // adapter.
                        Enlace e = new Enlace(i.getHost(), i.getIdioma(), i.getSubtitulos(), i.getUrl(), i.getValoracion(), i.getLikes(), i.getDislikes(), i.getAutor(), i.getCalidad(), i.getAudio());
                        _enlaces.add(e);
                    }
                }
                if(_enlaces.isEmpty()) {
                    // none on a host the app plays
                    activityReference.get().showRequest();
                    return;
                }

                LinksAdapter adapter = new LinksAdapter(_enlaces, activityReference.get(), _enlaces.size(), activityReference.get().mpd, activityReference.get().capitulos, activityReference.get().ficha);
                LinearLayoutManager llm = new LinearLayoutManager(activityReference.get(), LinearLayoutManager.VERTICAL, false);
                activityReference.get().mRecycler.setLayoutManager(llm);
                activityReference.get().mRecycler.setNestedScrollingEnabled(false);
                activityReference.get().mRecycler.setHasFixedSize(false);
                activityReference.get().mRecycler.setAdapter(adapter);
                activityReference.get().openTour();
            }
            else{
                // Nothing was scraped from a valid page, so the request dialog opens directly,
                // without the original-title retry.
                activityReference.get().showRequest();
            }
        }
    }
}
