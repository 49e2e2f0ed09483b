/*
 * Shows the detail screen of a title passed in the launching Intent, lists its episodes season by
 * season, and finds a playable stream when the poster is tapped. The episode list comes from an
 * HTTP POST whose XML reply is converted to JSON. Picking a season in the spinner filters that
 * list into the RecyclerView and records the episode ids that link lookup needs. Playback tries
 * three sources in turn: the remote link list, links stored in Firebase, then a scrape of an
 * external search site, each falling through to the next. The best link goes to a host-specific
 * resolver task and then to a player activity. Much state lives in static fields and in
 * preferences written through Widget (respurl, isrunnec, airlink, index), so the order of these
 * calls matters.
 */
package mx.zentarix.playmlite.android.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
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

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;

import mx.zentarix.playmlite.android.R;
import mx.zentarix.playmlite.android.data.ObtRecursos;
import mx.zentarix.playmlite.android.models.Capitulo;
import mx.zentarix.playmlite.android.models.Enlace;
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

public class Ficha extends AppCompatActivity {

    private TextView mTitulo, mDescripcion, mFecha, mCreador, mActores, mPuntuacion, mActView, mCreatView;
    private TextView mDuracion, mPais;
    private ImageView mPoster, mEmision, mRating;
    private Spinner mSeasions;
    private RecyclerView mRecyclerView;
    private ProgressBar mProgress;
    /**
     * Every episode of every season from the last successful fetch in getSeasonsList; the
     * per-season views are derived from it by filterSeason.
     */
    private ArrayList<Capitulo> list = new ArrayList<>();
    /**
     * Holds exactly one entry, at index 0: the title built in setArgs. Every object.get(0) call
     * depends on setArgs having run first.
     */
    private ArrayList<mx.zentarix.playmlite.android.models.Ficha> object = new ArrayList<>();
    /**
     * Static, so it is shared by every instance of this screen. It is assigned only when the
     * poster is tapped and is read by starActivityNow at index currCap - 1.
     */
    private static ArrayList<Capitulo> playList;
    /**
     * Episode ids of the selected season, rebuilt by prepare and passed to both the row adapter
     * and the player.
     */
    private static ArrayList<String> episodios;
    private int temporada;
    /**
     * titulo is set in onCreate and shown by the scroll listener once the action bar turns solid;
     * duracion and pais come from the Intent in setArgs.
     */
    private static String duracion, pais, titulo;
    private static Boolean serie, playNext = false;
    /**
     * capitulos is the episode count of the selected season. currCap stays at its initial 1 in
     * this class, so playback, link requests and pushed links all refer to the first episode of
     * the season.
     */
    private static int capitulos, currCap = 1;
    /**
     * URL scheme used only to build the share link; onCreate overwrites it from the "http"
     * preference.
     */
    private String server = "https";
    /**
     * Episode ids of the selected season, filled by setCurrSeasonLinks. getEnlaces sends the first
     * of them, so a season must have been selected before the poster is tapped.
     */
    private ArrayList<String> enlaces;

    private InterstitialAd mInterstitialAd;
    private AdRequest adRequest;
    private Boolean isPremium = false;

    /**
     * Single progress dialog shared by the HTTP callbacks and all three AsyncTasks; each path that
     * shows it is expected to dismiss it.
     */
    private MyProgressDialog mpd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A window feature must be requested before setContentView. The overlay lets content
        // scroll under the action bar, which setActionBar fades from a gradient to a solid colour.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        String id_int = Widget.getDataPref(Ficha.this, "id_int");

        // Premium means the stored id_int exists and is shorter than 10 characters; for example, a
        // null or 20-character value selects the ad layout.
        isPremium = id_int != null && id_int.length() < 10;

        if (isPremium) {
            setContentView(R.layout.activity_ficha);
        } else {
            setContentView(R.layout.activity_ficha_ads);

            // The banner view only exists in the ad layout, so it is looked up and loaded only in
            // this branch.
            AdView adView = (AdView)findViewById(R.id.av_bottom_banner);

            AdRequest request = new AdRequest.Builder().build();
            adView.loadAd(request);
        }

        titulo = getIntent().getStringExtra("titulo");

        // Only the value "PML1" gives the https scheme; any other stored value gives http.
        server = Widget.getDataPref(this, "http").equals("PML1") ? "https" : "http";

        // Clearing isrunnec re-arms the single retry that researchOriginal performs with the
        // original title. Clearing airlink drops a link left from an earlier playback.
        Widget.putDataPref(this, "isrunnec", "");
        Widget.putDataPref(this, "airlink", "");
        resetIndex();
        Widget.putDataPref(this, "timeview", getString(R.string.urlDefault));

