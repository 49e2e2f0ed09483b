/*
 * Shows the detail card of one movie whose data arrives as Intent extras and fills a grid of
 * related titles from a search request. A tap on the poster or on the download menu item starts a
 * link lookup that runs as a chain, each stage calling the next from its callback: the server's
 * link list, then the Firebase "peliculas" node, then a scraped external search page, then the
 * same search under the original title, and finally a request-link dialog. AsyncTaskRunner
 * resolves the chosen link per host, then plays or downloads it according to the static stream
 * flag. The stages share the Ficha at object index 0, the progress dialog mpd and the preferences
 * "respurl", "isrunnec" and "airlink".
 */
package mx.zentarix.playmlite.android.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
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
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import fr.arnaudguyon.xmltojsonlib.XmlToJson;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;

import mx.zentarix.playmlite.android.R;
import mx.zentarix.playmlite.android.data.ObtRecursos;
import mx.zentarix.playmlite.android.models.Capitulo;
import mx.zentarix.playmlite.android.models.DownloadManagerFile;
import mx.zentarix.playmlite.android.models.Enlace;
import mx.zentarix.playmlite.android.models.Ficha;
import mx.zentarix.playmlite.android.servers.GamoVideo;
import mx.zentarix.playmlite.android.servers.NowVideo;
import mx.zentarix.playmlite.android.servers.OpenLoad;
import mx.zentarix.playmlite.android.servers.RapidVideo;
import mx.zentarix.playmlite.android.servers.StreamAngo;
import mx.zentarix.playmlite.android.servers.StreamCloud;
import mx.zentarix.playmlite.android.servers.StreamCloudV2;
import mx.zentarix.playmlite.android.servers.Vidoza;
import mx.zentarix.playmlite.android.utils.Consts;
import mx.zentarix.playmlite.android.utils.Format;
import mx.zentarix.playmlite.android.utils.Fuentes;
import mx.zentarix.playmlite.android.utils.MultiViewTypeAdapter;
import mx.zentarix.playmlite.android.utils.MyProgressDialog;
import mx.zentarix.playmlite.android.utils.Utils;
import mx.zentarix.playmlite.android.utils.Widget;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

/**
 * Expects at least the extras titulo and duracion, because both are dereferenced without a null
 * check. It also reads id, poster, descripcion, fecha, creador, actores, puntuacion, temporadas,
 * fondo, pais and serie.
 */
public class FichaNoSerie extends AppCompatActivity {
    /**
     * Scheme of the shared link. onCreate overwrites this default from the "http" preference
     * before any menu item can be used.
     */
    private String server = "https";
    private Context ctx;
    private ImageView mPoster;
    private TextView mTitulo, mDescripcion, mFecha, mCreador, mActores, mPuntuacion, mActView, mCreatView, mPais, mPeliculas;
    private ImageView mEmision, mRating;
    private MultiViewTypeAdapter adapter;
    private ProgressBar mProgress;
    /**
     * titulo comes from the "titulo" extra and serves as the action bar title, the suggestion
     * search term, the external search term and the download file name.
     */
    private String titulo, duracion, pais;
    /**
     * Holds the unresolved link chosen by getUrl. starActivityNow reads it to decide what to store
     * under "airlink". It starts as an empty string, not null.
     */
    private String playLink = "";

    private RecyclerView mRecyclerView;
    private int temporada = 1;

    private static int capitulos, currCap;

    private MenuItem menuItem;

    private ArrayList<Capitulo> list = new ArrayList<>();
    /**
     * Only setArgs adds to this list, putting the single movie at index 0. Every click and network
     * handler reads object.get(0), so setArgs has to run before any of them.
     */
    private ArrayList<Ficha> object = new ArrayList<>();
    /**
     * Suggestion list left after filtering in cargar; it is handed to the grid adapter.
     */
    private ArrayList<Ficha> defFichas;
    private static ArrayList<Capitulo> playList;
    private static Boolean serie;
    private static Boolean playNext = false;
    /**
     * This flag is static and therefore shared by all instances. The poster sets it to true and
     * the download menu item sets it to false. AsyncTaskRunner.onPostExecute reads it only when
     * resolution ends, so the last click decides between playing and downloading.
     */
    private static Boolean stream = true;
    private static Boolean sinEnlaces = false;

    /**
     * Handle of the download started by descargarPelicula. The delete branch of the download menu
     * item needs it to remove that download from DownloadManager; a new instance of the activity
     * starts with it null.
     */
    private DownloadManagerFile dwId;

    /**
     * Turns one hosting-page link into a direct media address on a background thread. The inputs,
     * in order, are link, chapter title, chapter, season, id, movie title and fondo. The result
     * list keeps the same order, with the resolved address in place of the link.
     */
    private class AsyncTaskRunner extends AsyncTask<String, String, ArrayList<String>> {
        MyProgressDialog progressDialog;
        private ArrayList<String> results;
        /**
         * Last address obtained. It stays null for a host that none of the branches below handles.
         */
        private String response;

        private WeakReference<FichaNoSerie> activityReference;

        AsyncTaskRunner(FichaNoSerie activity) {
            activityReference = new WeakReference<>(activity);
        }

