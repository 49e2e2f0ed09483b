/*
 * Plays one episode of a series full screen with MediaPlayer on a SurfaceView, and works out the
 * next episode in the background so playback can run on from one episode to the next. Static
 * fields hold the episode context (link, titles, index, season, episode IDs, saved position), so a
 * new instance started for the next episode begins from what the last one left. Once per second a
 * Handler task watches the position. About 16 s before the end it fetches the next title and
 * links, and near the end it shows a countdown and starts a new activity. Links come from the API
 * first, then from Firebase, then from scraped web pages, with an original-title retry. A per-host
 * resolver then turns the chosen link into a stream URL. SharedPreferences keys written through
 * Widget ("onair", "isrunnec", "respurl", "airlink", "serverhtml") tie this to the resolvers, the
 * local web page mode and the floating window.
 */
package mx.zentarix.playmlite.android.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.StrictMode;
import android.text.TextUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import fr.arnaudguyon.xmltojsonlib.XmlToJson;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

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
import mx.zentarix.playmlite.android.servers.WebServer;
import mx.zentarix.playmlite.android.services.FirebaseTime;
import mx.zentarix.playmlite.android.services.FloatingWindow;
import mx.zentarix.playmlite.android.services.Servicio;
import mx.zentarix.playmlite.android.utils.Conexiones;
import mx.zentarix.playmlite.android.utils.Consts;
import mx.zentarix.playmlite.android.utils.HTML;
import mx.zentarix.playmlite.android.utils.MyProgressDialog;
import mx.zentarix.playmlite.android.utils.NextVideoControllerView;
import mx.zentarix.playmlite.android.utils.Utils;
import mx.zentarix.playmlite.android.utils.VideoControllerView;
import mx.zentarix.playmlite.android.utils.Widget;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class VideoPlayerActivity extends AppCompatActivity implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, VideoControllerView.MediaPlayerControl {
    /**
     * Playback position in milliseconds, saved in onPause/onStop and passed to seekTo by
     * startPlayback when resume is true. Because it is static, it outlives the instance that saved
     * it.
     */
    static int currSeek;
    /**
     * True only between onRestart and the next onPause/onStop. startPlayback then seeks to
     * currSeek instead of doing the first-start work (duration, Firebase record, ad).
     */
    static Boolean resume = false;
    /**
     * Set by onCompletion when the episode ends. If AsyncTaskRunner finishes after that, it sees
     * the flag, shows the next-episode panel and clears it again.
     */
    static Boolean finished = false;
    /**
     * Static episode context that startNextVideo copies into the next intent. link starts as the
     * page link from the caller and is replaced by the resolved stream URL once AsyncTaskRunner
     * succeeds.
     */
    static String link, titulo, duracion, serieId, serieTit, serieFondo, puntuacion, poster;
    /**
     * index and temporada are zero-based, so the screen shows index + 1 and temporada + 1, and the
     * next episode is shown as index + 2. capitulos is the episode count that bounds index + 1.
     */
    static int index, temporada, capitulos;
    /**
     * Episode IDs in order: episodios.get(index) is the current episode and episodios.get(index +
     * 1) is the next one.
     */
    static ArrayList<String> episodios;
    /**
     * Scheme prefixed to every API URL built below.
     */
    static String server = "https";
    /**
     * The position-watch task and its Handler, both created in startPositionWatch. removeHadler
     * cancels it from every exit path.
     */
    Runnable runnable;
    Handler handler;
    MediaPlayer player;
    VideoControllerView controller;
    NextVideoControllerView nvController;
    SurfaceView videoSurface;
    /**
     * Local copy of the "onair" preference. "on" means the episode has been handed to the local
     * web page, and most lifecycle callbacks then leave the player alone.
     */
    private String onAir = "";
    private InterstitialAd mInterstitialAd;
    private MyProgressDialog mpd;
    private Context ctx;
    /**
     * Any non-null extra makes the first start show an interstitial. startNextVideo never puts
     * this extra, so later episodes in a chain show none.
     */
    private String showAd;
    static String id_int;

    /**
     * Set true when the next episode cannot be resolved. onCompletion then marks the episode and
     * closes instead of fetching again.
     */
    private Boolean cerrar = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        ctx = this;

        // Preferences are reset on every start. An empty "isrunnec" means the original-title
        // search has not been tried yet, and "onair" cleared means playback starts locally.
        Widget.putDataPref(this, "floatlink", "need");
        Widget.putDataPref(this, "isrunnec", "");
        Widget.putDataPref(ctx, "serverhtml", "");
        Widget.putDataPref(ctx, "webserver", "");
        Widget.putDataPref(this, "onair", "");
        link = getIntent().getStringExtra("link");
        titulo = getIntent().getStringExtra("titulo");
        // The int extras default to -1 when missing. With index -1 the title shows "0.- ".
        index = getIntent().getIntExtra("index", -1);
        temporada = getIntent().getIntExtra("temporada", -1);
        serieId = getIntent().getStringExtra("serieid");
        serieTit = getIntent().getStringExtra("serietit");
        serieFondo = getIntent().getStringExtra("serieFondo");
        capitulos = getIntent().getIntExtra("capitulos", -1);
        episodios = getIntent().getStringArrayListExtra("episodios");
        puntuacion = getIntent().getStringExtra("puntuacion");
        poster = getIntent().getStringExtra("poster");
        showAd = getIntent().getStringExtra("showAd");
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // One shared spinner. progresBar, the controller and some resolvers show or dismiss it.
        mpd = new MyProgressDialog(VideoPlayerActivity.this, R.mipmap.ic_launcher);
        mpd.setCancelable(true);
        mpd.setCanceledOnTouchOutside(false);
        // prepare only sets up views and the surface callback. The player itself is built in
        // surfaceCreated once the surface exists.
        prepare();
    }

    /**
     * Loads an interstitial with the ad unit ID from the "id_int" preference and shows it as soon
     * as it loads.
     */
    public void mostrar() {
        String idmain = Widget.getDataPref(this, "id_int");
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(idmain);
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
        // Every callback nulls mInterstitialAd, so a given ad is shown at most once and is never
        // kept after close or failure.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                mInterstitialAd = null;
                // The spinner may still be up from startup, so it is dismissed when the ad closes.
                progresBar(false);
                // Code to be executed when the interstitial ad is closed.
            }

            @Override
            public void onAdLoaded() {
                if (mInterstitialAd != null) {
                    mInterstitialAd.show();
                }
                mInterstitialAd = null;
            }

            @Override public void onAdFailedToLoad(int errorCode) {
                mInterstitialAd = null;
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onAir is read again because the floating window or the web page mode may have changed it
        // while the activity was stopped.
        onAir = Widget.getDataPref(this, "onair");
        if (mpd != null && !onAir.equals("on"))
            mpd.show();
        resume = true;
        if (!onAir.equals("on"))
            prepare();
        else
            removeHadler(runnable);
    }

    @Override
    protected void onStart() {
        super.onStart();
        onAir = Widget.getDataPref(this, "onair");
        // The spinner stays up until startPlayback or AsyncPlayer dismisses it, but not in on-air
        // mode, where no local playback follows.
        if (!onAir.equals("on"))
            progresBar(true);
        else
            removeHadler(runnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resume = false;
        progresBar(false);
        if (player != null) {
            onAir = Widget.getDataPref(this, "onair");
            if (!onAir.equals("on")) {
                // The position is saved only for local playback, so that onRestart can resume
                // there.
                currSeek = player.getCurrentPosition();
            }
        }
    }

    private void hideNv() {
        if (Utils.hasNavBar(this)) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        resume = false;
        progresBar(false);
        if (player != null) {
            onAir = Widget.getDataPref(this, "onair");
            if (!onAir.equals("on")) {
                currSeek = player.getCurrentPosition();
                // The player is paused, not released. surfaceCreated releases it when a new
                // surface replaces it.
                player.pause();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes the activity. The steps after it still cancel the
        // watch task and pause the player before the instance goes away.
        super.onBackPressed();
        removeHadler(runnable);
        stopPlayer();
        progresBar(false);
        finish();
    }

    /**
     * Pauses the player and resets the "urlstream" preference to the default string resource.
     * Nothing happens when no player exists yet.
     */
    private void stopPlayer() {
        if (player != null) {
            player.pause();
            Widget.putDataPref(this, "urlstream", getString(R.string.urlDefault));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeHadler(runnable);
        stopPlayer();
        progresBar(false);
        if (player != null) {
            // Releasing here, after stopPlayer, frees the native player. Setting player to null
            // makes AsyncPlayer's identity check fail for any prepare still running.
            player.release();
            player = null;
        }
    }

    /**
     * runnable is assigned only in startPositionWatch, right after handler, so handler is always
     * set whenever this reaches removeCallbacks.
     */
    private void removeHadler(Runnable runnable) {
        if (runnable != null)
            handler.removeCallbacks(runnable);
    }

    /**
     * Starts a self-reposting task that ticks every 1000 ms. Each tick checks for the end,
     * switches between the controls and the next-episode panel, and triggers the prefetch.
     */
    private void startPositionWatch() {
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                if (player.isPlaying()) {
                    // endChecker may call removeCallbacks, but that only drops posts already
                    // queued. This run still re-posts itself at the postDelayed below, so the
                    // ticks continue until playback stops.
                    endChecker();
                }
                if (player != null) {
                    // Integer division truncates. With 13,999 ms left, (13,999 - 3,000) / 1000 =
                    // 10, so the controls are hidden from just under 14 s before the end. Further
                    // out, the next-episode panel is hidden instead.
                    if (player.getDuration() - player.getCurrentPosition() != 0
                            && (player.getDuration() - player.getCurrentPosition() - 3000) / 1000 <= 10) {
                        // Near the end the next-episode view is shown, so the controls are hidden.
                        if (controller.isShowing())
                            controller.hide();
                    } else if (nvController.isShowing()) {
                        nvController.hide();
                    }
                }
                // Runs every tick, but fetchNextVideo acts only on the tick where the rounded time
                // left equals 16.
                fetchNextVideo();
                handler.postDelayed(this, 1000);
                // The re-post just made is cancelled once playback is paused or stopped, which
                // ends the loop. startPlayback starts it again.
                if (!player.isPlaying())
                    removeHadler(this);
            }
        };
        handler.postDelayed(runnable, 1000);
    }

    /**
     * Saves the current position to the "seek" preference and to the Firebase record, but only
     * when the position is above zero, so an unplayed episode never overwrites a saved time.
     */
    private void saveSeek() {
        if (player != null) {
            int pos = player.getCurrentPosition();
            if (pos > 0) {
                Widget.putDataPref(this, "seek", String.valueOf(pos));
                // Same call as fireUserChecker except that the eighth argument is "1" here and "0"
                // there.
                FirebaseTime.createUserToSeekPeli(
                        Widget.getDataPref(getApplicationContext(), "usr"),
                        serieId,
                        "0",
                        serieTit,
                        poster,
                        serieFondo,
                        "1",
                        "1",
                        puntuacion,
                        duracion
                );
            }
        }
    }

    /**
     * Writes the series record to Firebase at first start with the eighth argument "0". Any
     * exception is swallowed so playback is never stopped by it.
     */
    private void fireUserChecker() {
        try {
            FirebaseTime.createUserToSeekPeli(
                    Widget.getDataPref(getApplicationContext(), "usr"),
                    serieId,
                    "0",
                    serieTit,
                    poster,
                    serieFondo,
                    "1",
                    "0",
                    puntuacion,
                    duracion
            );
        } catch (Exception ex) {

        }
    }

    /**
     * Called each tick once less than 13 s remain. It shows the next-episode panel once, then
     * counts down until the next episode starts.
     */
    private void countDownToNextEpisode() {
        // Shown only if there is a next episode. With index 3 it reads "5.- " plus titulo, which
        // getNextVideoTit may already have replaced with the next episode's title.
        if (!nvController.isShowing() && index + 1 < capitulos) {
            nvController.show();
            nvController.updateValues(serieFondo,
                    (index + 2) + ".- " + titulo, " " + serieTit + " - " + getString(R.string.sName) + " " + (temporada + 1));
        }
        // With 9,500 ms left, (9,500 - 3,000) / 1000 = 6 is shown. Anything from 2,001 to 3,999 ms
        // left truncates to 0 and triggers the switch.
        int seg = (player.getDuration() - player.getCurrentPosition() - 3000) / 1000;
        if (seg > 0)
            nvController.updateFullScreen(String.valueOf(seg));
        else if (seg == 0) {
            // Removing handler here to avoid duplicates.
            removeHadler(runnable);
            // link is empty or null only if nothing was ever resolved. Then the user sees an error
            // and stays on the finished episode.
            if (link != null && !link.equals("")) {
                if (index + 1 < capitulos)
                    startNextVideo();
                else
                    removeHadler(runnable);
            } else
                Toast.makeText(this, getString(R.string.next_cap_err),
                        Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Marks episodios.get(index), the current episode, as watched through the API. The response is
     * ignored either way, so this never changes what the player does.
     */
    private void marcarCapitulo() {
        AsyncHttpClient client = new AsyncHttpClient();
        String URL = server + "://playmax.mx/data.php?mode=capitulo_visto&apikey=" + Consts.getCCC(this) +
                "&sid=" + Widget.getDataPref(this, "sid") +
                "&c_id=" + episodios.get(index) +
                "&forzar=marcar";
        // 60 s timeouts for connecting and for the response.
        client.setConnectTimeout(60000);
        client.setResponseTimeout(60000);
        client.post(URL, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

    private void fetchNextVideo() {
        if (player != null) {
            int seg = (player.getDuration() - player.getCurrentPosition() - 3000) / 1000;
            // The watch ticks once per second, so this usually matches a single tick. With a
            // 1,200,000 ms episode, positions from 1,180,001 to 1,181,000 give (19,999..19,000 -
            // 3,000) / 1000 = 16.
            if (seg == 16) {
                if (index + 1 < capitulos) {
                    // The title, the links, the watched mark and the saved position are all
                    // requested together, and their answers arrive asynchronously in any order.
                    getNextVideoTit();
                    getEnlaces();
                    marcarCapitulo();
                    saveSeek();
                }
            }
        }
    }

    // Called when the video ends to start loading the next episode.
    private void fetchNextVideoFin() {
        // Called from onCompletion when the prefetch at 16 s did not happen or was cancelled, such
        // as after a seek past it.
        if (player != null) {
            if (index + 1 < capitulos) {
                getNextVideoTit();
                getEnlaces();
                marcarCapitulo();
                saveSeek();
            } else {
                if (mpd != null) {
                    mpd.dismiss();
                    marcarCapitulo();
                    Toast.makeText(VideoPlayerActivity.this, getString(R.string.no_sea)
                            + " " + (temporada + 1), Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }
    }

    /**
     * Runs after seeks. If a seek jumped past the 16 s tick, this starts the prefetch that
     * fetchNextVideo would otherwise have done.
     */
    private void fetchNextVideoErrno() {
        progresBar(false);
        if (player != null) {
            int seg = (player.getDuration() - player.getCurrentPosition() - 3000) / 1000;
            // Any position under 16 s from the end qualifies, so repeated seeks near the end
            // repeat all four requests.
            if ( seg < 16 && index + 1 < capitulos) {
                getNextVideoTit();
                getEnlaces();
                marcarCapitulo();
                saveSeek();
            }
        }
    }

    private void startNextVideo() {
        // Removing the old runnable to avoid duplicated listeners.
        removeHadler(runnable);
        // stop and reset free the stream before the next instance opens its own player.
        player.stop();
        player.reset();
        // A new instance of this activity is started for index + 1 with the resolved stream URL in
        // "link". The static fields carry the rest, such as currSeek.
        Intent intent = new Intent(VideoPlayerActivity.this, VideoPlayerActivity.class);
        intent.putExtra("titulo", titulo);
        intent.putExtra("index", index + 1);
        intent.putExtra("temporada", temporada);
        intent.putExtra("link", link);
        intent.putExtra("puntuacion", puntuacion);
        intent.putExtra("poster", poster);
        intent.putExtra("serieid", serieId);
        intent.putExtra("serietit", serieTit);
        intent.putExtra("serieFondo", serieFondo);
        intent.putExtra("capitulos", capitulos);
        intent.putExtra("episodios", episodios);
        // finish comes before startActivity, so the current instance leaves the back stack and
        // Back from the next episode does not return here.
        finish();
        startActivity(intent);
    }

    /**
     * Fetches info for the next episode (index + 1) and, if the XML converted to JSON yields at
     * least one chapter, replaces the static titulo. The countdown panel and the next intent then
     * show that title.
     */
    private void getNextVideoTit() {
        AsyncHttpClient client = new AsyncHttpClient();
        final ObtRecursos r = new ObtRecursos();
        String URL = server + "://playmax.mx/c_info_c.php?apikey=" + Consts.getCCC(this) +
                "&sid=" + Widget.getDataPref(this, "sid") +
                "&c_id=" + episodios.get(index + 1);
        client.setConnectTimeout(60000);
        client.setResponseTimeout(60000);
        client.post(URL, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200) {
                    // The body is decoded with the platform default charset before XML-to-JSON
                    // conversion.
                    XmlToJson xmlToJson = new XmlToJson.Builder(new String(responseBody)).build();
                    ArrayList<Capitulo> listaCap = r.obtCapInfoJSON(xmlToJson
                            .toJson(), 1);
                    if (listaCap != null && listaCap.size() > 0)
                        titulo = listaCap.get(0).getTitCap();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

    /**
     * Fetches the next episode's links and resolves the best one through AsyncTaskRunner. A null
     * list means a server error, and an empty list falls back to cargarStack.
     */
    private void getEnlaces() {
        AsyncHttpClient client = new AsyncHttpClient();
        final ObtRecursos r = new ObtRecursos();
        String URL = server + "://playmax.mx/c_enlaces_n.php?apikey=" + Consts.getCCC(this) +
                "&sid=" + Widget.getDataPref(this, "sid") +
                "&ficha=" + serieId + "&cid=" + episodios.get(index + 1);
        client.setConnectTimeout(60000);
        client.setResponseTimeout(60000);
        client.post(URL, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200) {
                    XmlToJson xmlToJson = new XmlToJson.Builder(new String(responseBody)).build();
                    ArrayList<Enlace> listaEnlaces = r.obtEnlacesJSON(xmlToJson
                            .toJson(), 1);
                    if (listaEnlaces != null) {
                        if (listaEnlaces.size() > 0) {
                            // Chooses by the "lang" preference and the "defserver" host. null
                            // means no link matched both.
                            String linkFinal = getMejorEnlace(listaEnlaces, Widget.getDataPref(getApplicationContext(),
                                    "lang"));
                            if (linkFinal != null) {
                                new AsyncTaskRunner(VideoPlayerActivity.this).execute(linkFinal);
                            } else {
                                Toast.makeText(VideoPlayerActivity.this, getString(R.string.url_gen_err), Toast.LENGTH_SHORT).show();
                                removeHadler(runnable);
                                // cerrar makes onCompletion close instead of trying to fetch the
                                // next episode.
                                cerrar = true;
                            }
                        } else {
                            // No links from the API: fall back to the links stored in Firebase.
                            cargarStack();
                        }
                    } else {
                        Toast.makeText(VideoPlayerActivity.this, getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                        removeHadler(runnable);
                        cerrar = true;
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(VideoPlayerActivity.this, getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                removeHadler(runnable);
                cerrar = true;
            }
        });
    }

    /**
     * Reads links that were stored for the next episode in Firebase. If nothing usable is found, a
     * failure, cancellation or exception all fall through to a web search by series title.
     */
    private void cargarStack() {
        try {
            final String audio = Widget.getDataPref(this, "lang");
            final DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
            // With index 3 and temporada 0, the path is series/<serieId>/temp1/ep5/enlaces, which
            // is the next episode in one-based numbers.
            final String ep = "ep" + (index + 2);
            final String temp = "temp" + (temporada + 1);
            final DatabaseReference dbTemp = ref.child("series").child(serieId).child(temp).child(ep).child("enlaces");
            dbTemp.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    String hst, aud, sbt, link, autor, sonido, calidad;
                    ArrayList<Enlace> listaEnlaces = new ArrayList<>();
                    for (DataSnapshot enlace: dataSnapshot.getChildren()) {
                        // Each stored link must have all seven children. A missing one makes
                        // getValue() null and toString() throws, which sends control to the catch
                        // below.
                        hst = enlace.child("host").getValue().toString();
                        aud = enlace.child("audio").getValue().toString();
                        sbt = enlace.child("sub").getValue().toString();
                        link = enlace.child("link").getValue().toString();
                        autor = enlace.child("autor").getValue().toString();
                        calidad = enlace.child("calidad").getValue().toString();
                        sonido = enlace.child("sonido").getValue().toString();
                        // Only links in the user's audio language and on one of the six listed
                        // hosts, compared case-insensitively, are kept.
                        if (aud.equals(audio)) {
                            String hstLow = hst.toLowerCase();
                            if (hstLow.equals("streamcloud") || hstLow.equals("rapidvideo") ||
                                    hstLow.equals("vidoza") || hstLow.equals("streamango") ||
                                    hstLow.equals("gamovideo") || hstLow.equals("nowvideo"))
                                listaEnlaces.add(new Enlace(hst, aud, sbt, link, 0, 0, 0, autor, calidad, sonido));
                        }
                    }
                    if (listaEnlaces.size() > 0) {
                        String linkFinal = getMejorEnlace(listaEnlaces, audio);
                        if (linkFinal != null) {
                            new AsyncTaskRunner(VideoPlayerActivity.this).execute(linkFinal);
                        } else
                            new ExternalRunner(VideoPlayerActivity.this, serieTit).execute();
                    } else
                        new ExternalRunner(VideoPlayerActivity.this, serieTit).execute();

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    new ExternalRunner(VideoPlayerActivity.this, serieTit).execute();
                }
            });
        } catch (Exception ex) {
            new ExternalRunner(VideoPlayerActivity.this, serieTit).execute();
        }
    }

    /**
     * Keeps the links whose language equals lang and whose host equals the "defserver" preference
     * exactly. It returns the URL of the first such link with the highest rating, or null if none
     * match.
     */
    private String getMejorEnlace(ArrayList<Enlace> enlaces, String lang) {
        ArrayList<Enlace> bestForHost = new ArrayList<>();
        String host = Widget.getDataPref(this, "defserver");
        for (int i = 0; i < enlaces.size(); i++) {
            if (enlaces.get(i).getIdioma().equals(lang)
                    && enlaces.get(i).getHost().equals(host)) {
                bestForHost.add(enlaces.get(i));
            }
        }
        int[] tabla = new int[bestForHost.size()];
        for (int i = 0; i < tabla.length; i++) {
            tabla[i] = bestForHost.get(i).getValoracion();
        }
        // After sorting, the last slot holds the maximum. With ratings [2, 5, 5] the maximum is 5
        // and the first link rated 5, at index 1, wins.
        Arrays.sort(tabla);
        for (int j = 0; j < tabla.length; j++) {
            if (bestForHost.get(j).getValoracion() == tabla[tabla.length - 1]) {
                return bestForHost.get(j).getUrl();
            }
        }
        return null;
    }

    private void endChecker() {
        // pos is milliseconds left. Under 13,000 the countdown takes over from the normal tick
        // work.
        int pos = player.getDuration() - player.getCurrentPosition();
        if (pos < 13000) {
            removeHadler(runnable);
            countDownToNextEpisode();
        }
    }

    /**
     * Requests permanent music-stream focus with no listener, so losing focus later does not pause
     * anything here.
     */
    private void audioFocus() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Shows the series backdrop on the surface while the stream loads. A malformed or null URL
     * skips it, and an I/O failure leaves the surface as it was.
     */
    private void setBackGround() {
        URL newurl = null;
        try {
            newurl = new URL(serieFondo);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (newurl == null)
            return;
        Bitmap videoImage;
        try {
            // The thread policy is relaxed to allow network on this thread, because the download
            // runs synchronously from onCreate, onRestart or onCompletion.
            final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            URLConnection conn = newurl.openConnection();
            try (InputStream in = conn.getInputStream()) {
                videoImage = BitmapFactory.decodeStream(in);
            }
            BitmapDrawable background = new BitmapDrawable(getResources(), videoImage);
            // onPrepared clears this background again, so the image never covers the video.
            videoSurface.setBackground(background);
        } catch (IOException ex) {

        }
    }

    private void prepare() {
        // Also runs again from onRestart. Each call adds this activity as a surface callback and
        // builds new controller views.
        videoSurface = (SurfaceView) findViewById(R.id.videoSurface);
        videoSurface.requestFocus();
        setBackGround();
        SurfaceHolder videoHolder = videoSurface.getHolder();
        videoHolder.addCallback(this);
        ActionBar actionBar = getSupportActionBar();
        // A translucent bar that stays hidden. The controller, which gets it, can show it together
        // with its controls.
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#25000000")));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle((index + 1) + ".- " + titulo);
        actionBar.hide();
        controller = new VideoControllerView(this, actionBar, mpd);
        controller.requestFocus();
        // The next-episode panel starts with the current titulo. countDownToNextEpisode refreshes
        // it once the next title has been fetched.
        String[] nextVData = {serieFondo, (index + 2) + ".- " + titulo, " " + serieTit + " - " +
                getString(R.string.sName) + " " + (temporada + 1)};
        nvController = new NextVideoControllerView(this, actionBar, nextVData);
        nvController.setAnchorView((FrameLayout) findViewById(R.id.videoSurfaceContainer));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch shows the controls. Returning false leaves the event unconsumed.
        controller.show();
        return false;
    }

    /**
     * Downloads a series episode page from the search result and scrapes its link tables. Found
     * links are stored in Firebase and the best one is resolved, otherwise control goes to
     * researchOriginal.
     */
    private class AsyncRunnerLinks extends AsyncTask<Void, Void, Document> {

        private WeakReference<VideoPlayerActivity> activityReference;
        private String pageLink;

        AsyncRunnerLinks(VideoPlayerActivity context, String url) {
            activityReference = new WeakReference<>(context);
            pageLink = url;
        }

        @Override
        protected Document doInBackground(Void... voids) {
            Document doc = null;
            try {
                // 90 s timeout. Any IOException yields null, which onPostExecute treats as "no
                // page".
                doc = Jsoup.connect(pageLink).timeout(90000).parser(Parser.htmlParser()).get();
                return doc;
            } catch (IOException e) {
                return doc;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Document doc) {
            if (activityReference.get() == null || activityReference.get().isFinishing()) return;  // the user has left
            // A page without the word "videos" in it, or a missing "test" element, counts as no
            // result.
            if (doc != null && doc.toString().contains("videos")) {
                if (doc.getElementById("test") != null) {
                    Elements enlaces = doc.getElementById("test").select("table");
                    String host, idioma, link, qua, user;
                    ArrayList<Enlace> listaEnlaces = new ArrayList<>();
                    for (int i = 0; i < enlaces.size(); i++) {
                        // The first table is passed over. Only the later ones are read as link
                        // rows.
                        if (i > 0) {
                            try {
                                Element tablaHijo = enlaces.get(i);
                                // The URL is the third comma-separated part of the anchor's
                                // data-bind attribute. Rows whose part lacks "http" are dropped.
                                link = tablaHijo.getElementsByTag("tr").get(0).getElementsByTag("td")
                                        .get(0).getElementsByTag("a").attr("data-bind").split(",")[2];
                                if (!link.contains("http")) link = null;
                                if (link != null) {
                                    idioma = tablaHijo.getElementsByTag("b").get(1).text().trim();
                                    host = Utils.getStreamHost(link);
                                    qua = tablaHijo.getElementsByTag("tr").get(0).getElementsByTag("td")
                                            .get(1).text();
                                    user = Widget.getDataPref(activityReference.get(), "usr");
                                    // Quotes and spaces left over from the attribute are stripped.
                                    // The current user is recorded as the author.
                                    listaEnlaces.add(new Enlace(host, idioma, "", link.replaceAll("'",
                                            "").replaceAll(" ", ""), 0, 0, 0, user, qua, ""));
                                }
                            } catch (IndexOutOfBoundsException ignored) {
                                // a table not in the shape of a link row is passed over
                            }
                        }
                    }
                    if (listaEnlaces.size() > 0) {
                        for (Enlace e : listaEnlaces) {
                            // Every scraped link is stored under the next episode in Firebase, so
                            // cargarStack can find it the next time without scraping.
                            activityReference.get().processToPushSeries(e);
                        }
                        String linkFinal = activityReference.get().getMejorEnlace(listaEnlaces, Widget.getDataPref(activityReference.get(), "lang"));
                        // If no link matches the language and default host, null is passed,
                        // doInBackground fails on it and resp stays null.
                        new AsyncTaskRunner(activityReference.get()).execute(linkFinal);
                    } else {
                        activityReference.get().removeHadler(activityReference.get().runnable);
                        activityReference.get().cerrar = true;
                        Toast.makeText(activityReference.get(), activityReference.get().getString(R.string.url_empty), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // "-" is set by researchOriginal. It means the original-title search was
                    // already tried, so a second failure ends the chain instead of looping.
                    if (Widget.getDataPref(activityReference.get(), "isrunnec").equals("-")) {
                        activityReference.get().removeHadler(activityReference.get().runnable);
                        activityReference.get().cerrar = true;
                        Toast.makeText(activityReference.get(), activityReference.get().getString(R.string.url_empty), Toast.LENGTH_SHORT).show();
                    } else {
                        activityReference.get().researchOriginal();
                    }
                }
            } else {
                if (Widget.getDataPref(activityReference.get(), "isrunnec").equals("-")) {
                    activityReference.get().removeHadler(activityReference.get().runnable);
                    activityReference.get().cerrar = true;
                    Toast.makeText(activityReference.get(), activityReference.get().getString(R.string.url_empty), Toast.LENGTH_SHORT).show();
                } else {
                    activityReference.get().researchOriginal();
                }
            }
        }
    }

    /**
     * push() adds a child with a generated key under the next episode's "enlaces", so repeated
     * scrapes add entries and never overwrite. The seven children match what cargarStack reads.
     */
    private void processToPushSeries(Enlace e) {
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("series").
                child(serieId).child("temp" + (temporada + 1)).child("ep" + (index + 2)).child("enlaces").push();
        ref.child("audio").setValue(e.getIdioma());
        ref.child("autor").setValue(e.getAutor());
        ref.child("calidad").setValue(e.getCalidad());
        ref.child("host").setValue(e.getHost());
        ref.child("link").setValue(e.getUrl());
        ref.child("sonido").setValue("-");
        ref.child("sub").setValue(e.getSubtitulos());
    }

    /**
     * Searches an external site by title and picks the result whose caption matches the title. It
     * then builds that series' page URL for the next season and episode and hands it to
     * AsyncRunnerLinks.
     */
    private static class ExternalRunner extends AsyncTask<Void, Void, Document> {

        private String title;
        private WeakReference<VideoPlayerActivity> activityReference;

        ExternalRunner(VideoPlayerActivity context, String title) {
            activityReference = new WeakReference<>(context);
            this.title = title;
        }

        @Override
        protected Document doInBackground(Void... voids) {
            Document doc = null;
            try {
                // The trimmed title is URL-encoded as UTF-8, so spaces and accents survive the
                // query.
                doc = Jsoup.connect("https://pepecine.io/donde-ver?q=" +
                        URLEncoder.encode(title.trim(), "UTF-8")).timeout(90000).parser(Parser.htmlParser()).get();
                return doc;
            } catch (IOException e) {
                return doc;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Document doc) {
            if (activityReference.get() == null || activityReference.get().isFinishing()) return;  // the user has left
            // The page counts as usable only if it lacks the site's "no match" sentence and has at
            // least one figcaption.
            if (doc != null && !doc.toString().contains("no puede encontrar ninguna pel\u00edcula que coincida con su busqueda")
                    && doc.toString().contains("figcaption")) {
                boolean found = false;
                Elements coinElems = doc.select("figcaption");
                String linkFind = null;
                if (coinElems.size() > 0) {
                    // PRIMARY strength ignores accents and case, so "Élite" and "elite" compare
                    // equal.
                    Collator coll = Collator.getInstance();
                    coll.setStrength(Collator.PRIMARY);
                    for (Element f : coinElems) {
                        String coin = f.attr("title").trim();
                        String link = f.select("a").attr("href");
                        String uniChar = "/";
                        // A slash is added only when missing. With link ".../ver-serie-tv/x",
                        // season index 1 and index 3, the result is
                        // ".../ver-serie-tv/x/seasons/2/episodes/5".
                        if (link.endsWith("/"))
                            uniChar = "";
                        String linkFinal = link + uniChar + "seasons/" + (temporada + 1) +
                                "/episodes/" + (index + 2);
                        // Both the title match and a series path are needed. The first caption
                        // passing both wins.
                        if (coll.compare(coin.toLowerCase(), title.trim().toLowerCase()) == 0
                                && linkFinal.contains("ver-serie-tv")) {
                            found = true;
                            linkFind = linkFinal;
                            break;
                        }
                    }
                    if (found) {
                        activityReference.get().startTask(linkFind);
                    } else if (Widget.getDataPref(activityReference.get(), "isrunnec").equals("-")) {
                        activityReference.get().removeHadler(activityReference.get().runnable);
                        activityReference.get().cerrar = true;
                        Toast.makeText(activityReference.get(), activityReference.get().getString(R.string.url_empty),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        activityReference.get().researchOriginal();
                    }
                } else {
                    if (Widget.getDataPref(activityReference.get(), "isrunnec").equals("-")) {
                        activityReference.get().removeHadler(activityReference.get().runnable);
                        activityReference.get().cerrar = true;
                        Toast.makeText(activityReference.get(), activityReference.get().getString(R.string.url_empty),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        activityReference.get().researchOriginal();
                    }
                }
            } else {
                if (Widget.getDataPref(activityReference.get(), "isrunnec").equals("-")) {
                    activityReference.get().removeHadler(activityReference.get().runnable);
                    activityReference.get().cerrar = true;
                    Toast.makeText(activityReference.get(), activityReference.get().getString(R.string.url_empty), Toast.LENGTH_SHORT).show();
                } else {
                    activityReference.get().researchOriginal();
                }
            }
        }
    }

    /**
     * Runs on the activity so ExternalRunner, a static class, can start the inner
     * AsyncRunnerLinks.
     */
    private void startTask(String link) {
        new AsyncRunnerLinks(this, link).execute();
    }

    /**
     * Last fallback: fetches the series sheet to get its original title and repeats the external
     * search with it. "isrunnec" is set to "-" so the search is retried only once.
     */
    private void researchOriginal() {
        AsyncHttpClient client = new AsyncHttpClient();
        final ObtRecursos r = new ObtRecursos();
        String URL = server + "://playmax.mx/ficha.php?api_in_new_structure=1&apikey=" + Consts.getCCC(this) + "&sid="
                + Widget.getDataPref(this, "sid") + "&f=" + serieId;
        // 120 s timeouts, twice those of the other API calls.
        client.setConnectTimeout(120000);
        client.setResponseTimeout(120000);
        client.get(URL, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200) {
                    // The flag is set before the new search starts, so when ExternalRunner or
                    // AsyncRunnerLinks fails this time they stop with a toast.
                    Widget.putDataPref(getApplicationContext(), "isrunnec", "-");
                    XmlToJson xmljson = new XmlToJson.Builder(new String(responseBody)).build();
                    String original = r.getOriginalTitle(xmljson.toJson());
                    if (original != null) {
                        // The literal "(TV Series)" is removed from the original title before
                        // searching.
                        new ExternalRunner(VideoPlayerActivity.this, original.replaceAll("\\(TV Series\\)",
                                "")).execute();
                    } else {
                        Widget.putDataPref(getApplicationContext(), "isrunnec", "-");
                        removeHadler(runnable);
                        cerrar = true;
                        Toast.makeText(getApplicationContext(), getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                removeHadler(runnable);
                cerrar = true;
                Widget.putDataPref(getApplicationContext(), "isrunnec", "-");
                Toast.makeText(getApplicationContext(), getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Turns a host page link into a playable stream URL on a background thread. It picks the
     * resolver by host, and on success stores it in the static link and in "airlink" for sharing.
     */
    private class AsyncTaskRunner extends AsyncTask<String, String, String> {

        private String resp;
        MyProgressDialog progressDialog;
        private WeakReference<VideoPlayerActivity> activityReference;

        AsyncTaskRunner(VideoPlayerActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(String... params) {
            publishProgress("");
            try {
                // Utils.getStreamHost decides which resolver runs. An unknown host leaves resp
                // null.
                if (Utils.getStreamHost(params[0]).equals("vidoza")) {
                    resp = Vidoza.getFasterLink(activityReference.get().mpd, params[0]);
                } else if (Utils.getStreamHost(params[0]).equals("nowvideo")) {
                    resp = NowVideo.getFasterLink(activityReference.get().mpd, params[0]);
                } else if (Utils.getStreamHost(params[0]).equals("gamovideo")) {
                    resp = GamoVideo.getFasterLink(activityReference.get().mpd, params[0]);
                } else if (Utils.getStreamHost(params[0]).equals("streamcloud")) {
                    // If the first resolver gives nothing, the second one is tried for the same
                    // link.
                    resp = StreamCloud.getFasterStreamCloudUrl(params[0], null, false);
                    if (resp == null || resp.isEmpty()) {
                        resp = StreamCloudV2.newStreamcloudGetter(params[0], null);
                    }
                } else if (Utils.getStreamHost(params[0]).equals("streamango")) {
                    int i = 0;
                    // This resolver is started on the UI thread and answers by writing the
                    // "respurl" preference, which this thread polls.
                    VideoPlayerActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new StreamAngo(params[0], activityReference.get());
                        }
                    });
                    Thread.sleep(1000);
                    resp = Widget.getDataPref(activityReference.get(), "respurl");
                    // One sleep before and up to nine inside the loop, so the wait ends after
                    // about 10 s at most, or as soon as a non-empty answer appears.
                    while (i < 9 && (resp == null || resp.isEmpty())) {
                        Thread.sleep(1000);
                        resp = Widget.getDataPref(activityReference.get(), "respurl");
                        i++;
                    }
                } else if (Utils.getStreamHost(params[0]).equals("openload")) {
                    int i = 0;
                    VideoPlayerActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new OpenLoad(params[0], activityReference.get(),
                                    activityReference.get().mpd, false);
                        }
                    });
                    Thread.sleep(1000);
                    resp = Widget.getDataPref(activityReference.get(), "respurl");
                    // Up to about 5 s of polling. If still empty, the resolver is started once
                    // more and polled for another 5 s.
                    while (i < 4 && (resp == null || resp.isEmpty())) {
                        Thread.sleep(1000);
                        resp = Widget.getDataPref(activityReference.get(), "respurl");
                        i++;
                    }
                    if (resp == null || resp.isEmpty()) {
                        // Again second try
                        VideoPlayerActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new OpenLoad(params[0], activityReference.get(),
                                        activityReference.get().mpd, false);
                            }
                        });
                        Thread.sleep(1000);
                        resp = Widget.getDataPref(activityReference.get(), "respurl");
                        i = 0;
                        while (i < 4 && (resp == null || resp.isEmpty())) {
                            Thread.sleep(1000);
                            resp = Widget.getDataPref(activityReference.get(), "respurl");
                            i++;
                        }
                    }
                } else if (Utils.getStreamHost(params[0]).equals("rapidvideo")) {
                    int i = 0;
                    VideoPlayerActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new RapidVideo(params[0], activityReference.get());
                        }
                    });
                    Thread.sleep(1000);
                    resp = Widget.getDataPref(activityReference.get(), "respurl");
                    while (i < 9 && (resp == null || resp.isEmpty())) {
                        Thread.sleep(1000);
                        resp = Widget.getDataPref(activityReference.get(), "respurl");
                        i++;
                    }
                } else {
                    resp = null;
                }
                if (resp != null && !resp.equals("")) {
                    // The static link is set here on the worker thread, so it is updated even if
                    // the activity has finished before onPostExecute.
                    link = resp;
                    String host = Utils.getStreamHost(params[0]);
                    // Only these hosts have their page link kept in "airlink", which the share
                    // menu needs. Any other host clears it.
                    if (host.equals("streamcloud") || host.equals("openload") || host.equals("streamango") ||
                            host.equals("vidoza") || host.equals("gamovideo")) {
                        Widget.putDataPref(activityReference.get(), "airlink", params[0]);
                    } else {
                        Widget.putDataPref(activityReference.get(), "airlink", "");
                    }
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                resp = null;
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any failure, including a null link from getMejorEnlace, ends with null, and link
                // keeps its old value.
                resp = null;
            }
            return resp;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null && !result.equals(""))
                link = result;

            // If the episode ended while links were still loading, the spinner is replaced by the
            // next-episode panel. Tapping its poster then starts the next episode.
            if (finished && activityReference.get() != null) {
                activityReference.get().progresBar(false);
                activityReference.get().nvController.show();
                activityReference.get().nvController.updateValues(serieFondo,
                        (index + 2) + ".- " + titulo, " " + serieTit + " - " +
                                activityReference.get().getString(R.string.sName) + " " + (temporada + 1));
                finished = false;
            }
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(String... text) {
        }
    }

    // Prepares the player off the UI thread and then starts playback.
    private static class AsyncPlayer extends AsyncTask<String, String, String> {

        MyProgressDialog progressDialog;
        private String resp;
        private WeakReference<VideoPlayerActivity> activityReference;
        private MediaPlayer mediaPlayer;  // the player of the surface this task prepares

        AsyncPlayer(VideoPlayerActivity context) {
            activityReference = new WeakReference<>(context);
            // The player is captured at construction, so a later surfaceCreated with a new player
            // can be told apart in onPostExecute.
            mediaPlayer = context.player;
        }

        @Override
        protected String doInBackground(String... params) {
            publishProgress("");
            try {
                // prepare() blocks while the stream is opened, which is why it runs here. It is
                // skipped in on-air mode. "" means success and null means it threw.
                if (!activityReference.get().onAir.equals("on"))
                    mediaPlayer.prepare();
            } catch (Exception e) {
                return null;
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // Not for a player already replaced (a new surface) or released (the screen has gone)
            if (activityReference.get() != null && !activityReference.get().isFinishing()
                    && mediaPlayer == activityReference.get().player) {
                // The activity takes audio focus only once the stream is ready, and only if the
                // player is still current.
                activityReference.get().audioFocus();
                if (result == null) {
                    // The stream could not be prepared: said as when it cannot be loaded
                    Toast.makeText(activityReference.get(), activityReference.get().getString(R.string.load_vid_err), Toast.LENGTH_LONG).show();
                    // A stream that cannot be prepared closes the screen after the error toast.
                    activityReference.get().finish();
                } else if (!activityReference.get().onAir.equals("on"))
                    activityReference.get().startPlayback();
                activityReference.get().progresBar(false);
            }
        }

        @Override
        protected void onPreExecute() {
            // The spinner is shown only for local playback, since on air nothing is prepared here.
            if (activityReference.get() != null && !activityReference.get().onAir.equals("on"))
                activityReference.get().progresBar(true);
        }

        @Override
        protected void onProgressUpdate(String... text) {
        }
    }

    /**
     * Starts the prepared player, then either resumes at currSeek or, on a first start, records
     * the duration, writes the Firebase record and maybe shows the ad. Finally it starts the
     * position watch.
     */
    private void startPlayback() {
        player.start();
        // Seek video.
        if (resume)
            player.seekTo(currSeek);
        else {
            // The duration in ms, as a string, fills the last argument of both Firebase calls.
            duracion = String.valueOf(player.getDuration());
            fireUserChecker();
            if (showAd != null)
                mostrar();
        }
        // The spinner is dismissed only if start took effect. Otherwise buffering callbacks or
        // AsyncPlayer handle it.
        if (player.isPlaying())
            progresBar(false);
        // The poster on the next-episode panel skips the countdown. It stops playback and starts
        // the next episode at once when a resolved link exists.
        nvController.setPosterOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeHadler(runnable);
                stopPlayer();
                if (link != null && !link.equals("")) {
                    if (index + 1< capitulos)
                        startNextVideo();
                } else
                    Toast.makeText(getApplicationContext(), getString(R.string.next_cap_err),
                            Toast.LENGTH_SHORT).show();
            }
        });
        // Every call makes a new Handler and task. Callers cancel the old runnable first so that
        // two watches do not tick together.
        startPositionWatch();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The backdrop set by setBackGround would otherwise cover the video.
        videoSurface.setBackground(null);
        player = mediaPlayer;
        controller.setMediaPlayer(this, videoSurface);
        controller.setAnchorView((FrameLayout) findViewById(R.id.videoSurfaceContainer));
        // The first listener skips forward 30 s and the second back 30 s, only while playing. From
        // 100,000 ms they go to 130,000 or 70,000.
        controller.setPrevNextListeners(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null) {
                    if (player.isPlaying()) {
                        mpd.show();
                        int pos = player.getCurrentPosition() + 30000;
                        player.seekTo(pos);
                        // A skip forward can pass the 16 s prefetch tick, so the prefetch check
                        // runs here too.
                        fetchNextVideoErrno();
                    }
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null) {
                    if (player.isPlaying()) {
                        mpd.show();
                        int pos = player.getCurrentPosition() - 30000;
                        player.seekTo(pos);
                        fetchNextVideoErrno();
                    }
                }
            }
        });

        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(final MediaPlayer mp) {
                // The spinner shown by the skip buttons is dismissed here only when the seek lands
                // exactly on the end. Otherwise the buffering end callback dismisses it.
                if (player.getCurrentPosition() == player.getDuration()) {
                    progresBar(false);
                }
                fetchNextVideoErrno();
            }
        });

        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                switch (what) {
                    // Returning true marks buffering start and end as handled. Other info codes
                    // return false.
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        if (!onAir.equals("on"))
                            progresBar(true);
                        return true;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        progresBar(false);
                        return true;
                }
                return false;
            }
        });

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // In on-air mode, the end of local playback only stops the watch task.
                if (!onAir.equals("on")) {
                    mpd.show();
                    finished = true;
                    // Acts only when the position equals the duration exactly. An early stop with
                    // the position short of the end leaves the spinner up and does nothing more.
                    if (mp != null && mp.getDuration() == mp.getCurrentPosition()) {
                        // cerrar set by a failed link lookup means there is no next episode to
                        // load, so the episode is marked and the screen closed.
                        if (!cerrar) {
                            setBackGround();
                            fetchNextVideoFin();
                        } else {
                            mpd.dismiss();
                            marcarCapitulo();
                            if (runnable != null)
                                removeHadler(runnable);
                            finish();
                        }
                    }
                } else {
                    removeHadler(runnable);
                }
            }
        });
    }

    /**
     * true shows the spinner only if it is hidden, false dismisses it. Both do nothing while mpd
     * is null.
     */
    private void progresBar(Boolean seen) {
        if (seen) {
            if (mpd != null) {
                if (!mpd.isShowing()) {
                    mpd.show();
                }
            }
        } else {
            if (mpd != null)
                mpd.dismiss();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
        // A surface change while the app is in the background pauses playback.
        if (new Servicio(getApplicationContext()).isAppIsInBackground()) {
            if (player != null) {
                if (player.isPlaying())
                    player.pause();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // A new surface means a new player, and the one for the old surface is released first.
        // AsyncPlayer's identity check then ignores any prepare still running for it.
        if (player != null)
            player.release();  // the player of the surface before
        player = new MediaPlayer();
        try {
            player.setSurface(surfaceHolder.getSurface());
            player.setDisplay(surfaceHolder);
            // link is the resolved stream URL at this point. Uri.parse on null throws, and the
            // catch below closes the screen.
            Uri videoUri = Uri.parse(link);
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Referer", "http://streamcloud.eu");
            // setDataSource(Context, Uri, Map) is looked up by reflection to pass the request
            // headers with the URI. Any failure lands in the same catch.
            Method setDataSource = player.getClass().getMethod("setDataSource", Context.class, Uri.class, Map.class);
            setDataSource.invoke(player, this, videoUri, headers);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setScreenOnWhilePlaying(true);
            player.setOnPreparedListener(this);
            // Preparing is done off the UI thread. AsyncPlayer then calls startPlayback.
            new AsyncPlayer(this).execute("");
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.load_vid_err), Toast.LENGTH_LONG).show();
            removeHadler(runnable);
            finish();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // With the surface gone, the watch stops and the player pauses. The player is kept for
        // surfaceCreated to release.
        removeHadler(runnable);
        stopPlayer();
    }

    /**
     * These MediaPlayerControl methods forward the controller's calls straight to the current
     * player.
     */
    @Override
    public void start() {
        player.start();
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public int getDuration() {
        return player.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public void seekTo(int i) {
        player.seekTo(i);
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        // Buffering is never reported, so the controller always gets 0.
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public boolean isFullScreen() {
        // The controller always sees a non-full-screen state, and its toggle does nothing.
        return false;
    }

    @Override
    public void toggleFullScreen() {

    }

    /**
     * Returns true only when the device has a connection per Conexiones and the local web server
     * at this device's IP and WebServer.PORT answers 200 without a redirect. Any I/O error gives
     * false.
     */
    private boolean isServerReachable(Context context) {
        boolean connected = new Conexiones().compruebaConexion(context) == 1;
        if (!connected)
            return connected;
        int statusCode = 0;
        try {
            // The thread policy allows network because this runs on the UI thread from the menu
            // handler.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
            Connection.Response response = Jsoup.connect("http://" +
                    new Servicio(context).getDeviceIp() + ":" + WebServer.PORT)
                    .followRedirects(false).execute();
            statusCode = response.statusCode();
            if (statusCode == 200)
                return true;
            return false;
        } catch (IOException io) {
            // Error = No access to the server.
            return false;
        }
    }

    private String getServerPage(String link) {
        String serverIp = "http://" + new Servicio(ctx).getDeviceIp() + ":" + WebServer.PORT;
        // With index 4 and temporada 1, the title is "<series> 2x05 - <titulo>". From episode 10
        // on, no zero is added.
        String title = serieTit + " " + (temporada + 1) + "x" + ((index + 1 > 9) ? (index + 1) : ("0" + (index + 1)))
                + " - " + titulo;
        // Values are HTML-encoded before going into the page, and the footer gets the current
        // position in seconds.
        return HTML.getHeaderVideo() +
                HTML.getVideoContent(htmlText(serieFondo), htmlText(link), htmlText(title)) +
                HTML.getFooter(serverIp, "PlayM Lite Web - Esperando enlace", getVideoTime());
    }

    /**
     * Escapes HTML special characters and keeps null as null.
     */
    private static String htmlText(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * Stores the page HTML and sets "webserver" to "update" in preferences, then shows the modal
     * dialog that keeps this screen until the user ends it.
     */
    private void runServer(String link) {
        Widget.putDataPref(ctx, "serverhtml", getServerPage(link));
        Widget.putDataPref(ctx, "webserver", "update");
        playing();
    }

    private String getServerEmptyPage() {
        String serverIp = "http://" + new Servicio(ctx).getDeviceIp() + ":" + WebServer.PORT;
        // The idle page shown after playback on the web page has ended.
        return HTML.getHeaderHome() +
                HTML.getHomeContent("https://firebasestorage.googleapis.com/v0/b/example-bucket.appspot.com/o/default.png?alt=media&token=YOUR_STORAGE_TOKEN", "Envia un video desde tu movil con PlayM Lite para reproducirlo aqui") +
                HTML.getFooter(serverIp, "PlayM Lite Web - Reproduciendo", 0L);
    }

    /**
     * Current position in whole seconds, for example 65,400 ms gives 65. A position past the
     * duration counts as 0, and any exception leaves 0.
     */
    private long getVideoTime() {
        long seconds = 0;
        long moviePosition = 0;
        try {
            if (player != null) {
                if (player.getCurrentPosition() <= player.getDuration()) {
                    moviePosition = player.getCurrentPosition();
                } else {
                    moviePosition = 0;
                }
            }
            seconds = TimeUnit.MILLISECONDS.toSeconds(moviePosition);
        } catch (Exception ex) {

        }
        return seconds;
    }

    /**
     * Non-cancelable dialog. Its only button puts the idle page back, clears "onair" and closes
     * the screen, which is the only way back from web mode here.
     */
    private void playing() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ctx);
        dialogBuilder.setMessage("Reproduciendo en PlayM Lite Web, si el video no aparece en el navegador en 3 segundos, refresca la pagina.");
        dialogBuilder.setCancelable(false);
        dialogBuilder.setNegativeButton("TERMINAR", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                Widget.putDataPref(ctx, "serverhtml", getServerEmptyPage());
                Widget.putDataPref(ctx, "webserver", "update");
                Widget.putDataPref(ctx, "onair", "");
                removeHadler(runnable);
                finish();
            }
        });
        dialogBuilder.create().show();
    }

    /**
     * Pauses playback, registers the embed URL with a random UUID, the title and the cover on the
     * link service, and on success opens a share chooser with the link for that ID.
     */
    private void playmliteLink(String mVideo) {
        if (player != null) {
            if (player.isPlaying())
                player.pause();
        }
        mpd.show();
        AsyncHttpClient client = new AsyncHttpClient();
        final String uniqueID = UUID.randomUUID().toString();
        // Built like getServerPage's title without the episode name. Index 0 in season index 0
        // gives "<series> - 1x01".
        final String title = serieTit + " - " + (temporada + 1) + "x" +
                ((index + 1 > 9) ? (index + 1) : ("0" + (index + 1)));

        RequestParams params = new RequestParams();
        params.put("id", uniqueID);
        params.put("url", mVideo);
        params.put("titulo", title);
        params.put("cover", serieFondo);

        // 10 s timeout, much shorter than the API calls.
        client.setTimeout(10000);
        client.post("https://links.example/link/create/index.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                mpd.dismiss();
                String content = new String(responseBody);
                // Success is detected by the literal marker in the body, whatever the status code.
                if (content.contains("<main>success<main>")) {
                    String link = "https://links.example/link/?id=" + uniqueID;
                    startActivity(Intent.createChooser(Widget.playmliteShare(link, ctx, title), "PlayM Lite Link - " + title));
                } else {
                    Toast.makeText(ctx, "No se ha podido crear el enlace!", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                mpd.dismiss();
                Toast.makeText(ctx, "No se ha podido crear el enlace!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Java matches cases by value, so default sitting before the later cases still lets those
        // cases run.
        switch (item.getItemId()) {
            case android.R.id.home:
                removeHadler(runnable);
                stopPlayer();
                finish();
                return true;
            case R.id.m_dnla:
                // Web mode needs the local server running. Then onair is set, the position saved
                // and playback paused before the page is published.
                if (isServerReachable(ctx)) {
                    Widget.putDataPref(this, "onair", "on");
                    if (player != null) {
                        saveSeek();
                        if (player.isPlaying())
                            player.pause();
                        removeHadler(runnable);
                        progresBar(false);
                        runServer(link);
                    }
                } else {
                    Toast.makeText(this, "Debe activar PlayM Lite Web en el menu para enviar el episodio a otros dispositivos.", Toast.LENGTH_LONG).show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
            case R.id.m_floating:
                // Hands the stream link and series data to the floating window through
                // preferences, saves the position and starts the service. The screen closes 3 s
                // later.
                if (player != null) {
                    Widget.putDataPref(this, "floatlink", link);
                    Widget.putDataPref(this, "floatingid", serieId);
                    Widget.putDataPref(this, "floatingposter", poster);
                    Widget.putDataPref(this, "floatingfondo", serieFondo);
                    Widget.putDataPref(this, "floatingtitulo", serieTit);
                    Widget.putDataPref(this, "floatingpunt", puntuacion);
                    Widget.putDataPref(this, "floatingserie", "1");
                    saveSeek();
                    Intent intent = new Intent(getApplicationContext(), FloatingWindow.class);
                    new CountDownTimer(3000, 1000) {

                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {
                            removeHadler(runnable);
                            stopPlayer();
                            finish();
                        }
                    }.start();
                    startService(intent);
                }
                return true;
            case R.id.m_share:
                // "airlink" is set only for the hosts listed in AsyncTaskRunner. Empty means the
                // current host cannot be shared.
                String linkair = Widget.getDataPref(ctx, "airlink");
                if (!linkair.equals("")) {
                    String mVideo = Utils.getEmbedLink(linkair);
                    if (!mVideo.equals(""))
                        playmliteLink(mVideo);
                    else
                        Toast.makeText(this, R.string.p_err, Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this, "Servidor no soportado para PlayM Lite Link", Toast.LENGTH_LONG).show();
                return true;
            case R.id.t_mark:
                // Marks the current episode (episodios.get(index)) as watched on demand.
                marcarCapitulo();
                return true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the player menu whose items onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.menu_player_serie, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