        // setElements must run before setArgs, because setArgs fills the views that setElements
        // looks up and its network call uses mpd.
        setActionBar();
        setElements();
        setArgs();
    }

    /**
     * Third step of the tutorial chain. It points at the season spinner, and its button opens the
     * add-link step.
     */
    private void openTourLinksNow() {
        final ShowcaseView showcase = new ShowcaseView.Builder(Ficha.this)
                .setTarget(new ViewTarget(findViewById(R.id.spinner)))
                .setContentTitle("TUTORIAL: Enlaces")
                .setContentText("Para abrir la lista de enlaces de un capitulo, dale click al titulo del capitulo (El boton play es para la reproduccion rapida y no siempre funciona)")
                .setStyle(R.style.CustomShowcaseTheme)
                .build();

        showcase.overrideButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showcase.hide();
                try {
                    openTourAdd();
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Full-synopsis dialog opened by tapping the description; it closes on its button, on back, or
     * on an outside touch.
     */
    private void showExtended(String texto) {
        final Dialog ventana = new Dialog(this);
        ventana.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ventana.setCancelable(true);
        ventana.setCanceledOnTouchOutside(true);
        ventana.setContentView(R.layout.desc_prompt);
        TextView desc = (TextView)ventana.findViewById(R.id.subtitulo);
        desc.setText(texto);
        Button cerrar = (Button)ventana.findViewById(R.id.custom_dialog_btn_cancel);
        cerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ventana.dismiss();
            }
        });
        ventana.show();
    }

    /**
     * Entry point of the tutorial. It runs only while tour_ficha is null or empty. The steps run
     * play, links, add, synopsis, and each step is started from the previous step's button.
     */
    private void openTourLinks() {
        String tour_ficha = Widget.getDataPref(Ficha.this, "tour_ficha");

        // Any exception while building a step ends the tutorial quietly, and tour_ficha stays
        // unset, so the tutorial is offered again next time.
        if (tour_ficha == null || tour_ficha.equals("")) {
            try {
                openTourPlay();
            } catch (Exception ignored) {
            }
        }
    }

    private void openTourPlay() {
        final ShowcaseView showcase = new ShowcaseView.Builder(Ficha.this)
                .setTarget(new ViewTarget(findViewById(R.id.imageView5)))
                .setContentTitle("TUTORIAL: Reproduccion rapida")
                .setStyle(R.style.CustomShowcaseTheme)
                .setContentText("Para reproducir rapidamente el primer capitulo de la temporada actual (La que esta puesta), dale click al boton play (A veces no hay enlaces para la reproduccion rapida en cuyo caso tendras que abrir la lista de enlaces del capitulo que deseas ver)")
                .build();

        showcase.overrideButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showcase.hide();
                openTourLinksNow();
            }
        });
    }

    private void openTourAdd() {
        final ShowcaseView showcase = new ShowcaseView.Builder(Ficha.this)
                .setTarget(new ViewTarget(findViewById(R.id.f_add)))
                .setContentTitle("TUTORIAL: Agregar enlaces")
                .setStyle(R.style.CustomShowcaseTheme)
                .setContentText("Para agregar enlaces dale click al boton agregar (Se establecera la temporada actual como la principal)")
                .build();

        showcase.overrideButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showcase.hide();

                try {
                    openTourDesc();
                } catch (Exception ignored) {
                }
            }
        });
    }

    private void openTourDesc() {
        final ShowcaseView showcase = new ShowcaseView.Builder(Ficha.this)
                .setTarget(new ViewTarget(findViewById(R.id.textView4)))
                .setContentTitle("TUTORIAL: Sinopsis")
                .setStyle(R.style.CustomShowcaseTheme)
                .setContentText("Para leer la sinopsis completa dale un click.")
                .build();

        showcase.overrideButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showcase.hide();

                // The tutorial is marked as seen only when its last step is dismissed.
                Widget.putDataPref(Ficha.this, "tour_ficha", "v");
            }
        });
    }

    /**
     * Puts the index and urlstream preferences back to their defaults. It is called on create,
     * restart, destroy, back and home, so no stale playback position survives this screen.
     */
    private void resetIndex() {
        Widget.putDataPref(Ficha.this, "index", getString(R.string.indexDefault));
        Widget.putDataPref(Ficha.this, "urlstream", getString(R.string.urlDefault));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        resetIndex();
    }

    private void getUrl(String url) {
        starActivityNow(url);
    }

    private String playLink = "";

    /**
     * Chooses the player: the "L" preference opens OfflinePlayer with a [link, "series - episode"]
     * array; any other value opens VideoPlayerActivity.
     */
    private void starActivityNow(String link) {
        Intent i;

        try {
            if (Widget.getDataPref(Ficha.this, "player").equals("L")) {
                String[] array = {link, object.get(0).getTitulo() + " - " + playList.get(currCap - 1).getTitCap()};
                i = new Intent(Ficha.this, OfflinePlayer.class);
                i.putExtra("EXTRA_CODE", array);
            } else {
                i = new Intent(Ficha.this, VideoPlayerActivity.class);
            }
        } catch (Exception ignored) {
            i = new Intent(Ficha.this, VideoPlayerActivity.class);
        }

        // playLink is the page URL given to the resolver, not the resolved stream. It is kept in
        // airlink only for the hosts listed here; otherwise airlink is cleared.
        String host = Utils.getStreamHost(playLink);

        if (host.equals("streamcloud") || host.equals("openload") || host.equals("streamango") || host.equals("vidoza") ||
                host.equals("gamovideo")) {
            Widget.putDataPref(this, "airlink", playLink);
        } else {
            Widget.putDataPref(this, "airlink", "");
        }

        // The season extra is zero-based (season 2 is sent as 1), and the episode index is currCap
        // - 1 within playList.
        startActivity(i.putExtra("titulo", playList.get(currCap - 1).getTitCap())
                .putExtra("link", link)
                .putExtra("showAd", "ad")
                .putExtra("index", currCap - 1)
                .putExtra("poster", object.get(0).getPoster())
                .putExtra("puntuacion", object.get(0).getPuntuacion())
                .putExtra("temporada", temporada - 1)
                .putExtra("serieid", object.get(0).getId())
                .putExtra("serietit", object.get(0).getTitulo())
                .putExtra("serieFondo", object.get(0).getFondo())
                .putExtra("episodios", episodios)
                .putExtra("capitulos", capitulos));
    }

    /**
     * Second link source, used when the remote list comes back empty. It reads
     * series/<id>/temp<season>/ep<n>/enlaces once from Firebase.
     */
    private void cargarStack() {
        String TEMP = "temp" + temporada;
        String EP = "ep" + (object.get(0).getCapitulo() + 1);
        String LANG = Widget.getDataPref(this, "lang");

        // Every path below dismisses the dialog: data, cancellation, or an exception while
        // building the query.
        mpd.show();

        try {
            FirebaseDatabase.getInstance()
                    .getReference()
                    .child("series")
                    .child(object.get(0).getId())
                    .child(TEMP)
                    .child(EP)
                    .child("enlaces")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            mpd.dismiss();

                            ArrayList<Enlace> enlaces = new ArrayList<>();

                            for (DataSnapshot enlace : dataSnapshot.getChildren()) {
                                String host = enlace.child("host").getValue().toString();
                                String audio = enlace.child("audio").getValue().toString();
                                String sub = enlace.child("sub").getValue().toString();
                                String link = enlace.child("link").getValue().toString();
                                String autor = enlace.child("autor").getValue().toString();
                                String calidad = enlace.child("calidad").getValue().toString();
                                String sonido = enlace.child("sonido").getValue().toString();

                                // Only links whose audio matches the user's lang preference are
                                // kept. getMejorEnlace then narrows them again by the default
                                // server.
                                if (audio.equals(LANG)) {
                                    Enlace e = new Enlace(host, audio, sub, link, 0, 0, 0, autor, calidad, sonido);
                                    enlaces.add(e);
                                }
                            }

                            // If no stored link matches, the third source is tried: an external
                            // site search by series title.
                            if (enlaces.size() > 0) {
                                String mejor = getMejorEnlace(enlaces, LANG);
                                if (mejor != null) {
                                    new AsyncTaskRunner(Ficha.this).execute(mejor);
                                } else {
                                    Toast.makeText(Ficha.this, getString(R.string.url_gen_err), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                new ExternalRunner(Ficha.this, object.get(0).getTitulo()).execute();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            mpd.dismiss();
                            new ExternalRunner(Ficha.this, object.get(0).getTitulo()).execute();
                        }
                    });
        } catch (Exception e) {
            mpd.dismiss();
            new ExternalRunner(Ficha.this, object.get(0).getTitulo()).execute();
        }
    }

    /**
     * First link source. It posts the id of the selected season's first episode and parses the XML
     * reply into Enlace objects.
     */
    private void getEnlaces() {
        AsyncHttpClient client = new AsyncHttpClient();
        final ObtRecursos recursos = new ObtRecursos();
        String post = "https://playmax.mx/c_enlaces_n.php?apikey=" + Consts.getCCC(this) + "&sid=" +
               Widget.getDataPref(this, "sid") + "&ficha=" + object.get(0).getId() + "&cid=" +
               enlaces.get(0);
        client.setConnectTimeout(60000);
        client.setResponseTimeout(60000);
        client.post(post, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Only status 200 is handled. The dialog was shown by the poster click and is
                // dismissed here.
                if (statusCode == 200) {
                    mpd.dismiss();
                    XmlToJson npdata = new XmlToJson.Builder(new String(responseBody)).build();
                    ArrayList<Enlace> list = recursos.obtEnlacesJSON(npdata.toJson(), 1);
                    // A null list means the reply could not be parsed, which shows a connection
                    // error. An empty list means the episode has no links, which falls through to
                    // cargarStack.
                    if (list != null) {
                        if (list.size() > 0) {
                            String mejor = getMejorEnlace(list, Widget.getDataPref(getApplicationContext(), "lang"));
                            if (mejor != null) {
                                new AsyncTaskRunner(Ficha.this).execute(mejor);
                            } else {
                                Toast.makeText(Ficha.this, getString(R.string.url_gen_err), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            cargarStack();
                        }
                    } else {
                        Toast.makeText(Ficha.this, getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                mpd.dismiss();
                Toast.makeText(Ficha.this, getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Keeps the links whose language equals lang and whose host equals the defserver preference,
     * then returns the URL of the first one carrying the highest rating. For example, ratings [3,
     * 5, 5] sort to max 5, and the entry at position 1 is returned. If nothing passes the filter,
     * the loops do nothing and the result is null.
     */
    private String getMejorEnlace(ArrayList<Enlace> list, String lang) {
        ArrayList<Enlace> filter = new ArrayList<>();
        String defServer = Widget.getDataPref(this, "defserver");

        for (int i = 0; i < list.size(); ++i) {
            if (list.get(i).getIdioma().equals(lang)) {
                if (list.get(i).getHost().equals(defServer)) {
                    filter.add(list.get(i));
                }
            }
        }

        int[] valArray = new int[filter.size()];

        for (int i = 0; i < valArray.length; ++i) {
            valArray[i] = filter.get(i).getValoracion();
        }

        // Sorting a copy of the ratings leaves filter in its original order, so among equal top
        // ratings the earliest link wins.
        Arrays.sort(valArray);

        // First link with the highest rating
        for (int i = 0; i < valArray.length; ++i) {
            if (filter.get(i).getValoracion() == valArray[valArray.length - 1]) {
                return filter.get(i).getUrl();
            }
        }

        return null;
    }

    /**
     * Black-to-transparent vertical gradient, so the overlaid action bar stays readable over the
     * poster without hiding it.
     */
    private void transBar(ActionBar ab) {
        GradientDrawable gradient = new GradientDrawable();
        gradient.setColors(new int[]{
                Color.parseColor("#000000"),
                Color.parseColor("#99000000"),
                Color.parseColor("#00000000")
        });
        gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gradient.setShape(GradientDrawable.RECTANGLE);

        ab.setBackgroundDrawable(gradient);
    }

    private void setActionBar() {
        final ActionBar ac = getSupportActionBar();
        ac.setTitle("");
        ac.setDisplayHomeAsUpEnabled(true);

        final ColorDrawable newColor = new ColorDrawable(ContextCompat.getColor(Ficha.this, R.color.colorButton));

        transBar(ac);

        final NestedScrollView mainScrollView = (NestedScrollView)findViewById(R.id.scroll);

        // At the top (scroll below 100 px) the bar is empty and uses the gradient. From 100 px on,
        // it shows the title on a solid colour.
        ViewTreeObserver.OnScrollChangedListener listener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int scrollY = mainScrollView.getScrollY();

                if (scrollY >= 100) {
                    ac.setTitle(titulo);
                    ac.setBackgroundDrawable(newColor);

                    // scrollY / 100 is integer division, so aux is a whole number: a scroll of 150
                    // gives 1, and alpha 255.
                    float aux = scrollY / 100;
                    float nuevo = 255 * aux;
                    newColor.setAlpha((int)nuevo);
                } else if (scrollY < 100) {
                    newColor.setAlpha(0);
                    ac.setTitle("");
                    transBar(ac);
                }
            }
        };

        mainScrollView.getViewTreeObserver().addOnScrollChangedListener(listener);
    }

    private void setElements() {
        mTitulo = (TextView)findViewById(R.id.titulo);
        mDescripcion = (TextView)findViewById(R.id.textView4);
        mFecha = (TextView)findViewById(R.id.textView);
        mCreador = (TextView)findViewById(R.id.textView7);
        mActores = (TextView)findViewById(R.id.textView9);
        mPuntuacion = (TextView)findViewById(R.id.visitas);
        mActView = (TextView)findViewById(R.id.textView8);
        mCreatView = (TextView)findViewById(R.id.textView6);
        mPoster = (ImageView)findViewById(R.id.imagen);
        mDuracion = (TextView)findViewById(R.id.duracion);
        mPais = (TextView)findViewById(R.id.textView21);
        mProgress = (ProgressBar)findViewById(R.id.progressBar11);
        mEmision = (ImageView)findViewById(R.id.emision);
        mRating = (ImageView)findViewById(R.id.imageView);
        mSeasions = (Spinner)findViewById(R.id.spinner);
        mRecyclerView = (RecyclerView)findViewById(R.id.recycler_ficha);

        // Back can cancel the dialog, but touching outside it cannot.
        mpd = new MyProgressDialog(this, R.mipmap.ic_launcher);
        mpd.setCancelable(true);
        mpd.setCanceledOnTouchOutside(false);

        mDescripcion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the full description in showExtended; object must already hold the title
                // from setArgs.
                showExtended(object.get(0).getDescripcion());
            }
        });

        new Fuentes(this).setFonts_tv(mTitulo, mDescripcion, mFecha, mCreador, mActores, mPuntuacion, mActView, mCreatView, mDuracion, mPais);
    }

    /**
     * Builds the single entry of object from the Intent. Missing extras default to emision true,
     * calidad 1 and temporada 1.
     */
    private void setArgs() {
        object.add(0, new mx.zentarix.playmlite.android.models.Ficha(getIntent().getStringExtra("id"),
                getIntent().getStringExtra("titulo"),
                getIntent().getStringExtra("poster"),
                getIntent().getStringExtra("descripcion"),
                getIntent().getStringExtra("fecha"),
                getIntent().getStringExtra("creador"),
                getIntent().getStringExtra("actores"),
                getIntent().getStringExtra("puntuacion"),
                getIntent().getStringExtra("temporadas"),
                getIntent().getBooleanExtra("emision", true), getIntent().getIntExtra("calidad", 1), 1, getIntent().getIntExtra("temporada", 1), getIntent().getStringExtra("fondo")));
        serie = getIntent().getBooleanExtra("serie", false);
        duracion = getIntent().getStringExtra("duracion");
        pais = getIntent().getStringExtra("pais");
        // The static fields from the Intent are filled first, so the screen shows the title's
        // basic data before the episode request is sent.
        preparePosterNative();
        getSeasonsList();
    }

    /**
     * Fetches all seasons' episodes with a 120 s timeout. On success it fills the spinner and
     * wires the season and poster listeners.
     */
    private void getSeasonsList() {
        mProgress.setVisibility(View.VISIBLE);

        AsyncHttpClient client = new AsyncHttpClient();
        final ObtRecursos recursos = new ObtRecursos();
        String post = "https://playmax.mx/ficha.php?api_in_new_structure=1&apikey=" + Consts.getCCC(this) + "&sid=" +
                Widget.getDataPref(this, "sid") + "&f=" + object.get(0).getId();
        client.setConnectTimeout(120000);
        client.setResponseTimeout(120000);
        client.post(post, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200) {
                    mProgress.setVisibility(View.INVISIBLE);
                    XmlToJson npdata = new XmlToJson.Builder(new String(responseBody)).build();
                    // A null result means the reply could not be parsed, which shows a connection
                    // error. An empty result shows the "no episodes" message and leaves the
                    // spinner unset.
                    ArrayList<Capitulo> list = recursos.obtFichaSeasonsJSON(npdata.toJson(), 1);
                    if (list != null) {
                        if (list.size() > 0) {
                            // The list is stored before preparePoster and setSeasonList run,
                            // because the season listener filters this list.
                            Ficha.this.list = list;
                            preparePoster();
                            setSeasonList(Ficha.this.list);
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.epis_empty), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                mProgress.setVisibility(View.INVISIBLE);
                Toast.makeText(getApplicationContext(), getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Returns the episodes whose season equals temporada, in their original order. For example,
     * with temporada 2 only entries reporting season 2 are kept; an empty input gives an empty
     * list.
     */
    private ArrayList<Capitulo> filterSeason(ArrayList<Capitulo> array) {
        ArrayList<Capitulo> ret = new ArrayList<>();
        for (Capitulo obj : array) {
            if (obj.getTempCap() == temporada) {
                ret.add(obj);
            }
        }
        return ret;
    }

    /**
     * Turns the selected season's episodes into rows for the RecyclerView, then updates capitulos,
     * episodios and enlaces for playback and link lookup.
     */
    private void prepare(ArrayList<Capitulo> array) {
        ArrayList<Capitulo> mClone = new ArrayList<>();
        for (int i = 0; i < array.size(); ++i) {
            // The input already comes from filterSeason, so when its first entry is in the current
            // season the whole list is copied. An empty input leaves mClone empty.
            if (array.get(0).getTempCap() == temporada) {
                mClone.add(array.get(i));
            }
        }

        ArrayList<mx.zentarix.playmlite.android.models.Ficha> list = new ArrayList<>();

        int i = 0;

        // (++i) makes the episode number 1-based, while mClone.get(i-1) reads the same entry. For
        // example, on the first pass i goes 0→1, so episode 1 is built from mClone.get(0).
        while (i < mClone.size()) {
            list.add(new mx.zentarix.playmlite.android.models.Ficha(mClone.get(i).getIdCap(),
                    mClone.get(i).getTitCap(), (++i), 1, 40, mClone.get(i-1).getVisto(),
                    100, mClone.get(i-1).getTempCap(), object.get(0).getId(), object.get(0).getTitulo(),
                    object.get(0).getFondo(), serie, object.get(0).getPoster(), object.get(0).getPuntuacion(),
                    mClone.get(i-1).getEstreno()));
        }

        capitulos = list.size();

        episodios = new ArrayList<String>();
        for (int j = 0; j < list.size(); ++j) {
            episodios.add(list.get(j).getIdCap());
        }

        // Each rebuild replaces the adapter and layout manager, so switching seasons fully
        // replaces the rows. Nested scrolling is off so the list scrolls with the outer
        // NestedScrollView.
        MultiViewTypeAdapter adapter = new MultiViewTypeAdapter(list, this, mpd, false, episodios, null, false, true);
        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(llm);
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setHasFixedSize(false);
        mRecyclerView.setAdapter(adapter);

        // Must follow the row building, because getEnlaces reads the first id stored here.
        setCurrSeasonLinks(list);
    }

    private void setCurrSeasonLinks(ArrayList<mx.zentarix.playmlite.android.models.Ficha> list) {
        enlaces = new ArrayList<>();

        for (int i = 0; i < list.size(); ++i) {
            enlaces.add(list.get(i).getIdCap());
        }
    }

    /**
     * Spinner position maps to a 1-based season: position 0 is season 1. Each selection rebuilds
     * the episode rows for that season.
     */
    private void setSeasonList(final ArrayList<Capitulo> caps) {
        mSeasions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                temporada = mSeasions.getSelectedItemPosition() + 1;
                prepare(filterSeason(caps));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The poster acts as quick play. It captures the current season's episodes as the playlist
        // and shows the dialog before the remote link request starts.
        mPoster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playList = filterSeason(caps);
                mpd.show();
                getEnlaces();
            }
        });

        // The tutorial starts only after the season data and listeners are in place, because it
        // points at the spinner and the poster.
        openTourLinks();
    }

    /**
     * Fills the header from the Intent data alone, before any network reply. The fondo image goes
     * into the poster view, with the launcher icon as placeholder and error image.
     */
    private void preparePosterNative() {
        Picasso.with(this)
                .load(object.get(0).getFondo())
                .error(R.mipmap.ic_launcher)
                .placeholder(R.mipmap.ic_launcher)
                .into(mPoster);

        mTitulo.setText(object.get(0).getTitulo());
        mFecha.setText(" " + object.get(0).getFecha() + " - " + Utils.seasonSimpleMaker(object.get(0).getTemporadas(), this));
        mActores.setText(object.get(0).getActores());
        mCreador.setText(object.get(0).getCreador());
        mDescripcion.setText(object.get(0).getDescripcion());
        mPuntuacion.setText(object.get(0).getPuntuacion());
        mPais.setText(pais);
        // A duration of "0" shows nothing; any other value gets a minutes mark, for example "45"
        // becomes 45'.
        mDuracion.setText(!duracion.equals("0") ? duracion + "\'" : "");

        if (serie) {
            mEmision.setBackgroundResource(R.drawable.ic_live_tv_white_18dp);
        } else {
            mEmision.setBackgroundResource(R.drawable.ic_movie_white_18dp);
        }

        mRating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    /**
     * Spinner entries come from Utils.seasonMaker applied to the season count. The selection
     * listener is attached right after, in setSeasonList, within the same network callback.
     */
    private void preparePoster() {
        ArrayAdapter<String> adaptador = new ArrayAdapter<String>(this, R.layout.spinner_item, Utils.seasonMaker(object.get(0).getTemporadas(), this));
        mSeasions.setAdapter(adaptador);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ficha, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Opens AgregarEnlace for the current season with no fixed episode ("-"). The season is sent
     * as text and the episode count as an int.
     */
    private void addNewLink() {
        Intent intent = new Intent(Ficha.this, AgregarEnlace.class);
        startActivity(intent.putExtra("serieid", object.get(0).getId()).putExtra("temporada", "" + temporada).putExtra("episodios", capitulos).
                putExtra("episodio", "-").putExtra("directo", true).putExtra("titulo", object.get(0).getTitulo()));
    }

    /**
     * Confirmation before a link request. Confirming writes the request to Firebase and shows the
     * acknowledgement. The interstitial ad starts loading as soon as this dialog appears.
     */
    private void showRequestSol() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Ficha.this);
        builder.setMessage("Antes de solicitar un enlace asegurate de que has comprobado la lista de enlaces manualmente.");
        builder.setCancelable(false);
        builder.setNegativeButton("SOLICITAR", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                processToSolSeries();
                showRequestV2();
            }
        });
        builder.setPositiveButton("CANCELAR", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
        mostrar();
    }

    /**
     * Builds a Firebase key from season, episode, series id and title. Characters not allowed in
     * Firebase keys, and spaces, become underscores: season 2, episode 1, id 123 and title "Dr.
     * Who #1" give "2x1-123-Dr__Who__1".
     */
    private void processToSolSeries() {
        String id = temporada + "x" + currCap + "-" + object.get(0).getId() + "-" + object.get(0).getTitulo().replaceAll("[ .#$\\[\\]]", "_");

        DatabaseReference ref = FirebaseDatabase.getInstance()
                .getReference()
                .child("nolinks")
                .child("series")
                .child(id);

        ref.child("usuario").setValue(Widget.getDataPref(this, "usr"));
        ref.child("fecha").setValue(Format.getCurrTime());
        ref.child("lang").setValue(Widget.getDataPref(this, "lang"));
    }

    private void showRequestV2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Ficha.this);
        builder.setMessage("Hemos recibido tu solicitud de enlace. Ten en cuenta que por el exceso de solicitudes que recibimos podemos tardar hasta un maximo de 48 horas en agregar el enlace. Si pasado ese tiempo no se agrega el enlace es porque no esta disponible en castellano.");
        builder.setCancelable(false);
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Loads an interstitial ad using the stored id_int as ad unit and shows it as soon as it
     * loads.
     */
    public void mostrar() {
        String id_int = Widget.getDataPref(Ficha.this, "id_int");

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(id_int);
        adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Each callback clears the field, so a later load event cannot show the same ad
                // twice.
                mInterstitialAd = null;
            }

            @Override
            public void onAdLoaded() {
                if (mInterstitialAd != null)
                    mInterstitialAd.show();
                mInterstitialAd = null;
            }

            @Override
            public void onAdFailedToLoad(int i) {
                mInterstitialAd = null;
            }
        });
    }

    /**
     * Final step of every failed lookup once the original-title retry has been used. The user can
     * request a link or add one.
     */
    private void showRequest() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Ficha.this);
        builder.setMessage("Enlaces no disponibles. Para cancelar toca la pantalla o pulsa el boton atras.");
        builder.setCancelable(true);
        builder.setNegativeButton("SOLICITAR ENLACE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                showRequestSol();
            }
        });
        builder.setPositiveButton(getString(R.string.m_add).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                addNewLink();
            }
        });
        builder.create().show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home resets the playback preferences before finishing, matching the back button.
            case android.R.id.home:
                resetIndex();
                finish();
                return true;
            case R.id.f_add:
                addNewLink();
                return true;
            case R.id.f_search:
                startActivity(new Intent(Ficha.this, SearchActivity.class));
                return true;
            case R.id.f_share:
                // The share link's scheme comes from server, which onCreate sets from the "http"
                // preference.
                startActivity(Intent.createChooser(Widget.shareText(server + "://playmax.mx/f" + object.get(0).getId(), this), "PlayM Lite"));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Dismissing in onPause and onStop keeps the progress dialog from staying attached to a window
     * that is leaving the screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mpd != null) {
            mpd.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mpd != null) {
            mpd.dismiss();
        }
        // Resetting after super.onDestroy still works, because resetIndex only writes preferences.
        resetIndex();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        resetIndex();
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mpd != null) {
            mpd.dismiss();
        }
    }

    /**
     * Single retry path. It fetches the title's data again, reads its original title, strips "(TV
     * Series)", and runs the external search with it; for example, "Foo (TV Series)" becomes "Foo
     * ", which ExternalRunner trims. isrunnec is set to "-" on success and on failure, so the next
     * failed lookup ends in showRequest instead of retrying again.
     */
    private void researchOriginal() {
        AsyncHttpClient client = new AsyncHttpClient();
        final ObtRecursos recursos = new ObtRecursos();
        String post = "https://playmax.mx/ficha.php?api_in_new_structure=1&apikey=" + Consts.getCCC(this) + "&sid=" +
                Widget.getDataPref(this, "sid") + "&f=" + object.get(0).getId();
        client.setConnectTimeout(120000);
        client.setResponseTimeout(120000);
        client.get(post, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200) {
                    Widget.putDataPref(getApplicationContext(), "isrunnec", "-");
                    XmlToJson npdata = new XmlToJson.Builder(new String(responseBody)).build();
                    String otitle = recursos.getOriginalTitle(npdata.toJson());
                    if (otitle != null) {
                        new ExternalRunner(Ficha.this, otitle.replaceAll("\\(TV Series\\)", "")).execute();
                    } else {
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

    private void startTask(String url) {
        new AsyncRunnerLinks(this, url).execute();
    }

    /**
     * Third stage. It downloads the episode page found by ExternalRunner, scrapes its link tables,
     * stores every link in Firebase, and resolves the best one on an accepted host.
     */
    private class AsyncRunnerLinks extends AsyncTask<Void, Void, Document> {
        private WeakReference<Ficha> activityReference;
        private String link = "";

        AsyncRunnerLinks(Ficha context, String link) {
            activityReference = new WeakReference<>(context);
            this.link = link;
        }

        @Override
        protected Document doInBackground(Void... voids) {
            // A network error leaves doc null, which leads to the same fallback as a page with no
            // links.
            Document doc = null;

            try {
                doc = Jsoup.connect(link)
                        .timeout(90000)
                        .parser(Parser.htmlParser())
                        .get();
            } catch (IOException e) {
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
            // The reference is weak, so a finished or collected activity is not touched after the
            // download.
            if (activityReference.get() == null || activityReference.get().isFinishing()) return;  // the user has left
            if (doc != null) {
                // A page counts as a link page only if its text contains "videos" and it has an
                // element with id "test". Otherwise the retry-or-request fallback applies.
                if (doc.toString().contains("videos")) {
                    if (doc.getElementById("test") != null) {
                        Elements rawElements = doc.getElementById("test").select("table");

                        ArrayList<Enlace> linksList = new ArrayList<>();

                        for (int j = 0; j < rawElements.size(); ++j) {
                            // The first table is skipped, and each later table is read as one link
                            // row.
                            if (j > 0) {
                                try {
                                    Element element = rawElements.get(j);

                                    Element innerElement = element.getElementsByTag("tr").get(0);
                                    Elements urlData = innerElement.getElementsByTag("td").get(0).getElementsByTag("a");
                                    String url = urlData.attr("data-bind").split(",")[2];

                                    if (!url.contains("http")) url = null;

                                    if (url != null) {
                                        // The language is the text of the row's second <b>
                                        // element, and the quality is the text of its second cell.
                                        String lang = element.getElementsByTag("b").get(1).text().trim();
                                        String host = Utils.getStreamHost(url);

                                        String calidad = element.getElementsByTag("tr").get(0).getElementsByTag("td").get(1).text();

                                        String autor = Widget.getDataPref(activityReference.get(), "usr");

                                        url = url.replaceAll("'","");
                                        url = url.replaceAll(" ", "");

                                        Enlace enlace = new Enlace(host, lang, "", url, 0, 0, 0, autor, calidad, "");
                                        linksList.add(enlace);
                                    }
                                } catch (IndexOutOfBoundsException ignored) {
                                    // a table not in the shape of a link row is passed over
                                }
                            }
                        }

                        activityReference.get().mpd.dismiss();
                        if (linksList.size() > 0) {
                            // Every scraped link is written to Firebase before filtering, whatever
                            // its host, so a later cargarStack finds them.
                            for (Enlace e : linksList) {
                                activityReference.get().processToPushSeries(e);
                            }
                            // Only links on the listed hosts, which AsyncTaskRunner can resolve,
                            // are passed on for selection.
                            ArrayList<Enlace> premiums = new ArrayList<>();
                            for (Enlace enlace : linksList) {
                                String host = enlace.getHost().toLowerCase();
                                if (host.equals("streamcloud") || host.equals("rapidvideo") || host.equals("vidoza") ||
                                        host.equals("streamango") || host.equals("gamovideo") || host.equals("nowvideo")) {
                                    Enlace e = new Enlace(enlace.getHost(), enlace.getIdioma(), enlace.getSubtitulos(), enlace.getUrl(),
                                            enlace.getValoracion(), enlace.getLikes(), enlace.getDislikes(),
                                            enlace.getAutor(), enlace.getCalidad(), enlace.getAudio());
                                    premiums.add(e);
                                }
                            }
                            // Scraped links all carry rating 0, so the choice is the first one
                            // matching the lang and defserver preferences, or null if none
                            // matches.
                            String mejor = activityReference.get().getMejorEnlace(premiums,
                                    Widget.getDataPref(activityReference.get(), "lang"));
                            new AsyncTaskRunner(activityReference.get()).execute(mejor);
                        } else {
                            activityReference.get().showRequest();
                        }
                    } else {
                        // Same fallback as the two branches below: if the retry has been used,
                        // offer a request; otherwise retry with the original title.
                        activityReference.get().mpd.dismiss();
                        if (Widget.getDataPref(activityReference.get(), "isrunnec").equals("-")) {
                            activityReference.get().showRequest();
                        } else {
                            activityReference.get().researchOriginal();
                        }
                    }
                } else {
                    activityReference.get().mpd.dismiss();
                    if (Widget.getDataPref(activityReference.get(), "isrunnec").equals("-")) {
                        activityReference.get().showRequest();
                    } else {
                        activityReference.get().researchOriginal();
                    }
                }
            } else {
                activityReference.get().mpd.dismiss();
                if (Widget.getDataPref(activityReference.get(), "isrunnec").equals("-")) {
                    activityReference.get().showRequest();
                } else {
                    activityReference.get().researchOriginal();
                }
            }
        }
    }

    /**
     * Adds a link under series/<id>/temp<season>/ep<currCap>/enlaces, the layout cargarStack
     * reads, using the fields it expects; sonido is always "-".
     */
    private void processToPushSeries(Enlace data) {
        DatabaseReference ref = FirebaseDatabase.getInstance()
                .getReference()
                .child("series")
                .child(object.get(0).getId())
                .child("temp" + temporada)
                .child("ep" + currCap)
                .child("enlaces");

        // push() creates a new unique child, so repeated scrapes add entries rather than overwrite
        // existing ones.
        DatabaseReference aux = ref.push();

        aux.child("audio").setValue(data.getIdioma());
        aux.child("autor").setValue(data.getAutor());
        aux.child("calidad").setValue(data.getCalidad());
        aux.child("host").setValue(data.getHost());
        aux.child("link").setValue(data.getUrl());
        aux.child("sonido").setValue("-");
        aux.child("sub").setValue(data.getSubtitulos());
    }

    /**
     * Static task that searches an external site by series title and picks the result whose
     * caption title matches.
     */
    private static class ExternalRunner extends AsyncTask<Void, Void, Document> {
        private WeakReference<Ficha> activityReference;
        private String tituloSerie = "";

        ExternalRunner(Ficha context, String tituloSerie) {
            activityReference = new WeakReference<>(context);
            this.tituloSerie = tituloSerie;
        }

        @Override
        protected Document doInBackground(Void... voids) {
            Document doc = null;

            try {
                // The title is trimmed and URL-encoded as UTF-8 before being put into the query.
                doc = Jsoup.connect("https://pepecine.io/donde-ver?q=" + URLEncoder.encode(tituloSerie.trim(), "UTF-8"))
                        .timeout(90000)
                        .parser(Parser.htmlParser())
                        .get();
            } catch (IOException e) {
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
            activityReference.get().mpd.dismiss();

            // A null page or the site's "no results" text goes straight to the retry-or-request
            // fallback.
            if (doc != null && !doc.toString().contains("no puede encontrar ninguna serie que coincida con su busqueda")) {
                if (doc.toString().contains("figcaption")) {
                    Elements raw = doc.select("figcaption");

                    String huella = null;
                    if (raw.size() > 0) {
                        // PRIMARY strength ignores case and accents, so a title with accents
                        // matches the same title without them.
                        Collator collator = Collator.getInstance();
                        collator.setStrength(Collator.PRIMARY);
                        for (Element row : raw) {
                            String title = row.attr("title").trim();
                            String url = row.select("a").attr("href");
                            String append = "/";
                            // Adds a slash only when the href lacks one: "a/b" and "a/b/" both
                            // become "a/b/seasons/2/episodes/1" for season 2.
                            if (url.endsWith("/")) {
                                append = "";
                            }
                            url += append + "seasons/" + activityReference.get().temporada + "/episodes/1";
                            // Takes the first caption whose title matches and whose URL is a
                            // series page; later matches are ignored.
                            if (collator.compare(title.toLowerCase(), tituloSerie.trim().toLowerCase()) == 0 && url.contains("ver-serie-tv")) {
                                huella = url;
                                break;
                            }
                        }
                        if (huella != null) {
                            activityReference.get().startTask(huella);
                        } else {
                            // No matching caption uses the same fallback as a failed search: retry
                            // with the original title once, then offer a request.
                            if (Widget.getDataPref(activityReference.get(), "isrunnec").equals("-")) {
                                activityReference.get().showRequest();
                            } else {
                                activityReference.get().researchOriginal();
                            }
                        }
                    } else {
                        if (Widget.getDataPref(activityReference.get(), "isrunnec").equals("-")) {
                            activityReference.get().showRequest();
                        } else {
                            activityReference.get().researchOriginal();
                        }
                    }
                } else {
                    if (Widget.getDataPref(activityReference.get(), "isrunnec").equals("-")) {
                        activityReference.get().showRequest();
                    } else {
                        activityReference.get().researchOriginal();
                    }
                }
            } else {
                if (Widget.getDataPref(activityReference.get(), "isrunnec").equals("-")) {
                    activityReference.get().showRequest();
                } else {
                    activityReference.get().researchOriginal();
                }
            }
        }
    }

    /**
     * Turns a host page URL into a direct stream URL with the resolver for its host, then opens
     * the player, or shows an error when nothing is found.
     */
    private class AsyncTaskRunner extends AsyncTask<String, String, String> {
        private WeakReference<Ficha> activityReference;
        private String resp;

        AsyncTaskRunner(Ficha context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(final String... urls) {
            publishProgress("");
            try {
                // Saved on the enclosing activity for starActivityNow, which uses it to decide
                // airlink.
                playLink = urls[0];

                // The streamango, openload and rapidvideo resolvers store the stream URL in the "respurl"
                // preference, which is polled here; the others return it
                if (Utils.getStreamHost(urls[0]).equals("vidoza")) {
                    resp = Vidoza.getFasterLink(activityReference.get().mpd, urls[0]);
                } else if (Utils.getStreamHost(urls[0]).equals("gamovideo")) {
                    resp = GamoVideo.getFasterLink(activityReference.get().mpd, urls[0]);
                } else if (Utils.getStreamHost(urls[0]).equals("nowvideo")) {
                    resp = NowVideo.getFasterLink(activityReference.get().mpd, urls[0]);
                } else if (Utils.getStreamHost(urls[0]).equals("streamcloud")) {
                    // If the first resolver returns null or empty, the second one is tried on the
                    // same URL.
                    resp = StreamCloud.getFasterStreamCloudUrl(urls[0], null, false);
                    if (resp == null || resp.isEmpty()) {
                        resp = StreamCloudV2.newStreamcloudGetter(urls[0], null);
                    }
                }   else if (Utils.getStreamHost(urls[0]).equals("streamango")) {
                    // The resolver object is built on the main thread, while this background
                    // thread polls respurl for its result.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new StreamAngo(urls[0], activityReference.get());
                        }
                    });
                    // Waits 1 s, then checks up to 9 more times one second apart, about 10 s in
                    // total, stopping as soon as respurl is non-empty.
                    Thread.sleep(1000);
                    resp = Widget.getDataPref(activityReference.get(), "respurl");
                    int a = 0;

                    while (a < 9 && (resp == null || resp.isEmpty())) {
                        Thread.sleep(1000);
                        resp = Widget.getDataPref(activityReference.get(), "respurl");
                        ++a;
                    }
                }   else if (Utils.getStreamHost(urls[0]).equals("openload")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new OpenLoad(urls[0], activityReference.get(), activityReference.get().mpd, false);
                        }
                    });
                    // Here the wait is 1 s plus up to 4 more checks, about 5 s per attempt.
                    Thread.sleep(1000);
                    resp = Widget.getDataPref(activityReference.get(), "respurl");
                    int a = 0;

                    while (a < 4 && (resp == null || resp.isEmpty())) {
                        Thread.sleep(1000);
                        resp = Widget.getDataPref(activityReference.get(), "respurl");
                        ++a;
                    }

                    // If the first attempt found nothing, the resolver is built again and polled
                    // for another 5 s.
                    if (resp == null || resp.isEmpty()) {
                        int b = 0;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new OpenLoad(urls[0], activityReference.get(), activityReference.get().mpd, false);
                            }
                        });
                        Thread.sleep(1000);
                        resp = Widget.getDataPref(activityReference.get(), "respurl");

                        while (b < 4 && (resp == null || resp.isEmpty())) {
                            Thread.sleep(1000);
                            resp = Widget.getDataPref(activityReference.get(), "respurl");
                            ++b;
                        }
                    }
                }   else if (Utils.getStreamHost(urls[0]).equals("rapidvideo")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new RapidVideo(urls[0], activityReference.get());
                        }
                    });
                    // Same 10 s polling as the first polling branch.
                    Thread.sleep(1000);
                    resp = Widget.getDataPref(activityReference.get(), "respurl");
                    int a = 0;

                    while (a < 9 && (resp == null || resp.isEmpty())) {
                        Thread.sleep(1000);
                        resp = Widget.getDataPref(activityReference.get(), "respurl");
                        ++a;
                    }
                } else {
                    // A host with no resolver gives null, which ends in the error toast.
                    resp = null;
                }
                Thread.sleep(0);
            } catch (InterruptedException e) {
                e.printStackTrace();
                resp = null;
            } catch (Exception e) {
                e.printStackTrace();
                resp = null;
            }

            return resp;
        }

        @Override
        protected void onPostExecute(String result) {
            // Only a non-empty result opens the player through getUrl; null or empty shows the
            // error toast.
            activityReference.get().mpd.dismiss();
            if (result != null && !resp.isEmpty())
                activityReference.get().getUrl(result);
            else {
                Toast.makeText(activityReference.get(), activityReference.get().getString(R.string.url_gen_err), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            // respurl is cleared before resolving, so polling cannot pick up a URL left from an
            // earlier run.
            Widget.putDataPref(activityReference.get(), "respurl", null);

            if (activityReference.get().mpd != null)
                activityReference.get().mpd.show();
        }

        @Override
        protected void onProgressUpdate(String... text) {

        }
    }
}