        @Override
        protected ArrayList<String> doInBackground(final String... params) {
            // Triggers onProgressUpdate on the main thread, which does nothing with it.
            publishProgress("");
            try{
                // The host is matched on the name that Utils.getStreamHost returns for the link.
                // The vidoza, gamovideo and nowvideo resolvers run on this thread and return the
                // address directly.
                if(Utils.getStreamHost(params[0]).equals("vidoza")){
                    response=Vidoza.getFasterLink(progressDialog,params[0]);
                }else if (Utils.getStreamHost(params[0]).equals("gamovideo")){
                    response = GamoVideo.getFasterLink(progressDialog, params[0]);
                } else if (Utils.getStreamHost(params[0]).equals("nowvideo")){
                    response = NowVideo.getFasterLink(progressDialog, params[0]);
                } else if (Utils.getStreamHost(params[0]).equals("streamcloud")){
                    // A null or empty result from the first streamcloud resolver falls through to
                    // StreamCloudV2, so either of two strategies can supply the address.
                    response = StreamCloud.getFasterStreamCloudUrl(params[0], null, false);
                    if (response == null || response.isEmpty()) {
                        response = StreamCloudV2.newStreamcloudGetter(params[0], null);
                    }
                } else if (Utils.getStreamHost(params[0]).equals("streamango")) {
                    // This resolver is constructed on the main thread. The background thread does
                    // no resolving here; it only waits for the result to appear.
                    FichaNoSerie.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new StreamAngo(params[0], activityReference.get());
                        }
                    });
                    // The resolver stores the direct link in the "respurl" preference; poll for it
                    Thread.sleep(1000);
                    response = Widget.getDataPref(activityReference.get(), "respurl");
                    // After the first read, up to nine more reads follow at one-second intervals.
                    // The loop stops at the first non-empty value, or after about ten seconds with
                    // whatever the last read returned.
                    for (int i = 0; i < 9; i++) {
                        if (response == null || response.isEmpty()) {
                            Thread.sleep(1000);
                            response = Widget.getDataPref(activityReference.get(), "respurl");
                        } else {
                            break;
                        }
                    }
                } else if (Utils.getStreamHost(params[0]).equals("rapidvideo")) {
                    // Same handoff as streamango: the resolver runs on the main thread and this
                    // thread polls "respurl" for up to about ten seconds.
                    FichaNoSerie.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new RapidVideo(params[0], activityReference.get());
                        }
                    });
                    Thread.sleep(1000);
                    response = Widget.getDataPref(activityReference.get(), "respurl");
                    for (int i = 0; i < 9; i++) {
                        if (response == null || response.isEmpty()) {
                            Thread.sleep(1000);
                            response = Widget.getDataPref(activityReference.get(), "respurl");
                        } else {
                            break;
                        }
                    }
                } else if (Utils.getStreamHost(params[0]).equals("openload")){
                    FichaNoSerie.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // OpenLoad receives the activity's shared mpd dialog. Each attempt
                            // waits only about five seconds: one read after a second, then at most
                            // four retries.
                            new OpenLoad(params[0], activityReference.get(), activityReference.get().mpd, false);
                        }
                    });
                    Thread.sleep(1000);
                    response = Widget.getDataPref(activityReference.get(), "respurl");
                    for (int i = 0; i < 4; i++) {
                        if (response == null || response.isEmpty()) {
                            Thread.sleep(1000);
                            response = Widget.getDataPref(activityReference.get(), "respurl");
                        } else {
                            break;
                        }
                    }
                    // A second OpenLoad attempt runs when the last read returned null or an empty
                    // string.
                    if(response==null || response.isEmpty()){
                        FichaNoSerie.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new OpenLoad(params[0], activityReference.get(), activityReference.get().mpd, false);
                            }
                        });
                        Thread.sleep(1000);
                        response = Widget.getDataPref(activityReference.get(), "respurl");
                        // The second attempt has the same five-second bound, so an unresolved
                        // OpenLoad link is abandoned after about ten seconds in total.
                        for (int i = 0; i < 4; i++) {
                            if (response == null || response.isEmpty()) {
                                Thread.sleep(1000);
                                response = Widget.getDataPref(activityReference.get(), "respurl");
                            } else {
                                break;
                            }
                        }
                    }
                } else {
                    // Any other host yields no address. results then stays null and onPostExecute
                    // shows the url_empty toast.
                    response = null;
                }

                // Only a non-null address builds the list, and an empty string still gets through
                // here; onPostExecute rejects it later. For example, inputs ("link", "tc", "0",
                // "0", "123", "Title", "f") give ["addr", "tc", "0", "0", "123", "Title", "f"].
                if(response!=null){
                    results = new ArrayList<>();
                    results.add(0, response);
                    results.add(1, params[1]); // titulo capitulo
                    results.add(2, params[2]); // capitulo
                    results.add(3, params[3]); // temporada
                    results.add(4, params[4]); // id
                    results.add(5, params[5]); // titulo
                    results.add(6, params[6]); // fondo
                }
                Thread.sleep(0);
            } catch (InterruptedException e){
                // Any failure, including an interruption during the polling sleeps, clears both
                // values, so the task reports that no address was found.
                e.printStackTrace();
                results = null;
                response = null;
            } catch (Exception e) {
                e.printStackTrace();
                results = null;
                response = null;
            }
            return results;
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            // The dialog exists only if onPreExecute found the activity alive, which is why it is
            // checked for null.
            if(progressDialog!=null)progressDialog.dismiss();
            // A null list, a null address or an empty address all fall to the toast branch.
            if (result != null && result.get(0) != null && !result.get(0).equals("")) {
                if(activityReference.get()!=null)
                if(stream) {
                    activityReference.get().starActivityNow(result);
                } else {
                    activityReference.get().dLink = result.get(0);
                    // The extension is everything after the last dot, so "a/b/clip.mp4" gives
                    // "mp4". An address without a dot makes lastIndexOf return -1, and the whole
                    // address is kept.
                    activityReference.get().dExtension = activityReference.get().dLink.substring(activityReference.get().dLink.lastIndexOf(".") + 1, activityReference.get().dLink.length());
                    activityReference.get().descargarPelicula();
                }
            } else {
                if(activityReference.get()!=null)
                    Toast.makeText(activityReference.get(), activityReference.get().getString(R.string.url_empty), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            if(activityReference.get()!=null) {
                // The dialog cannot be cancelled, so the user cannot dismiss it while this task
                // may still be polling.
                progressDialog = new MyProgressDialog(activityReference.get(), R.mipmap.ic_launcher);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }
        }

        @Override
        protected void onProgressUpdate(String... text) {
        }
    }

    /**
     * Direct address and extension of the file to download. AsyncTaskRunner.onPostExecute sets
     * them just before it calls descargarPelicula, which reads dLink.
     */
    private String dLink, dExtension;

    /**
     * Interstitial built and shown by mostrar. It is cleared on every ad event so that one load
     * shows at most once.
     */
    private InterstitialAd mInterstitialAd;
    private AdRequest adRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before setContentView, or Android throws. Overlay
        // mode lets the action bar float over the content, which the fading background in
        // setActionBar depends on.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        String isPremium_ = Widget.getDataPref(FichaNoSerie.this, "id_int");
        // Premium status depends on the length of the "id_int" preference: a value under ten
        // characters counts as premium, and a missing value does not. mostrar uses the same
        // preference as the ad unit id.
        isPremium = isPremium_==null?false:isPremium_.length()<10;
        if(isPremium) {
            // Premium users get the layout without a banner. Everyone else gets the ads layout,
            // and its bottom banner is requested right away.
            setContentView(R.layout.activity_ficha_no_serie);
        } else {
            setContentView(R.layout.activity_ficha_no_serie_ads);

            AdView mAdView = findViewById(R.id.av_bottom_banner);

            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            mAdView.loadAd(adRequest);
        }

        ctx = FichaNoSerie.this;

        titulo = getIntent().getStringExtra("titulo");

        // The "http" preference picks the scheme of the title's shared playmax.mx link: "PML1"
        // selects https, anything else http. The requests, which carry the key and the session,
        // go over https.
        server = Widget.getDataPref(FichaNoSerie.this, "http").equals("PML1") ? "https" : "http";

        // isrunnec starts empty on each new screen, so researchOriginal can run once for this
        // visit. airlink stays cleared until starActivityNow writes it.
        Widget.putDataPref(ctx, "isrunnec", "");
        Widget.putDataPref(ctx, "airlink", "");

        // Clears index and urlstream, and resets timeview and seek, before anything on this screen
        // can start playback.
        resetIndex();

        Widget.putDataPref(FichaNoSerie.this, "timeview", getString(R.string.urlDefault));
        Widget.putDataPref(FichaNoSerie.this, "seek", "0");

        // setElements must come before setArgs. setArgs fills the views and the click handlers,
        // and cargar uses mProgress and mPeliculas, all of which setElements looks up, together
        // with the mpd dialog.
        setActionBar();
        setElements();
        setArgs();
    }

    /**
     * Third tutorial step, targeting textView21; its button continues with openTourAdd. An
     * exception from the next step is swallowed, which ends the tour without storing
     * "tour_ficha_n", so the tour shows again next time.
     */
    private void openTourLinksNow() {
        final ShowcaseView showcase;
        showcase = new ShowcaseView.Builder(this)
                .setTarget(new ViewTarget(findViewById(R.id.textView21)))
                .setContentTitle("TUTORIAL: Enlaces")
                .setContentText("Para abrir la lista de enlaces, dale click al titulo de la pelicula.")
                .setStyle(R.style.CustomShowcaseTheme)
                .build();

        showcase.overrideButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showcase.hide();

                try {

                    openTourAdd();

                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Shows the given text in a dialog that closes on its button, on back, or on a touch outside.
     * The synopsis click passes the movie's full description.
     */
    private void showExtended(final String text) {
        final Dialog ventana = new Dialog(ctx);
        ventana.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ventana.setCancelable(true);
        ventana.setCanceledOnTouchOutside(true);
        ventana.setContentView(R.layout.desc_prompt);

        ((TextView) ventana.findViewById(R.id.subtitulo)).setText(text);

        ((Button) ventana.findViewById(R.id.custom_dialog_btn_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ventana.dismiss();
            }
        });

        ventana.show();
    }

    /**
     * Starts the tutorial chain openTourPlay, openTourLinksNow, openTourAdd, openTourDesc, but
     * only while "tour_ficha_n" is null or empty. Only the last step writes that preference, so
     * leaving the tour partway replays it on a later visit. cargar calls this after its response
     * arrives, whether the request succeeded or failed.
     */
    private void openTourLinks() {
        String isUsed = Widget.getDataPref(FichaNoSerie.this, "tour_ficha_n");
        if (isUsed == null || isUsed.equals("")) {
            try {
                openTourPlay();
            } catch (Exception e) {
            }
        }
    }

    /**
     * First tutorial step, targeting imageView5; dismissing it opens the next step.
     */
    private void openTourPlay(){
        final ShowcaseView showcase2;
        showcase2 = new ShowcaseView.Builder(this)
                .setTarget(new ViewTarget(findViewById(R.id.imageView5)))
                .setContentTitle("TUTORIAL: Reproduccion rapida")
                .setStyle(R.style.CustomShowcaseTheme)
                .setContentText("Para reproducir rapidamente la pelicula, dale click al boton play (A veces no hay enlaces para la reproduccion rapida en cuyo caso tendras que abrir la lista de enlaces)")
                .build();

        showcase2.overrideButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showcase2.hide();

                try {

                    openTourLinksNow();

                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Fourth tutorial step, targeting the f_add view; dismissing it opens the synopsis step.
     */
    private void openTourAdd(){
        final ShowcaseView showcase2;
        showcase2 = new ShowcaseView.Builder(this)
                .setTarget(new ViewTarget(findViewById(R.id.f_add)))
                .setContentTitle("TUTORIAL: Agregar enlaces")
                .setStyle(R.style.CustomShowcaseTheme)
                .setContentText("Para agregar enlaces dale click al boton agregar.")
                .build();

        showcase2.overrideButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showcase2.hide();

                try {

                    openTourDesc();

                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Last tutorial step, on the synopsis view. Dismissing it stores "v" under tour_ficha_n, which
     * keeps openTourLinks from starting the tour again.
     */
    private void openTourDesc(){
        final ShowcaseView showcase2;
        showcase2 = new ShowcaseView.Builder(this)
                .setTarget(new ViewTarget(findViewById(R.id.textView4)))
                .setContentTitle("TUTORIAL: Sinopsis")
                .setStyle(R.style.CustomShowcaseTheme)
                .setContentText("Para leer la sinopsis completa dale un click.")
                .build();

        showcase2.overrideButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showcase2.hide();

                Widget.putDataPref(FichaNoSerie.this, "tour_ficha_n", "v");
            }
        });
    }

    /**
     * Writes the default index and urlstream values back to the preferences. It is called from
     * onCreate, onRestart, the home button, onBackPressed and onDestroy.
     */
    private void resetIndex() {
        Widget.putDataPref(FichaNoSerie.this,"index", getString(R.string.indexDefault));
        Widget.putDataPref(FichaNoSerie.this, "urlstream", getString(R.string.urlDefault));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        resetIndex();
    }

    /**
     * Vertical gradient from opaque black through translucent black to clear. GradientDrawable's
     * default top-to-bottom orientation darkens only the top edge, behind the action bar.
     */
    private void transBar(ActionBar actionBar) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColors(new int[]{Color.parseColor("#000000"),Color.parseColor("#99000000"),Color.parseColor("#00000000")});
        gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gd.setShape(GradientDrawable.RECTANGLE);

        actionBar.setBackgroundDrawable(gd);
    }

    private void setActionBar(){
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("");
        actionBar.setDisplayHomeAsUpEnabled(true);
        final ColorDrawable newColor = new ColorDrawable(ContextCompat.getColor(this, R.color.colorButton));
        transBar(actionBar);
        final NestedScrollView mainScrollView = findViewById(R.id.scroll);
        // Beyond 100 px of scroll the bar turns solid colorButton and shows the title; below that
        // it reverts to the gradient with no title. scrollY/100 is integer division, so a scroll
        // of 150 gives 1 and an alpha of 255.
        mainScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int scrollY = mainScrollView.getScrollY();

                if(scrollY>=100) {
                    actionBar.setTitle(titulo);
                    actionBar.setBackgroundDrawable(newColor);
                    float alpha = scrollY/100;
                    int alph = (int)(alpha*255);
                    newColor.setAlpha(alph);
                } else if (scrollY<100){
                    newColor.setAlpha(0);
                    actionBar.setTitle("");
                    transBar(actionBar);
                }
            }
        });
    }

    /**
     * Set in onCreate from "id_int". In this class it only chooses which layout to inflate.
     */
    private Boolean isPremium = false;

    private void setElements() {
        mTitulo = findViewById(R.id.titulo);
        mDescripcion = findViewById(R.id.textView4);
        mFecha = findViewById(R.id.textView);
        mCreador = findViewById(R.id.textView7);
        mActores = findViewById(R.id.textView9);
        mPuntuacion = findViewById(R.id.visitas);
        mActView = findViewById(R.id.textView8);
        mCreatView = findViewById(R.id.textView6);
        mPoster = findViewById(R.id.imagen);
        mPais = findViewById(R.id.textView21);
        mPeliculas = findViewById(R.id.textView24);
        mEmision = findViewById(R.id.emision);
        mRating = findViewById(R.id.imageView);
        mProgress = findViewById(R.id.progressBar10);

        mRecyclerView = findViewById(R.id.recycler_ficha);

        // A single progress dialog is shared by every lookup stage, and each stage shows or
        // dismisses this instance. It is built here, before any click can reach getEnlaces.
        mpd = new MyProgressDialog(FichaNoSerie.this, R.mipmap.ic_launcher);
        mpd.setCancelable(false);
        mpd.setCanceledOnTouchOutside(false);

        // Hidden until cargar's response sets either the more-titles label or the no-suggestions
        // text.
        mPeliculas.setVisibility(View.INVISIBLE);

        // Reads object.get(0). setArgs fills it later in the same onCreate, so no click can arrive
        // before the movie exists.
        mDescripcion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExtended(object.get(0).getDescripcion());
            }
        });

        Fuentes fuentes = new Fuentes(this);
        fuentes.setFonts_tv(mTitulo, mDescripcion, mFecha, mCreador, mActores, mPuntuacion, mActView, mCreatView, mPais);
    }

    /**
     * Builds the only Ficha this screen uses from the Intent. Missing extras default to emision
     * true, calidad 1 and temporada 1.
     */
    private void setArgs() {
        object.add(
                0,
                new Ficha(
                        getIntent().getStringExtra("id"),
                        getIntent().getStringExtra("titulo"),
                        getIntent().getStringExtra("poster"),
                        getIntent().getStringExtra("descripcion"),
                        getIntent().getStringExtra("fecha"),
                        getIntent().getStringExtra("creador"),
                        getIntent().getStringExtra("actores"),
                        getIntent().getStringExtra("puntuacion"),
                        getIntent().getStringExtra("temporadas"),
                        getIntent().getBooleanExtra("emision", true),
                        getIntent().getIntExtra("calidad", 1),
                        1,
                        getIntent().getIntExtra("temporada", 1),
                        getIntent().getStringExtra("fondo")
                ));

        serie = getIntent().getBooleanExtra("serie", false);
        duracion = getIntent().getStringExtra("duracion");
        pais = getIntent().getStringExtra("pais");

        // preparePosterNative fills the views from object and wires the poster and title clicks.
        // cargar then requests the suggestions asynchronously.
        preparePosterNative();
        cargar();
    }

    /**
     * Suggestions come from a search on at most the first six characters of the title: "El
     * Padrino" becomes "El Pad", then "El+Pad" after URL encoding. The request carries the key
     * from Consts.getCCC and the "sid" preference, with two-minute timeouts.
     */
    private void cargar(){
        mProgress.setVisibility(View.VISIBLE);
        AsyncHttpClient client = new AsyncHttpClient();
        String t="";

        final ObtRecursos recursos = new ObtRecursos();
        if(titulo.length()>6){
            t=titulo.substring(0,6);
        } else{
            t=titulo;
        }

        try {
            t= URLEncoder.encode(t,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String url = "https://playmax.mx/buscar.php?apikey=" +Consts.getCCC(FichaNoSerie.this)+"&sid=" + Widget.getDataPref(FichaNoSerie.this,"sid") + "&buscar=" + t + "&modo=[fichas]&ondr=1&limit=100&start=0";

        client.setConnectTimeout(120 * 1000);
        client.setResponseTimeout(120 * 1000);

        final Context ctx_t = this;

        client.post(url, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Only status 200 builds the grid. openTourLinks runs after any response,
                // successful or not.
                if(statusCode==200){
                    mProgress.setVisibility(View.INVISIBLE);

                    // The body is XML; ObtRecursos parses its JSON conversion into Ficha objects.
                    XmlToJson xmlToJson = new XmlToJson.Builder(new String(responseBody)).build();

                    ArrayList<Ficha> objects = recursos.obtFichaHomeJSON(xmlToJson.toJson(), 1);

                    if(objects!=null){
                        if(objects.size()>0){
                            // Four columns on a tablet, three otherwise.
                            int nCols=Utils.isTablet(ctx_t)? 4: 3;

                            // The parsed list passes through Format.filtrarPeliculas, then through
                            // Format.filtrarById with this movie's id, and only then reaches the
                            // adapter.
                            defFichas = Format.filtrarById(
                                    Format.filtrarPeliculas(objects), object.get(0).getId()
                            );

                            GridLayoutManager manager = new GridLayoutManager(ctx_t, nCols);
                            mRecyclerView.setLayoutManager(manager);
                            mRecyclerView.setNestedScrollingEnabled(false);
                            mRecyclerView.setHasFixedSize(true);
                            mRecyclerView.setItemViewCacheSize(20);
                            mRecyclerView.setDrawingCacheEnabled(true);
                            mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                            adapter = new MultiViewTypeAdapter(
                                    defFichas, ctx_t, null, true, null, null, false,false
                            );

                            mRecyclerView.setAdapter(adapter);
                            mProgress.setVisibility(View.INVISIBLE);
                            mPeliculas.setText(getString(R.string.more));
                            mPeliculas.setVisibility(View.VISIBLE);
                        }else{
                            mPeliculas.setText(getString(R.string.no_suggs));
                            mPeliculas.setVisibility(View.VISIBLE);
                        }
                    }else{
                        mPeliculas.setText(getString(R.string.no_suggs));
                        mPeliculas.setVisibility(View.VISIBLE);

                        Toast.makeText(ctx_t, getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                    }
                }

                openTourLinks();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failed request hides the spinner but leaves mPeliculas invisible.
                mProgress.setVisibility(View.INVISIBLE);

                openTourLinks();
            }
        });
    }

    private  MyProgressDialog mpd;

    /**
     * The poster view loads the fondo address, not the poster extra, and shows the launcher icon
     * both as placeholder and on error.
     */
    private void preparePosterNative() {
        Picasso.with(this)
                .load(object.get(0).getFondo())
                .error(R.mipmap.ic_launcher)
                .placeholder(R.mipmap.ic_launcher)
                .into(mPoster);

        mTitulo.setText(object.get(0).getTitulo());

        // A duration of "0" shows only the date, such as " 2001". Any other duration gives " 2001
        // - 120 " followed by the minutes string and a trailing space.
        mFecha.setText(duracion.equals("0")?" "+object.get(0).getFecha():" "+object.get(0).getFecha()+" - "+duracion+" "+getString(R.string.minutes)+" ");
        mActores.setText(object.get(0).getActores());
        mCreador.setText(object.get(0).getCreador());
        mDescripcion.setText(object.get(0).getDescripcion());
        mPuntuacion.setText(object.get(0).getPuntuacion());
        mPais.setText(pais);

        // Tapping the poster sets stream to true, so the lookup chain started by getEnlaces ends
        // in playback.
        mPoster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!mpd.isShowing()) mpd.show();
                stream = true;
                getEnlaces();
            }
        });

        // Tapping the title opens ListaEnlaces for this movie with an empty chapter list, empty
        // season and index, and "0" for episodes and chapter.
        mTitulo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Capitulo> tmp_list = new ArrayList<>();
                ctx.startActivity(
                        new Intent(ctx, ListaEnlaces.class)
                                .putExtra("titulo", "")
                                .putExtra("capitulos", tmp_list)
                                .putExtra("puntuacion", object.get(0).getPuntuacion())
                                .putExtra("fondo", object.get(0).getFondo())
                                .putExtra("poster", object.get(0).getPoster())
                                .putExtra("index", "")
                                .putExtra("temporada", "")
                                .putExtra("serieid", object.get(0).getId())
                                .putExtra("serietit", object.get(0).getTitulo())
                                .putExtra("episodios", "0")
                                .putExtra("capitulo", "0")
                );
            }
        });
    }

    /**
     * A "player" preference of "L" uses OfflinePlayer with {link, title}. Any other
     * value, or an exception such as a missing preference, falls back to MoviePlayer.
     */
    private void starActivityNow(final ArrayList<String> result) {
        Intent intent;
        try{
            if (Widget.getDataPref(FichaNoSerie.this,"player").equals("L")) {
                String[] pi={result.get(0), object.get(0).getTitulo()};
                intent = new Intent(FichaNoSerie.this, OfflinePlayer.class).putExtra("EXTRA_CODE",pi);
            } else {


                intent = new Intent(FichaNoSerie.this, MoviePlayer.class);

            }
        }catch(Exception e){
            intent = new Intent(FichaNoSerie.this, MoviePlayer.class);
        }

        // The unresolved playLink, not the resolved address, is stored as airlink, and only for
        // these five hosts. Any other host clears it.
        String host = Utils.getStreamHost(playLink);
        if(host.equals("streamcloud") ||
                host.equals("openload") ||
                host.equals("streamango") ||
                host.equals("vidoza") ||
                host.equals("gamovideo")) {
            Widget.putDataPref(FichaNoSerie.this, "airlink", playLink);
        } else {
            Widget.putDataPref(FichaNoSerie.this, "airlink", "");
        }

        // The player receives the resolved address as "link", along with the movie's title,
        // rating, poster, id and fondo.
        startActivity(
                intent
                        .putExtra("titulo", object.get(0).getTitulo())
                        .putExtra("puntuacion", object.get(0).getPuntuacion())
                        .putExtra("poster", object.get(0).getPoster())
                        .putExtra("id", object.get(0).getId())
                        .putExtra("fondo", object.get(0).getFondo())
                        .putExtra("link", result.get(0))
        );
    }

    /**
     * Reads every link under this movie's "enlaces" node once and keeps those whose audio equals
     * the "lang" preference. Each child must contain all seven fields, because every value is read
     * with toString(). Kept links go to getUrl; an empty result or a cancelled read moves on to
     * the external search under titulo.
     */
    private void cargarChecked() {
        final String _lang = Widget.getDataPref(FichaNoSerie.this,"lang");

        final DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
        databaseReference.child("peliculas").child(object.get(0).getId()).child("enlaces").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The dialog shown by cargarStack is closed before either branch. ExternalRunner
                // shows it again itself.
                mpd.dismiss();

                ArrayList<Enlace> _elinks = new ArrayList<>();

                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    String host = child.child("host").getValue().toString();
                    String audio = child.child("audio").getValue().toString();
                    String sub = child.child("sub").getValue().toString();
                    String link = child.child("link").getValue().toString();
                    String autor = child.child("autor").getValue().toString();
                    String calidad = child.child("calidad").getValue().toString();
                    String sonido = child.child("sonido").getValue().toString();

                    if(audio.equals(_lang)) {
                        _elinks.add(new Enlace(
                                host,
                                audio,
                                sub,
                                link,
                                0,
                                0,
                                0,
                                autor,
                                calidad,
                                sonido
                        ));
                    }
                }

                if(_elinks.size()>0) {
                    getUrl(_elinks);
                } else {
                    new ExternalRunner(FichaNoSerie.this,
                            titulo).execute();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                mpd.dismiss();

                new ExternalRunner(FichaNoSerie.this,
                        titulo).execute();
            }
        });
    }

    /**
     * Second source in the chain, after the playmax.mx list comes back empty. The progress dialog
     * shown here is dismissed by whichever callback ends the chain.
     */
    private void cargarStack() {
        mpd.show();

        try {

            DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
            // Whatever this first read returns, cargarChecked does the real work. Only a cancelled
            // read or a thrown exception goes straight to the external search.
            databaseReference.child("peliculas").child(object.get(0).getId()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    cargarChecked();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    mpd.dismiss();

                    new ExternalRunner(FichaNoSerie.this,
                            titulo).execute();
                }
            });

        } catch (Exception e) {
            mpd.dismiss();

            new ExternalRunner(FichaNoSerie.this,
                    titulo).execute();
        }
    }

    /**
     * Searches an external page for a title on a background thread and picks the result whose
     * caption matches. As a static nested class, it reaches the activity only through the weak
     * reference.
     */
    private static class ExternalRunner extends AsyncTask<Void, Void, Document> {
        private String _title;
        private WeakReference<FichaNoSerie> activityReference;

        ExternalRunner(FichaNoSerie _this, String title) {
            activityReference = new WeakReference<>(_this);
            _title = title;
        }

        @Override
        protected Document doInBackground(Void... params) {
            Document doc = null;

            try{
                // The title is trimmed and URL-encoded, with a 90-second timeout. Any IOException
                // leaves doc null, which leads to the fallback in onPostExecute.
                doc = Jsoup
                        .connect("https://pepecine.io/donde-ver?q="+URLEncoder.encode(_title.trim(), "UTF-8"))
                        .timeout(90000)
                        .parser(Parser.htmlParser())
                        .get();
            } catch (IOException ignored){
            }

            return doc;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs right after execute, while the caller still holds the activity, and shows the
            // shared dialog.
            activityReference.get().mpd.show();
        }

        @Override
        protected void onPostExecute(Document doc) {
            if (activityReference.get() == null || activityReference.get().isFinishing()) return;  // the user has left
            activityReference.get().mpd.dismiss();

            // A null page, a page with the site's no-match message, or a page without figcaption
            // elements all go to the fallback below.
            if(doc!=null && !doc.toString().contains("no puede encontrar ninguna película que coincida con su busqueda") && doc.toString().contains("figcaption")) {
                Elements search = doc.select("figcaption");

                String link = null;

                if(search.size()>0) {
                    Collator col = Collator.getInstance();
                    // PRIMARY strength ignores differences of accent and case, so "Amélie" and
                    // "amelie" compare equal. The href must also contain "ver-pelicula", and the
                    // first caption that matches wins.
                    col.setStrength(Collator.PRIMARY);

                    for (Element el : search) {
                        String title_ = el.attr("title").trim();
                        String link_ = el.select("a").attr("href");

                        if (col.compare(title_.toLowerCase(), _title.trim().toLowerCase()) == 0 && link_.contains("ver-pelicula")) {
                            link = link_;
                            break;
                        }
                    }

                    if(link!=null) {
                        activityReference.get().startTask(link);
                    } else {
                        // A value of "-" for isrunnec means researchOriginal has already run for
                        // this screen. A second miss therefore ends in the request dialog instead
                        // of another search, and the two fallbacks below follow the same rule.
                        if(Widget.getDataPref(activityReference.get(), "isrunnec").equals("-")) {
                            activityReference.get().showRequest();
                        } else {
                            activityReference.get().researchOriginal();
                        }
                    }
                } else {
                    if(Widget.getDataPref(activityReference.get(), "isrunnec").equals("-")) {
                        activityReference.get().showRequest();
                    } else {
                        activityReference.get().researchOriginal();
                    }
                }
            } else {
                if(Widget.getDataPref(activityReference.get(), "isrunnec").equals("-")) {
                    activityReference.get().showRequest();
                } else {
                    activityReference.get().researchOriginal();
                }
            }
        }
    }

    /**
     * First stage of the chain. It asks the server for this movie's links with cid=0 and
     * one-minute timeouts. A non-empty list goes to getUrl, an empty one to the Firebase stages,
     * and a null parse result only shows the error toast.
     */
    private void getEnlaces() {
        AsyncHttpClient client = new AsyncHttpClient();

        final ObtRecursos recursos = new ObtRecursos();

        String url = "https://playmax.mx/c_enlaces_n.php?apikey=" +Consts.getCCC(FichaNoSerie.this)+"&sid=" + Widget.getDataPref(ctx,"sid") + "&ficha=" + object.get(0).getId() + "&cid=0";
        client.setConnectTimeout(60 * 1000);
        client.setResponseTimeout(60 * 1000);

        client.post(url, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if(statusCode==200){
                    // Closed before the next stage starts; AsyncTaskRunner and cargarStack open
                    // the dialog again themselves.
                    mpd.dismiss();

                    XmlToJson xmlToJson = new XmlToJson.Builder(new String(responseBody)).build();

                    ArrayList<Enlace> enlaces = recursos.obtEnlacesJSON(xmlToJson.toJson(), 1);

                    if(enlaces!=null){
                        if(enlaces.size()>0){
                            getUrl(enlaces);
                        } else {
                            cargarPreStack();
                        }
                    }else{
                        Toast.makeText(ctx, getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                    }
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                mpd.dismiss();
                Toast.makeText(ctx, getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void cargarPreStack(){
        cargarStack();
    }

    /**
     * Keeps the links in idioma whose host equals the "defserver" preference, then returns the
     * address of the first one with the highest rating. Ratings [3, 5, 5] sort to a maximum of 5,
     * so the second link wins. If no link matches, the array is empty, both loops are skipped and
     * the method returns null.
     */
    private String getMejorEnlace(ArrayList<Enlace> enlacesTotal, String idioma){
        ArrayList<Enlace> enlaces = new ArrayList<>();

        String defServer = Widget.getDataPref(ctx, "defserver");

        for(int c=0; c<enlacesTotal.size(); c++){
            if(enlacesTotal.get(c).getIdioma().equals(idioma)){
                if(enlacesTotal.get(c).getHost().equals(defServer)) enlaces.add(enlacesTotal.get(c));
            }
        }

        int[] ratings = new int[enlaces.size()];

        for(int i=0; i<ratings.length; i++){
            ratings[i]=enlaces.get(i).getValoracion();
        }

        Arrays.sort(ratings);

        // ratings is sorted but enlaces keeps its original order, so ties go to the earliest link
        // in the list.
        for(int i=0; i<ratings.length; i++){
            if(enlaces.get(i).getValoracion()==ratings[ratings.length-1]){
                return enlaces.get(i).getUrl();
            }
        }

        return null;
    }

    /**
     * Picks the link for the "lang" preference and starts AsyncTaskRunner with its seven inputs in
     * the order it expects. The season is sent one lower than stored, so the default of 1 goes out
     * as "0".
     */
    private void getUrl(ArrayList<Enlace> enlacesTotal) {
        String titulo = object.get(0).getTitCap();
        String enlace = getMejorEnlace(enlacesTotal, Widget.getDataPref(FichaNoSerie.this,"lang"));
        String capitulo = String.valueOf(object.get(0).getCapitulo());
        String temporada = String.valueOf(object.get(0).getTemporada()-1);
        String id=object.get(0).getId();
        String t_t = object.get(0).getTitulo();
        String fondo = object.get(0).getFondo();

        // Stored before the task runs, so starActivityNow can read the unresolved link later.
        playLink = enlace;

        new AsyncTaskRunner(FichaNoSerie.this).execute(enlace, titulo, capitulo, temporada, id, t_t, fondo);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_ficha_no_serie, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returns the result of File.delete; any exception counts as false.
     */
    private Boolean deleteFile(String path, int op) {
        try {
            File file = new File(path);
            return file.delete();
        }catch (Exception e){
        }

        return false;
    }

    /**
     * Runs whenever the menu is prepared, so the download icon tracks whether the file exists. For
     * id 123 and title "El Padrino" it looks for "123@ _ El-Padrino" in the app's external
     * Downloads folder.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item1 = menu.findItem(R.id.f_down);

        String tituloA = titulo.replace(' ', '-');

        String fileName =  object.get(0).getId() + "@ _ " + tituloA;

        File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + fileName);

        if(file.exists()){
            item1.setIcon(getDrawable(R.drawable.ic_check_circle_white_24dp));
        } else {
            item1.setIcon(getDrawable(R.drawable.ic_file_download_white_24dp));
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Confirmation before a link request. SOLICITAR writes the request to Firebase and then shows
     * the notice that it was received. mostrar runs as soon as this dialog opens, whichever button
     * is pressed later.
     */
    private void showRequestSol(){
        AlertDialog.Builder builder = new AlertDialog.Builder(FichaNoSerie.this);
        builder.setMessage("Antes de solicitar un enlace asegurate de que has comprobado la lista de enlaces manualmente.");
        builder.setCancelable(false);

        builder.setNegativeButton("SOLICITAR", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                processToSolPelis();
                showRequestV2();
            }
        });

        builder.setPositiveButton("CANCELAR", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.create().show();

        mostrar();
    }

    /**
     * Opens AgregarEnlace for a movie: the season and episode fields get "-" and directo is true.
     */
    private void addNewLink(){
        startActivity(new Intent(FichaNoSerie.this, AgregarEnlace.class)
                .putExtra("serieid", object.get(0).getId())
                .putExtra("temporada", "-")
                .putExtra("episodios", "-")
                .putExtra("episodio", "-")
                .putExtra("directo", true)
                .putExtra("titulo", object.get(0).getTitulo()));
    }

    /**
     * Last stop of the lookup chain when no link was found. The dialog is cancelable, so back or a
     * touch outside closes it without doing anything.
     */
    private void showRequest(){
        AlertDialog.Builder builder = new AlertDialog.Builder(FichaNoSerie.this);
        builder.setMessage("Enlaces no disponibles. Para cancelar toca la pantalla o pulsa el boton atras.");
        builder.setCancelable(true);

        builder.setNegativeButton("SOLICITAR ENLACE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                showRequestSol();
            }
        });

        builder.setPositiveButton(getString(R.string.m_add).toUpperCase(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                addNewLink();
            }
        });

        builder.create().show();
    }

    /**
     * Loads an interstitial using the "id_int" preference as the ad unit id and shows it as soon
     * as it loads. All three listener callbacks set mInterstitialAd to null, so a single load
     * shows at most once.
     */
    public void mostrar() {
        String id_ = Widget.getDataPref(FichaNoSerie.this, "id_int");

        mInterstitialAd = new InterstitialAd(FichaNoSerie.this);
        mInterstitialAd.setAdUnitId(id_);
        adRequest = new AdRequest.Builder().build();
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
            public void onAdFailedToLoad(int i) {
                mInterstitialAd = null;
            }
        });
    }

    private void processToSolPelis() {
        // The key is id + "-" + title with spaces and the characters a key cannot hold (. # $ [ ])
        // as underscores, e.g. "123-El_Padrino". Repeated requests for the same movie overwrite
        // the same node.
        String key = object.get(0).getId() + "-" + object.get(0).getTitulo().replaceAll("[ .#$\\[\\]]","_");
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
        DatabaseReference databaseReference1 = databaseReference.child("nolinks").child("peliculas").child(key);
        databaseReference1.child("usuario").setValue(Widget.getDataPref(FichaNoSerie.this, "usr"));
        databaseReference1.child("fecha").setValue(Format.getCurrTime());
        databaseReference1.child("lang").setValue(Widget.getDataPref(FichaNoSerie.this, "lang"));
    }

    private void showRequestV2(){
        AlertDialog.Builder builder = new AlertDialog.Builder(FichaNoSerie.this);
        builder.setMessage("Hemos recibido tu solicitud de enlace. Ten en cuenta que por el exceso de solicitudes que recibimos podemos tardar hasta un maximo de 48 horas en agregar el enlace. Si pasado ese tiempo no se agrega el enlace es porque no esta disponible en castellano.");
        builder.setCancelable(false);

        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        MenuItemCompat.getActionView(item);

        // The home button clears the index values before closing, the same as onBackPressed.
        if (id == android.R.id.home) {
            resetIndex();
            finish();

            return true;
        }
        switch (id) {
            case R.id.f_search:
                startActivity(new Intent(FichaNoSerie.this, SearchActivity.class));
                return true;
            case R.id.f_share:
                // The shared text is the server scheme followed by the site path and the movie id.
                startActivity(Intent.createChooser(Widget.shareText(server+"://playmax.mx/f" +object.get(0).getId(), FichaNoSerie.this), "PlayM Lite"));
                return true;
            // Uses the same file name as onPrepareOptionsMenu. If the file exists, it is deleted
            // and its download is removed from DownloadManager when dwId is known. Otherwise a
            // lookup starts with stream set to false, so the resolved address is downloaded
            // instead of played.
            case R.id.f_down:
                String tituloA = titulo.replace(' ', '-');

                String fileName =  object.get(0).getId() + "@ _ " + tituloA;

                File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + fileName);

                if(file.exists()){
                    if(deleteFile(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)+"/"+fileName,1)){
                        item.setIcon(R.drawable.ic_file_download_white_24dp);

                        try {
                            if (dwId != null) {
                                dwId.getDownloadManager().remove(dwId.getDownloadReference());
                            } else {
                                Toast.makeText(ctx, getString(R.string.p_err), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(ctx, getString(R.string.p_err), Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    stream = false;
                    // Kept so descargarPelicula can change this item's icon once the download
                    // starts or fails.
                    menuItem = item;

                    if(mpd!=null && !mpd.isShowing()) mpd.show();

                    getEnlaces();
                }

                return true;
            case R.id.f_add:
                addNewLink();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * menuItem is set only by the download branch, which is why it is checked for null.
     */
    private void setItemMenu(final int id) {
        if (menuItem != null) {
            menuItem.setIcon(id);
        }
    }


    private void showResult(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(FichaNoSerie.this);
        builder.setMessage(message);
        builder.setCancelable(false);

        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * Passes dLink to Utils.downloadFile with the hyphenated title and the movie id. A download
     * reference of -1 is reported as lack of storage and a null handle as a general error.
     * Otherwise the icon becomes a check mark and a progress toast appears.
     */
    private void descargarPelicula() {
        dwId = Utils.downloadFile(dLink, FichaNoSerie.this, titulo.replace(' ', '-'), object.get(0).getId(), "", 2);

        FichaNoSerie.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dwId != null) {
                    if(dwId.getDownloadReference() == -1) {
                        setItemMenu(R.drawable.ic_file_download_white_24dp);
                        showResult(getString(R.string.no_storage));
                    } else {
                        setItemMenu(R.drawable.ic_check_circle_white_24dp);
                        Toast.makeText(FichaNoSerie.this,  getString(R.string.down_prog), Toast.LENGTH_LONG).show();
                    }
                } else {
                    setItemMenu(R.drawable.ic_file_download_white_24dp);
                    Toast.makeText(FichaNoSerie.this, getString(R.string.p_err), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The shared progress dialog is closed whenever the activity pauses, so it does not stay
        // over a screen the user has left.
        mpd.dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        resetIndex();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        resetIndex();
        finish();
    }


    /**
     * Opens the movie page found by ExternalRunner in AsyncRunnerLinks.
     */
    private void startTask(final String link) {
        new FichaNoSerie.AsyncRunnerLinks(FichaNoSerie.this, link).execute();
    }

    /**
     * Downloads one movie page and pulls the links out of its tables. It stores each link under
     * the movie in Firebase, then plays or downloads the best one through getUrl.
     */
    private static class AsyncRunnerLinks extends AsyncTask<Void, Void, Document> {
        private String _link;
        private WeakReference<FichaNoSerie> activityReference;

        AsyncRunnerLinks(FichaNoSerie _this, String link) {
            activityReference = new WeakReference<>(_this);
            _link = link;
        }

        @Override
        protected Document doInBackground(Void... params) {
            Document doc = null;

            try{
                doc = Jsoup
                        .connect(_link)
                        .timeout(90000)
                        .parser(Parser.htmlParser())
                        .get();
            } catch (IOException ignored){
            }

            return doc;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activityReference.get().mpd.show();
        }

        @Override
        protected void onPostExecute(Document doc) {
            if (activityReference.get() == null || activityReference.get().isFinishing()) return;  // the user has left
            // The page must mention "videos" and contain an element with id test. Anything else
            // goes to the same fallback that ExternalRunner uses.
            if(doc!=null && doc.toString().contains("videos") && doc.getElementById("test")!=null){
                Elements elem = doc.getElementById("test").select("table");

                ArrayList<Enlace> enlaces = new ArrayList<>();

                for(int n = 0; n < elem.size(); n++){
                    // The first table is skipped; each later table is read as one link row.
                    if(n>0) {
                        try {
                            Element e_ = elem.get(n);

                            // The link is the third comma-separated part of the data-bind
                            // attribute on the anchor in the row's first cell. A part without
                            // "http" is dropped, and the kept part has its quotes and spaces
                            // removed below.
                            String link = e_.getElementsByTag("tr").get(0).getElementsByTag("td").get(0).getElementsByTag("a").attr("data-bind").split(",")[2];

                            link = link.contains("http")?link:null;

                            if(link!=null){
                                // The language is the text of the table's second b element. The
                                // second cell's text goes in the position cargarChecked uses for
                                // calidad, and the "usr" preference becomes the author.
                                String idioma = e_.getElementsByTag("b").get(1).text().trim();
                                String host = Utils.getStreamHost(link);
                                String data = e_.getElementsByTag("tr").get(0).getElementsByTag("td").get(1).text();
                                String usuario = Widget.getDataPref(activityReference.get(), "usr");
                                String sub = "";

                                link = link.replaceAll("'","").replaceAll(" ","");

                                enlaces.add(
                                        new Enlace(
                                                host,
                                                idioma,
                                                sub,
                                                link,
                                                0,
                                                0,
                                                0,
                                                usuario,
                                                data,
                                                ""
                                        ));
                            }
                        } catch (IndexOutOfBoundsException ignored) {
                            // A table not in the shape of a link row is passed over.
                        }
                    }
                }

                activityReference.get().mpd.dismiss();

                // Each link is first pushed to Firebase, where cargarChecked can find it on a
                // later lookup; getUrl then picks one from this list. A page that yields no usable
                // row shows the request dialog.
                if(enlaces.size()>0) {
                    for(Enlace enl: enlaces) {
                        activityReference.get().processToPushPelis(enl);
                    }

                    activityReference.get().getUrl(enlaces);
                } else {
                    activityReference.get().showRequest();
                }
            } else {
                activityReference.get().mpd.dismiss();

                if(Widget.getDataPref(activityReference.get(), "isrunnec").equals("-")) {
                    activityReference.get().showRequest();
                } else {
                    activityReference.get().researchOriginal();
                }
            }
        }
    }

    /**
     * Appends one link under peliculas/<id>/enlaces with a push key, using the field names
     * cargarChecked reads back. sonido is always written as "-".
     */
    private void processToPushPelis(Enlace enl) {
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
        DatabaseReference databaseReference1 = databaseReference.child("peliculas").child(object.get(0).getId()).child("enlaces").push();

        databaseReference1.child("audio").setValue(enl.getIdioma());
        databaseReference1.child("autor").setValue(enl.getAutor());
        databaseReference1.child("calidad").setValue(enl.getCalidad());
        databaseReference1.child("host").setValue(enl.getHost());
        databaseReference1.child("link").setValue(enl.getUrl());
        databaseReference1.child("sonido").setValue("-");
        databaseReference1.child("sub").setValue(enl.getSubtitulos());
    }

    /**
     * Fetches this movie's record to get its original title and runs ExternalRunner again with it.
     * isrunnec is set to "-" on status 200 and on failure, so the next miss in ExternalRunner or
     * AsyncRunnerLinks shows the request dialog instead of searching again. A null title only
     * shows the error toast.
     */
    private void researchOriginal(){
        AsyncHttpClient client = new AsyncHttpClient();

        final ObtRecursos recursos = new ObtRecursos();

        String url = "https://playmax.mx/ficha.php?api_in_new_structure=1&apikey=" +Consts.getCCC(FichaNoSerie.this)+"&sid=" + Widget.getDataPref(FichaNoSerie.this,"sid") + "&f=" + object.get(0).getId();
        client.setConnectTimeout(120 * 1000);
        client.setResponseTimeout(120 * 1000);
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if(statusCode==200){
                    Widget.putDataPref(ctx, "isrunnec", "-");

                    XmlToJson xmlToJson = new XmlToJson.Builder(new String(responseBody)).build();

                    String originalTitle = recursos.getOriginalTitle(xmlToJson.toJson());

                    if(originalTitle!=null){
                        new ExternalRunner(FichaNoSerie.this,
                                originalTitle).execute();
                    }else{
                        Toast.makeText(ctx, getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                    }
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Widget.putDataPref(ctx, "isrunnec", "-");
                Toast.makeText(ctx, getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void getUrl(String link) {
    }
}
