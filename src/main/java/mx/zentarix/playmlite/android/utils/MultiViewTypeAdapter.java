/*
 * Drives a RecyclerView whose rows are Ficha items, drawn as poster cards, episode rows or ad rows
 * according to each item's getType. A tap either fetches detail data and opens a detail screen
 * (getSerieInfo), or starts a chain of link lookups. The chain runs getEnlaces against the server,
 * then cargarStack against Firebase, then ExternalRunner and AsyncRunnerLinks scraping a search
 * page, then researchOriginal retrying with the original title, and it ends in showRequest. Once
 * links exist, getUrl picks one and AsyncTaskRunner resolves it to a playable address off the UI
 * thread before starting a player or a download. Mutable fields such as id, poster, posicion,
 * stream, dTitle, capep and playLink carry state between these asynchronous steps. The preference
 * keys "respurl", "airlink" and "isrunnec" carry values between this class and the host helpers.
 */
package mx.zentarix.playmlite.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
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
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import fr.arnaudguyon.xmltojsonlib.XmlToJson;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;

import mx.zentarix.playmlite.android.R;
import mx.zentarix.playmlite.android.activities.AgregarEnlace;
import mx.zentarix.playmlite.android.activities.FichaNoSerie;
import mx.zentarix.playmlite.android.activities.OfflinePlayer;
import mx.zentarix.playmlite.android.activities.ListaEnlaces;
import mx.zentarix.playmlite.android.activities.MoviePlayer;
import mx.zentarix.playmlite.android.activities.VideoPlayerActivity;
import mx.zentarix.playmlite.android.data.ObtRecursos;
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

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class MultiViewTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing list for every row. removeItem shrinks it, and its size is sent to other screens as
     * the episode count.
     */
    public ArrayList<Ficha> dataSet = new ArrayList<>();
    public Context mContext;
    int total_types;
    /**
     * Progress dialog shared by every lookup step. Each step shows or dismisses it, so several
     * steps in a row may reshow it.
     */
    MyProgressDialog mdp;
    /**
     * finishme makes opening a movie detail close the host activity. seguirViendo turns on the
     * remove label on poster cards.
     */
    Boolean finishme, seguirViendo;
    /**
     * Episode list that is passed unchanged to ListaEnlaces and to the series player.
     */
    ArrayList<String> episodios;
    /**
     * When non-null, opening a detail screen clears its focus and finishes the host activity.
     */
    SearchView searchView;
    /**
     * Set to true whenever a lookup ends without a usable link. AsyncTaskRunner.onPostExecute
     * reads it to decide whether to show the url_empty toast.
     */
    private Boolean sinEnlaces = false;
    /**
     * Host link chosen by getUrl before it is resolved. The player launchers check it to decide
     * what to store under "airlink".
     */
    private String playLink = "";
    /**
     * Controls whether FichaViewHolder applies custom fonts to its labels.
     */
    Boolean home = false;
    /**
     * The last download started and the file name it writes. fileExists uses both to cancel that
     * download in the DownloadManager when the user deletes the same file.
     */
    DownloadManagerFile dwId;
    String dwName;
    /**
     * State shared between a click, getUrl, AsyncTaskRunner and the launchers. A non-null posicion
     * makes onPostExecute use starActivityNowContinue, while dTitle, id and capep name the
     * downloaded file.
     */
    public String poster, id, puntuacion, fondo, posicion, capep, dTitle, dLink, dExtension;
    /**
     * Download icon of the row whose download was requested. setItemMenu repaints it once
     * download() knows the outcome.
     */
    public ImageView itemMenu;
    /**
     * URL scheme prefixed to every server request built in this class.
     */
    public String server = "https";
    /**
     * Interstitial created by mostrar. It is set to null after it closes, loads or fails, so each
     * call builds a fresh one.
     */
    private InterstitialAd mInterstitialAd;
    private AdRequest adRequest;
    /**
     * True to play the resolved link and false to download it. It must be set before getEnlaces,
     * because onPostExecute reads it at the end of the chain.
     */
    private Boolean stream;

    /**
     * Expects context to be an Activity, because the holders and background tasks cast it to one.
     * Clearing "airlink" drops a stream link stored by an earlier list. Clearing "isrunnec" lets
     * the original-title retry run again.
     */
    public MultiViewTypeAdapter(ArrayList<Ficha> dataSet, Context context, MyProgressDialog mdp, Boolean finishme, ArrayList<String> episodios, SearchView searchView, Boolean seguirViendo, Boolean home) {
        this.mContext = context;
        Widget.putDataPref(mContext, "airlink", "");
        this.dataSet = dataSet;
        total_types = this.dataSet.size();
        this.mdp = mdp;
        this.finishme = finishme;
        this.seguirViendo = seguirViendo;
        this.episodios = episodios;
        this.searchView = searchView;
        this.home = home;
        Widget.putDataPref(mContext, "isrunnec", "");
    }

    /**
     * Episode row. Fonts are applied through runOnUiThread on the host activity, so this
     * constructor needs an Activity context.
     */
    public static class SeasonViewHolder extends RecyclerView.ViewHolder {

        TextView mTitulo, mCapitulo, mEstreno;
        ImageView mDownload, mPlay;
        View mView;
        ProgressBar mDownProgress, mProgress;
        RelativeLayout mRelative;

        public SeasonViewHolder(View view, final Context ctx) {
            super(view);
            mView = view;

            mTitulo = view.findViewById(R.id.textView5);
            mCapitulo = view.findViewById(R.id.textView3);
            mEstreno = view.findViewById(R.id.mEstreno);
            mDownload = view.findViewById(R.id.imageView2);
            mPlay = view.findViewById(R.id.imageView3);
            mProgress = view.findViewById(R.id.progressBar);
            mRelative = view.findViewById(R.id.click_me);

            ((Activity) ctx).runOnUiThread(new Runnable() {
                public void run() {
                    new Fuentes(ctx).setFonts_tv(mTitulo, mCapitulo, mEstreno);
                }
            });
        }
    }

    /**
     * Poster card with rating, resume bar, play badge and remove label. Fonts are applied only
     * when home is true.
     */
    public static class FichaViewHolder extends RecyclerView.ViewHolder {

        View mView;
        TextView mValoracion, mRemove;
        ImageView mFicha, mPlay;
        ProgressBar mProgress;

        public FichaViewHolder(View view, final Context mContext, Boolean home) {
            super(view);
            mView = view;

            mFicha = view.findViewById(R.id.imgFicha);
            mPlay = view.findViewById(R.id.img_play_con);
            mValoracion = view.findViewById(R.id.textView22);
            mRemove = view.findViewById(R.id.textView36);
            mProgress = view.findViewById(R.id.progressBar3);

            if (home) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    public void run() {
                        new Fuentes(mContext).setFonts_tv(mRemove, mValoracion);
                    }
                });
            }
        }
    }

    /**
     * Native ad row. onBindViewHolder does nothing for type 2, so these views keep whatever the
     * layout inflates.
     */
    public static class AdViewHolder extends RecyclerView.ViewHolder {

        View mView;
        ImageView imageView;
        TextView textView, rating, description;
        Button button;
        RelativeLayout click;
        LinearLayout adChoice;

        public AdViewHolder(View view, final Context mContext) {
            super(view);
            mView = view;
            imageView = view.findViewById(R.id.na_icon);
            textView = view.findViewById(R.id.na_title);
            button = view.findViewById(R.id.ad_action);
            click = view.findViewById(R.id.na_ad);
            adChoice = view.findViewById(R.id.ad_choices_container);
        }
    }

    /**
     * Shows the resume bar only for movies with a stored position. The bar's maximum is the
     * duration and its progress is the position, both parsed as ints. For example, duration "5400"
     * and position "1800" draw a bar one third full. Text that is not a number throws
     * NumberFormatException.
     */
    public void setProgress(ProgressBar mProgress, Ficha ficha, ImageView mPlay) {
        if (ficha.getPosicion() != null && !ficha.getSerie()) {
            mPlay.setVisibility(View.VISIBLE);
            mProgress.setMax(Integer.parseInt(ficha.getTheDuracion()));
            mProgress.setProgress(Integer.parseInt(ficha.getPosicion()));
            mProgress.setVisibility(View.VISIBLE);
        } else {
            mPlay.setVisibility(View.INVISIBLE);
            mProgress.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Maps view types 0, 1 and 2 to the poster, episode and ad layouts. Any other type returns
     * null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case 0:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ficha_simple_item, parent, false);
                return new FichaViewHolder(view, mContext, home);
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cap_card, parent, false);
                return new SeasonViewHolder(view, mContext);
            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.native_ad_ficha, parent, false);
                return new AdViewHolder(view, mContext);
            default:
                break;
        }
        return null;
    }

    /**
     * Passes Ficha.getType through for 0 to 2, and returns -1 for any other value.
     */
    @Override
    public int getItemViewType(int position) {
        switch (dataSet.get(position).getType()) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            default:
                return -1;
        }
    }

    /**
     * Binds only poster cards (type 0) and episode rows (type 1). Null items and ad rows are left
     * as they were inflated.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int listPosition) {
        Ficha object = dataSet.get(listPosition);
        if (object != null) {
            switch (object.getType()) {
                case 0:
                    prepareFicha(object, (FichaViewHolder) holder);
                    break;
                case 1:
                    prepareSeason(object, (SeasonViewHolder) holder);
                    break;
            }
        }
    }

    /**
     * Deletes users/<usr>/pelis/<id> in Firebase first, then removes the row locally. removeValue
     * runs asynchronously, so the row goes away without waiting for the server.
     * notifyItemRangeChanged rebinds the rows that follow so their positions stay correct. Any
     * exception ends in the p_err toast.
     */
    private void removeItem(int position, Ficha ficha) {
        try {
            FirebaseDatabase.getInstance().getReference().child("users").child(Widget.getDataPref(mContext, "usr")).child("pelis").child(ficha.getId()).removeValue();
            dataSet.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, dataSet.size());
        } catch (Exception e) {
            Toast.makeText(mContext, mContext.getString(R.string.p_err), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Binds a poster card. The poster is loaded with Picasso, and the launcher icon is used while
     * it loads and if it fails.
     */
    private void prepareFicha(final Ficha object, final FichaViewHolder holder) {
        String path = object.getPoster(), valPun;

        Picasso.with(mContext).load(path).placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).into(holder.mFicha);
        valPun = object.getPuntuacion();
        // A one-character rating gets ".0" appended, so "7" becomes "7.0". "-" and longer values
        // such as "7.5" are shown as they are.
        valPun = (valPun.length() == 1 && !valPun.equals("-")) ? valPun + ".0" : valPun;
        holder.mValoracion.setText(valPun);

        setProgress(holder.mProgress, object, holder.mPlay);

        if (seguirViendo) {
            holder.mRemove.setVisibility(View.VISIBLE);
            // The position is read with getAdapterPosition at click time rather than at bind time,
            // because earlier removals shift the rows.
            holder.mRemove.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    removeItem(holder.getAdapterPosition(), object);
                }
            });
        } else {
            holder.mRemove.setVisibility(View.INVISIBLE);
        }

        // A long press opens the marking popup. Series get the extra "following" choice.
        holder.mFicha.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                if (object.getSerie()) {
                    showPopupSerie(view, object);
                } else {
                    showPopupMovie(view, object);
                }
                return true;
            }
        });

        holder.mFicha.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // A movie with a stored position skips the detail screen: the click copies its
                // data into the shared fields and looks up links to resume playback.
                if (object.getPosicion() != null && !object.getSerie()) {               // Para pelis
                    posicion = object.getPosicion();
                    id = object.getId();
                    poster = object.getPoster();
                    puntuacion = object.getPuntuacion();
                    fondo = object.getFondo();
                    // Marks this lookup as playback, so AsyncTaskRunner starts a player instead of
                    // a download.
                    stream = true;
                    getEnlaces(object);
                } else {                                                                // Para series y pelis en general
                    poster = object.getPoster();
                    puntuacion = object.getPuntuacion();
                    fondo = object.getFondo();
                    // Every other card fetches detail data and opens the series or movie screen.
                    getSerieInfo(object);
                }
            }
        });
    }

    /**
     * Opens AgregarEnlace for this item with season, episode, title and the list size as the
     * episode count. directo is set to false.
     */
    private void addNewLink(Ficha object) {
        mContext.startActivity(new Intent(mContext, AgregarEnlace.class)
                .putExtra("serieid", object.getId())
                .putExtra("temporada", "" + object.getTemporada())
                .putExtra("episodios", dataSet.size())
                .putExtra("episodio", "" + object.getCapitulo())
                .putExtra("directo", false)
                .putExtra("titulo", object.getTitulo())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Records a link request under nolinks/series. The title has space, '.', '#', '$', '[' and ']'
     * turned into '_'. For example, season 2, episode 5, id "123" and title "Dr. Who #1" give the
     * key "2x5-123-Dr__Who__1". The three setValue calls are separate writes.
     */
    private void processToSolSeries(Ficha object) {
        String aux = object.getTemporada() + "x" + object.getCapitulo() + "-" + object.getId() + "-" + object.getTitulo().replaceAll("[ .#$\\[\\]]", "_");
        DatabaseReference mrf = FirebaseDatabase.getInstance().getReference().child("nolinks").child("series").child(aux);

        mrf.child("usuario").setValue(Widget.getDataPref(mContext, "usr"));
        mrf.child("fecha").setValue(Format.getCurrTime());
        mrf.child("lang").setValue(Widget.getDataPref(mContext, "lang"));
    }

    /**
     * Movie form of the request key, "<id>-<title>", using the same character replacement as the
     * series key.
     */
    private void processToSolPelis(Ficha object) {
        String aux = object.getId() + "-" + object.getTitulo().replaceAll("[ .#$\\[\\]]", "_");
        DatabaseReference mrf = FirebaseDatabase.getInstance().getReference().child("nolinks").child("peliculas").child(aux);

        mrf.child("usuario").setValue(Widget.getDataPref(mContext, "usr"));
        mrf.child("fecha").setValue(Format.getCurrTime());
        mrf.child("lang").setValue(Widget.getDataPref(mContext, "lang"));
    }

    /**
     * Confirmation shown after a request is written. It cannot be cancelled, so the user must
     * press OK.
     */
    private void showRequestV2() {
        AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
        alertDialog.setMessage("Hemos recibido tu solicitud de enlace. Ten en cuenta que por el exceso de solicitudes que recibimos podemos " +
                "tardar hasta un maximo de 48 horas en agregar el enlace. Si pasado ese tiempo no se agrega el enlace es porque no esta disponible en castellano.");
        alertDialog.setCancelable(false);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Loads an interstitial using the unit id stored under "id_int" and shows it as soon as it
     * loads. The listener drops the reference on close, load and failure.
     */
    public void mostrar() {
        String banner = Widget.getDataPref(mContext, "id_int");
        mInterstitialAd = new InterstitialAd(mContext);
        // set the ad unit ID
        mInterstitialAd.setAdUnitId(banner);
        // Load ads into Interstitial Ads
        adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);

        mInterstitialAd.setAdListener(new AdListener() {

            public void onAdClosed() {
                mInterstitialAd = null;
            }

            public void onAdLoaded() {
                if (mInterstitialAd != null) {
                    mInterstitialAd.show();
                }
                mInterstitialAd = null;
            }

            public void onAdFailedToLoad(int ErrorCode) {
                mInterstitialAd = null;
            }
        });
    }

    /**
     * Confirms a link request. The NEGATIVE button, labelled SOLICITAR, writes the request and
     * then shows showRequestV2. The POSITIVE button, labelled CANCELAR, only closes the dialog.
     * mostrar starts loading an ad as soon as this dialog appears.
     */
    private void showRequestSol(Ficha object) {
        AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
        alertDialog.setMessage("Antes de solicitar un enlace asegurate de que has comprobado la lista de enlaces manualmente.");
        alertDialog.setCancelable(false);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "SOLICITAR",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        if (object.getSerie()) {
                            processToSolSeries(object);
                        } else {
                            processToSolPelis(object);
                        }

                        showRequestV2();
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "CANCELAR",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();

        mostrar();
    }

    /**
     * Last step of every failed lookup. It offers to request a link or to open AgregarEnlace, and
     * marks the lookup as having no links.
     */
    private void showRequest(Ficha object) {
        AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
        alertDialog.setMessage("Enlaces no disponibles. Para cancelar toca la pantalla o pulsa el boton atras.");
        alertDialog.setCancelable(true);

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "SOLICITAR ENLACE",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showRequestSol(object);
                    }
                });

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, mContext.getString(R.string.m_add).toUpperCase(),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        addNewLink(object);
                    }
                });

        sinEnlaces = true;
        alertDialog.show();
    }

    /**
     * Second link source, used when the server returns an empty list. It reads Firebase links
     * stored under series/<id>/temp<T>/ep<E>/enlaces or peliculas/<id>/enlaces.
     */
    private void cargarStack(final Ficha object) {
        mdp.show();
        String CABECERA = object.getSerie() ? "series" : "peliculas";
        final String _lang = Widget.getDataPref(mContext, "lang");
        DatabaseReference mrf = FirebaseDatabase.getInstance().getReference().child(CABECERA);

        if (object.getSerie()) {
            // Builds the episode keys, for example "temp2" and "ep5" for season 2, episode 5.
            String CCAP = "ep" + object.getCapitulo();
            String CTEMP = "temp" + object.getTemporada();
            try {
                mrf.child(object.getId()).child(CTEMP).child(CCAP).child("enlaces").addListenerForSingleValueEvent(new ValueEventListener() {
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        mdp.dismiss();
                        ArrayList<Enlace> lenlaces = new ArrayList<>();
                        // Each stored link is expected to carry all seven fields. Only links whose
                        // host, compared case-insensitively, is one of the six listed names and
                        // whose audio equals the "lang" preference are kept.
                        for (DataSnapshot next : dataSnapshot.getChildren()) {
                            String host = next.child("host").getValue().toString(),
                                    idioma = next.child("audio").getValue().toString(),
                                    subtitulos = next.child("sub").getValue().toString(),
                                    url = next.child("link").getValue().toString(),
                                    autor = next.child("autor").getValue().toString(),
                                    calidad = next.child("calidad").getValue().toString(),
                                    sonido = next.child("sonido").getValue().toString();
                            String hostLower = host.toLowerCase();
                            if ((hostLower.equals("streamcloud") || hostLower.equals("rapidvideo") || hostLower.equals("vidoza") ||
                                    hostLower.equals("streamango") || hostLower.equals("gamovideo") || hostLower.equals("nowvideo")) &&
                                    idioma.equals(_lang)) {
                                lenlaces.add(new Enlace(host, idioma, subtitulos, url, 0, 0, 0, autor, calidad, sonido));
                            }
                        }

                        // Any match goes to getUrl. An empty result moves on to scraping by title
                        // through ExternalRunner.
                        if (lenlaces.size() > 0) {
                            getUrl(object, lenlaces);
                        } else {
                            new ExternalRunner(MultiViewTypeAdapter.this, object, object.getTitulo()).execute();
                        }
                    }

                    // For series, a cancelled read also falls through to scraping.
                    public void onCancelled(DatabaseError databaseError) {
                        mdp.dismiss();
                        new ExternalRunner(MultiViewTypeAdapter.this, object, object.getTitulo()).execute();
                    }
                });
            } catch (Exception e) {
                mdp.dismiss();
                new ExternalRunner(MultiViewTypeAdapter.this, object, object.getTitulo()).execute();
            }
        } else {
            try {
                mrf.child(object.getId()).child("enlaces").addListenerForSingleValueEvent(new ValueEventListener() {
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        mdp.dismiss();
                        ArrayList<Enlace> lenlaces = new ArrayList<>();
                        for (DataSnapshot next : dataSnapshot.getChildren()) {
                            String host = next.child("host").getValue().toString(),
                                    idioma = next.child("audio").getValue().toString(),
                                    subtitulos = next.child("sub").getValue().toString(),
                                    url = next.child("link").getValue().toString(),
                                    autor = next.child("autor").getValue().toString(),
                                    calidad = next.child("calidad").getValue().toString(),
                                    sonido = next.child("sonido").getValue().toString();
                            String hostLower = host.toLowerCase();
                            if ((hostLower.equals("streamcloud") || hostLower.equals("rapidvideo") || hostLower.equals("vidoza") ||
                                    hostLower.equals("streamango") || hostLower.equals("gamovideo") || hostLower.equals("nowvideo")) &&
                                    idioma.equals(_lang)) {
                                lenlaces.add(new Enlace(host, idioma, subtitulos, url, 0, 0, 0, autor, calidad, sonido));
                            }
                        }

                        if (lenlaces.size() > 0) {
                            getUrl(object, lenlaces);
                        } else {
                            new ExternalRunner(MultiViewTypeAdapter.this, object, object.getTitulo()).execute();
                        }
                    }

                    // For movies, a cancelled read goes straight to showRequest instead of
                    // scraping.
                    public void onCancelled(DatabaseError databaseError) {
                        mdp.dismiss();
                        showRequest(object);
                        sinEnlaces = true;
                    }
                });
            } catch (Exception e) {
                new ExternalRunner(MultiViewTypeAdapter.this, object, object.getTitulo()).execute();
            }
        }
    }

    /**
     * Popup with "pending" and "favourite" choices. The current mark, "slope" or "favorite", is
     * highlighted, and the choices send codes "2" and "3" to marcarFicha.
     */
    public void showPopupMovie(View anchorView, final Ficha object) {

        View popupView;
        TextView mPendiente, mFavorita;

        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView = layoutInflater.inflate(R.layout.popmenumovie, null);

        mPendiente = popupView.findViewById(R.id.pen);
        mFavorita = popupView.findViewById(R.id.fav);

        if (object.getMarcado() != null) {
            if (object.getMarcado().equals("slope")) {
                mPendiente.setTextColor(ContextCompat.getColor(mContext, R.color.colorButton));
            } else if (object.getMarcado().equals("favorite")) {
                mFavorita.setTextColor(ContextCompat.getColor(mContext, R.color.colorButton));
            }
        }

        new Fuentes(mContext).setFonts_tv(mPendiente, mFavorita);

        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(mContext.getResources().getColor(R.color.colorPopUp)));
        popupWindow.setOutsideTouchable(true);

        mPendiente.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                popupWindow.dismiss();
                marcarFicha("2", mPendiente, object);
            }
        });

        mFavorita.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                popupWindow.dismiss();
                marcarFicha("3", mFavorita, object);
            }
        });

        // Places the popup at the anchor's top-left corner on screen. If showAtLocation throws, it
        // falls back to a drop-down below the anchor.
        try {
            int location[] = new int[2];
            anchorView.getLocationOnScreen(location);

            popupWindow.showAtLocation(anchorView, Gravity.START | Gravity.TOP, location[0], location[1]);
        } catch (Exception e) {
            popupWindow.showAsDropDown(anchorView);
        }
    }

    /**
     * Series form of the marking popup, with "following" (code "1") added to the movie choices.
     */
    public void showPopupSerie(View anchorView, final Ficha object) {

        View popupView;
        TextView mSiguiendo, mPendiente, mFavorita;

        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView = layoutInflater.inflate(R.layout.popmenu, null);

        mSiguiendo = popupView.findViewById(R.id.seg);
        mPendiente = popupView.findViewById(R.id.pen);
        mFavorita = popupView.findViewById(R.id.fav);

        if (object.getMarcado() != null) {
            if (object.getMarcado().equals("following")) {
                mSiguiendo.setTextColor(ContextCompat.getColor(mContext, R.color.colorButton));
            } else if (object.getMarcado().equals("slope")) {
                mPendiente.setTextColor(ContextCompat.getColor(mContext, R.color.colorButton));
            } else if (object.getMarcado().equals("favorite")) {
                mFavorita.setTextColor(ContextCompat.getColor(mContext, R.color.colorButton));
            }
        }

        new Fuentes(mContext).setFonts_tv(mPendiente, mFavorita, mSiguiendo);

        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(mContext.getResources().getColor(R.color.colorPopUp)));
        popupWindow.setOutsideTouchable(true);

        mSiguiendo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                popupWindow.dismiss();
                marcarFicha("1", mSiguiendo, object);
            }
        });

        mPendiente.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                popupWindow.dismiss();
                marcarFicha("2", mPendiente, object);
            }
        });

        mFavorita.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                popupWindow.dismiss();
                marcarFicha("3", mFavorita, object);
            }
        });

        try {
            int location[] = new int[2];
            anchorView.getLocationOnScreen(location);

            popupWindow.showAtLocation(anchorView, Gravity.START | Gravity.TOP, location[0], location[1]);
        } catch (Exception e) {
            popupWindow.showAsDropDown(anchorView);
        }
    }

    /**
     * Sends a POST with the mark code in the query string and an empty body. A reply of "1" means
     * the mark is now set: the label is highlighted and setMarcado stores the name. For example,
     * code "3" stores "favorite". Any other number clears the mark. Replies that are not numbers
     * and request failures change nothing.
     */
    private void marcarFicha(final String marcado, final TextView item, final Ficha object) {
        AsyncHttpClient httpClient = new AsyncHttpClient();
        String link = server + "://playmax.mx/data.php?mode=marcar_ficha&apikey=" + Consts.getCCC(mContext) +
                "&sid=" + Widget.getDataPref(mContext, "sid") + "&ficha=" + object.getId() + "&tipo=" + marcado;

        httpClient.setConnectTimeout(60000);
        httpClient.setResponseTimeout(60000);
        httpClient.post(link, null, new AsyncHttpResponseHandler() {

            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                if (statusCode == 200) {
                    if (response != null) {
                        String tipo = "";
                        if (marcado.equals("1")) {
                            tipo = "following";
                        } else if (marcado.equals("2")) {
                            tipo = "slope";
                        } else if (marcado.equals("3")) {
                            tipo = "favorite";
                        }
                        try {
                            int aux = Integer.parseInt(new String(response));
                            if (aux == 1) {
                                item.setTextColor(ContextCompat.getColor(mContext, R.color.colorButton));
                                object.setMarcado(tipo);
                            } else {
                                item.setTextColor(ContextCompat.getColor(mContext, R.color.colorText));
                                object.setMarcado("");
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            }

            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            }
        });
    }

    /**
     * Fetches detail XML for the tapped item, converts it to JSON and parses it with
     * obtFichaInfoJSON. The first entry decides between the series and movie screens. Title,
     * poster and rating come from the tapped item, and everything else comes from the reply.
     * Quality is sent as 480 for series and 720 for movies.
     */
    private void getSerieInfo(final Ficha f) {
        final MyProgressDialog mpd = new MyProgressDialog(mContext, R.mipmap.ic_launcher);
        mpd.setCancelable(false);
        mpd.setCanceledOnTouchOutside(false);
        mpd.show();
        AsyncHttpClient httpClient = new AsyncHttpClient();
        final ObtRecursos recursos = new ObtRecursos();
        String link = server + "://playmax.mx/ficha.php?api_in_new_structure=1&apikey=" + Consts.getCCC(mContext) +
                "&sid=" + Widget.getDataPref(mContext, "sid") + "&f=" + f.getId();

        httpClient.setConnectTimeout(60000);
        httpClient.setResponseTimeout(60000);

        httpClient.post(link, null, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] baos) {
                if (statusCode == 200) {
                    XmlToJson xmlToJson = new XmlToJson.Builder(new String(baos)).build();
                    ArrayList<Ficha> data = recursos.obtFichaInfoJSON(xmlToJson.toJson(), 1);
                    mpd.dismiss();
                    if (data != null && data.size() > 0) {
                        Intent i;
                        if (data.get(0).getSerie()) {
                            i = new Intent(mContext, mx.zentarix.playmlite.android.activities.Ficha.class);
                        } else {
                            i = new Intent(mContext, FichaNoSerie.class);
                        }
                        i.putExtra("id", f.getId());
                        i.putExtra("titulo", f.getTitulo());
                        i.putExtra("showAd", "ad");
                        i.putExtra("descripcion", data.get(0).getDescripcion());
                        i.putExtra("fondo", data.get(0).getFondo());
                        i.putExtra("fecha", data.get(0).getFecha());
                        i.putExtra("creador", data.get(0).getCreador());
                        i.putExtra("actores", data.get(0).getActores());
                        i.putExtra("poster", f.getPoster());
                        i.putExtra("duracion", String.valueOf(data.get(0).getDuracion()));
                        i.putExtra("pais", data.get(0).getPais());
                        i.putExtra("serie", data.get(0).getSerie());
                        i.putExtra("puntuacion", f.getPuntuacion());
                        i.putExtra("temporadas", data.get(0).getTemporadas());
                        i.putExtra("emision", data.get(0).getEmision());
                        i.putExtra("calidad", data.get(0).getSerie() ? 480 : 720);
                        // The detail screen always opens at season 0.
                        i.putExtra("temporada", 0);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // finish() only schedules the host's close, so startActivity below still
                        // runs with mContext.
                        if (!data.get(0).getSerie() && finishme) {
                            ((Activity) mContext).finish();
                        }

                        if (searchView != null) {
                            searchView.clearFocus();
                            ((Activity) mContext).finish();
                        }
                        mContext.startActivity(i);
                    } else {
                        Toast.makeText(mContext, mContext.getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                    }
                }
            }

            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                mpd.dismiss();
                Toast.makeText(mContext, mContext.getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Opens the link list for one episode. Episode number and season are sent as strings, and the
     * list size is sent as the episode count.
     */
    private void startListActivity(Ficha object) {
        mContext.startActivity(new Intent(mContext, ListaEnlaces.class)
                .putExtra("titulo", object.getTitCap())
                .putExtra("capitulos", episodios)
                .putExtra("showAd", "ad")
                .putExtra("puntuacion", object.getPuntuacion())
                .putExtra("fondo", object.getFondo())
                .putExtra("poster", object.getPoster())
                .putExtra("index", String.valueOf(object.getCapitulo()))
                .putExtra("temporada", String.valueOf(object.getTempCap()))
                .putExtra("serieid", object.getId())
                .putExtra("serietit", object.getTitulo())
                .putExtra("episodios", String.valueOf(dataSet.size()))
                .putExtra("capitulo", object.getIdCap())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Binds an episode row. Here mProgress is the "seen" marker controlled by getVisto, not a
     * resume bar.
     */
    private void prepareSeason(final Ficha object, final SeasonViewHolder holder) {
        String num = String.valueOf(object.getCapitulo());

        holder.mCapitulo.setText(num);
        holder.mTitulo.setText(object.getTitCap());
        holder.mEstreno.setText("" + object.getEstreno());
        if (object.getVisto()) {
            holder.mProgress.setVisibility(View.VISIBLE);
        } else {
            holder.mProgress.setVisibility(View.INVISIBLE);
        }

        // Fields shared with the player launch. Every bind overwrites them with this row's values.
        poster = object.getPoster();
        puntuacion = object.getPuntuacion();

        // Tapping the seen marker and tapping the row both open the link list.
        holder.mProgress.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startListActivity(object);
            }
        });

        holder.mRelative.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startListActivity(object);
            }
        });

        // Starts playback. getEnlaces skips its own show() when the dialog is already showing.
        holder.mPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mdp.show();
                stream = true;
                getEnlaces(object);
            }
        });

        fileExists(object, holder);
    }

    /**
     * Derives the name this episode's download would have in the app's downloads folder. Episodes
     * below 10 get a zero, so id "123", season 2, episode 5, title "Dr Who" and episode "The End"
     * give "123@2x05 _ Dr-Who-(The-End)". This is the same name download() stores in dwName, which
     * makes the cancel check below work.
     */
    private void fileExists(final Ficha object, final SeasonViewHolder holder) {
        String utitulo = object.getTitCap().replace(' ', '-');
        String uT = object.getTitulo().replace(' ', '-');
        String epn = object.getTempCap() + "x" + (object.getCapitulo() > 9 ? object.getCapitulo() : "0" + object.getCapitulo());
        String name = object.getId() + "@" + epn + " _ " + uT + "-(" + utitulo + ")";

        File file = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + name);
        if (!file.exists()) {
            holder.mDownload.setBackgroundResource(R.drawable.ic_cloud_download_white_36dp);
        } else {
            holder.mDownload.setBackgroundResource(R.drawable.ic_check_circle_white_36dp);
        }

        holder.mDownload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The file's existence is checked again at click time, because a download may have
                // finished, or the file been removed, since the row was bound.
                if (!file.exists()) {
                    // No file yet: this marks the lookup as a download and remembers this row's
                    // icon for setItemMenu.
                    stream = false;
                    itemMenu = holder.mDownload;
                    if (mdp != null && !mdp.isShowing()) {
                        mdp.show();
                    }
                    getEnlaces(object);
                } else {
                    // File present: deletes it, restores the download icon, and cancels the
                    // tracked DownloadManager entry if it wrote this same file.
                    if (deleteFile(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + name, 1)) {
                        holder.mDownload.setBackgroundResource(R.drawable.ic_cloud_download_white_36dp);
                        try {
                            if (dwId != null && name.equals(dwName)) {
                                dwId.getDownloadManager().remove(dwId.getDownloadReference());
                            }
                        } catch (Exception e) {
                            Toast.makeText(mContext, mContext.getString(R.string.p_err), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns File.delete's result. A missing file or any exception gives false.
     */
    private Boolean deleteFile(String name, int tipo) {
        boolean statu = false;
        File file;
        try {
            file = new File(name);
            statu = file.delete();
        } catch (Exception e) {
        }

        return statu;
    }

    /**
     * Does nothing when no download icon has been recorded yet.
     */
    private void setItemMenu(int id) {
        if (itemMenu != null) {
            itemMenu.setBackgroundResource(id);
        }
    }

    /**
     * Runs from AsyncTaskRunner.onPostExecute after the link has been resolved. A reference of -1
     * is treated as no storage: the icon is reset and a dialog is shown. A null result gives the
     * p_err toast. Any other value marks the row as downloaded and shows a progress toast.
     */
    private void download() {
        int plat = 1;

        // Spaces become hyphens so the name matches the one fileExists builds.
        dTitle = dTitle.replace(' ', '-');
        dwId = Utils.downloadFile(dLink, ((Activity) mContext), dTitle, id, capep, plat);
        dwName = id + "@" + capep + " _ " + dTitle;  // the file it writes, as Utils.downloadFile names it
        ((Activity) mContext).runOnUiThread(new Runnable() {
            public void run() {
                if (dwId != null) {
                    if (dwId.getDownloadReference() == -1) {
                        setItemMenu(R.drawable.ic_cloud_download_white_36dp);
                        showResult(mContext.getString(R.string.no_storage));
                    } else {
                        setItemMenu(R.drawable.ic_check_circle_white_36dp);
                        Toast.makeText(mContext, mContext.getString(R.string.down_prog), Toast.LENGTH_LONG).show();
                    }
                } else {
                    setItemMenu(R.drawable.ic_cloud_download_white_36dp);
                    Toast.makeText(mContext, mContext.getString(R.string.p_err), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Dialog that cannot be cancelled and shows msg with a single OK button.
     */
    private void showResult(String msg) {
        AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
        alertDialog.setMessage(msg);
        alertDialog.setCancelable(false);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Launcher used for resuming a movie. bundle[0] is the resolved URL and bundle[1] the title. A
     * "player" preference of "L" selects OfflinePlayer with both values in EXTRA_CODE. Any other
     * value, or an exception while reading the preference, selects MoviePlayer.
     */
    private void starActivityNowContinue(ArrayList<String> bundle) {
        Intent intv;
        try {
            if (Widget.getDataPref(mContext, "player").equals("L")) {
                String[] ecode = {bundle.get(0), bundle.get(1)};
                intv = new Intent(mContext, OfflinePlayer.class);
                intv.putExtra("EXTRA_CODE", ecode);
            } else {
                intv = new Intent(mContext, MoviePlayer.class);
            }
        } catch (Exception e) {
            intv = new Intent(mContext, MoviePlayer.class);
        }

        // Stores the unresolved host link under "airlink" only for the five listed hosts, and
        // clears it otherwise.
        String host = Utils.getStreamHost(playLink);
        if (host.equals("streamcloud") || host.equals("openload") || host.equals("streamango") ||
                host.equals("vidoza") || host.equals("gamovideo")) {
            Widget.putDataPref(mContext, "airlink", playLink);
        } else {
            Widget.putDataPref(mContext, "airlink", "");
        }

        mContext.startActivity(intv
                .putExtra("titulo", bundle.get(1))
                .putExtra("link", bundle.get(0))
                .putExtra("puntuacion", puntuacion)
                .putExtra("poster", poster)
                .putExtra("id", id)
                .putExtra("showAd", "ad")
                .putExtra("fondo", fondo)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Launcher for normal playback. The bundle layout is: 0 URL, 1 episode title, 2 episode
     * number, 3 season minus one, 4 series id, 5 series title, 6 backdrop. The index sent is the
     * episode minus one, so "5" becomes 4. The season is sent as is, so season 2 arrives as 1.
     */
    private void starActivityNow(ArrayList<String> bundle) {
        Intent intv;
        try {
            if (Widget.getDataPref(mContext, "player").equals("L")) {
                // OfflinePlayer receives "series title - episode title" as its display name.
                String[] ecode = {bundle.get(0), bundle.get(5) + " - " + bundle.get(1)};
                intv = new Intent(mContext, OfflinePlayer.class);
                intv.putExtra("EXTRA_CODE", ecode);
            } else {
                intv = new Intent(mContext, VideoPlayerActivity.class);
            }
        } catch (Exception e) {
            intv = new Intent(mContext, VideoPlayerActivity.class);
        }

        String host = Utils.getStreamHost(playLink);
        if (host.equals("streamcloud") || host.equals("openload") || host.equals("streamango") ||
                host.equals("vidoza") || host.equals("gamovideo")) {
            Widget.putDataPref(mContext, "airlink", playLink);
        } else {
            Widget.putDataPref(mContext, "airlink", "");
        }

        mContext.startActivity(intv
                .putExtra("titulo", bundle.get(1))
                .putExtra("link", bundle.get(0))
                .putExtra("puntuacion", puntuacion)
                .putExtra("poster", poster)
                .putExtra("showAd", "ad")
                .putExtra("index", Integer.parseInt(bundle.get(2)) - 1)
                .putExtra("temporada", Integer.parseInt(bundle.get(3)))
                .putExtra("serieid", bundle.get(4))
                .putExtra("serietit", bundle.get(5))
                .putExtra("serieFondo", bundle.get(6))
                .putExtra("capitulos", dataSet.size())
                .putExtra("episodios", episodios)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * First link source. It asks the server for the item's links, with cid set to the episode id
     * for series and to "0" for movies. A null parse result ends the lookup with a connection
     * error. An empty list falls back to cargarStack, and a non-empty list goes to getUrl.
     */
    private void getEnlaces(final Ficha ficha) {
        if (mdp != null && !mdp.isShowing()) {
            mdp.show();
        }

        String cap = (ficha.getSerie()) ? ficha.getIdCap() : "0";

        AsyncHttpClient httpClient = new AsyncHttpClient();
        final ObtRecursos recursos = new ObtRecursos();
        String link = server + "://playmax.mx/c_enlaces_n.php?apikey=" + Consts.getCCC(mContext) +
                "&sid=" + Widget.getDataPref(mContext, "sid") + "&ficha=" + ficha.getId() + "&cid=" + cap;

        httpClient.setConnectTimeout(60000);
        httpClient.setResponseTimeout(60000);

        httpClient.post(link, null, new AsyncHttpResponseHandler() {

            public void onSuccess(int statusCode, Header[] headers, byte[] baos) {
                if (statusCode == 200) {
                    // The dialog is dismissed before branching. The next step shows it again if it
                    // needs it.
                    mdp.dismiss();
                    XmlToJson xmlToJson = new XmlToJson.Builder(new String(baos)).build();
                    ArrayList<Enlace> data = recursos.obtEnlacesJSON(xmlToJson.toJson(), 1);
                    if (data != null) {
                        if (data.size() > 0) {
                            getUrl(ficha, data);
                        } else {
                            cargarStack(ficha);
                        }
                    } else {
                        Toast.makeText(mContext, mContext.getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                        sinEnlaces = true;
                    }
                }
            }

            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                mdp.dismiss();
                Toast.makeText(mContext, mContext.getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                sinEnlaces = true;
            }
        });
    }

    /**
     * Keeps the links whose language equals idioma and whose host equals the "defserver"
     * preference, then returns the URL of the first kept link with the highest rating. For
     * example, ratings [3, 7, 7] return the second link. No match returns null. Links built in
     * cargarStack and AsyncRunnerLinks all have rating 0, so among those the first match wins.
     */
    private String getMejorEnlace(ArrayList<Enlace> lEnlace, String idioma) {
        String mejorEnlace = null;
        ArrayList<Enlace> filtered = new ArrayList<>();
        String defserver = Widget.getDataPref(mContext, "defserver");

        for (int i = 0; i < lEnlace.size(); i++) {
            if (lEnlace.get(i).getIdioma().equals(idioma) && lEnlace.get(i).getHost().equals(defserver)) {
                filtered.add(lEnlace.get(i));
            }
        }

        int[] numeros = new int[filtered.size()];
        for (int i = 0; i < numeros.length; i++) {
            numeros[i] = filtered.get(i).getValoracion();
        }

        Arrays.sort(numeros);

        for (int i = 0; i < numeros.length; i++) {
            if (filtered.get(i).getValoracion() == numeros[numeros.length - 1]) {
                mejorEnlace = filtered.get(i).getUrl();
                break;
            }
        }

        return mejorEnlace;
    }

    /**
     * Picks a link and fills the shared fields used later for file naming and playback, then
     * starts resolution. capep pads single-digit episodes: season 2, episode 5 gives "2x05", and
     * episode 12 gives "2x12".
     */
    private void getUrl(final Ficha ficha, final ArrayList<Enlace> enlaces) {
        String titulo = ficha.getTitCap();
        String url = getMejorEnlace(enlaces, Widget.getDataPref(mContext, "lang"));

        String index = String.valueOf(ficha.getCapitulo());
        // The season is passed to the player as season minus one.
        String temporada = String.valueOf(ficha.getTemporada() - 1);
        String serieid = ficha.getId();
        String serietit = ficha.getTitulo();
        String serieFondo = ficha.getFondo();

        dTitle = serietit + " (" + titulo + ")";
        id = serieid;
        capep = ficha.getTemporada() + "x" + (index.length() > 1 ? index : "0" + index);
        playLink = url;

        // The parameter order here fixes the indices used in doInBackground and in the launchers.
        new AsyncTaskRunner(this).execute(url, titulo, index, temporada, serieid, serietit, serieFondo);
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    /**
     * Resolves the chosen host link into a playable address off the UI thread. It returns the
     * seven-item list the launchers expect, or null when no address was obtained.
     */
    private static class AsyncTaskRunner extends AsyncTask<String, String, ArrayList<String>> {

        private ArrayList<String> li;
        private String resp;
        /**
         * Holding the adapter weakly lets it be collected while the task runs. onPostExecute
         * returns early if it is gone.
         */
        private WeakReference<MultiViewTypeAdapter> activityReference;

        // only retain a weak reference to the adapter
        AsyncTaskRunner(MultiViewTypeAdapter context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected ArrayList<String> doInBackground(final String... params) {
            publishProgress("");
            try {
                // Three hosts use helpers that block and return the address directly. One tries a
                // second getter when the first returns nothing. The other three build helpers on
                // the UI thread that later report the address through the "respurl" preference,
                // which this thread polls.
                if (Utils.getStreamHost(params[0]).equals("vidoza")) {
                    resp = Vidoza.getFasterLink(activityReference.get().mdp, params[0]);
                } else {
                    if (Utils.getStreamHost(params[0]).equals("gamovideo")) {
                        resp = GamoVideo.getFasterLink(activityReference.get().mdp, params[0]);
                    } else {
                        if (Utils.getStreamHost(params[0]).equals("nowvideo")) {
                            resp = NowVideo.getFasterLink(activityReference.get().mdp, params[0]);
                        } else {
                            if (Utils.getStreamHost(params[0]).equals("streamcloud")) {
                                resp = StreamCloud.getFasterStreamCloudUrl(params[0], null, false);
                                if (resp == null || resp.isEmpty()) {
                                    resp = StreamCloudV2.newStreamcloudGetter(params[0], null);
                                }
                            } else {
                                if (Utils.getStreamHost(params[0]).equals("streamango")) {
                                    ((Activity) activityReference.get().mContext).runOnUiThread(new Runnable() {
                                        public void run() {
                                            new StreamAngo(params[0], activityReference.get().mContext);
                                        }
                                    });
                                    // One sleep of 1 s followed by at most 9 more polls, so this
                                    // waits about 10 seconds before giving up.
                                    int i = 0;
                                    Thread.sleep(1000);
                                    resp = Widget.getDataPref(activityReference.get().mContext, "respurl");
                                    while (i < 9 && (resp == null || resp.isEmpty())) {
                                        Thread.sleep(1000);
                                        resp = Widget.getDataPref(activityReference.get().mContext, "respurl");
                                        i++;
                                    }
                                } else {
                                    if (Utils.getStreamHost(params[0]).equals("openload")) {
                                        ((Activity) activityReference.get().mContext).runOnUiThread(new Runnable() {
                                            public void run() {
                                                new OpenLoad(params[0], activityReference.get().mContext, activityReference.get().mdp, false);
                                            }
                                        });
                                        // One sleep of 1 s plus up to 4 polls, about 5 seconds. If
                                        // that finds nothing, a second helper gets another 5
                                        // seconds, for about 10 seconds in total.
                                        int i = 0;
                                        Thread.sleep(1000);
                                        resp = Widget.getDataPref(activityReference.get().mContext, "respurl");
                                        while (i < 4 && (resp == null || resp.isEmpty())) {
                                            Thread.sleep(1000);
                                            resp = Widget.getDataPref(activityReference.get().mContext, "respurl");
                                            i++;
                                        }
                                        if (resp == null || resp.isEmpty()) {
                                            ((Activity) activityReference.get().mContext).runOnUiThread(new Runnable() {
                                                public void run() {
                                                    new OpenLoad(params[0], activityReference.get().mContext, activityReference.get().mdp, false);
                                                }
                                            });
                                            int i2 = 0;
                                            Thread.sleep(1000);
                                            resp = Widget.getDataPref(activityReference.get().mContext, "respurl");
                                            while (i2 < 4 && (resp == null || resp.isEmpty())) {
                                                Thread.sleep(1000);
                                                resp = Widget.getDataPref(activityReference.get().mContext, "respurl");
                                                i2++;
                                            }
                                        }
                                    } else {
                                        if (Utils.getStreamHost(params[0]).equals("rapidvideo")) {
                                            ((Activity) activityReference.get().mContext).runOnUiThread(new Runnable() {
                                                public void run() {
                                                    new RapidVideo(params[0], activityReference.get().mContext);
                                                }
                                            });
                                            int i = 0;
                                            Thread.sleep(1000);
                                            resp = Widget.getDataPref(activityReference.get().mContext, "respurl");
                                            while (i < 9 && (resp == null || resp.isEmpty())) {
                                                Thread.sleep(1000);
                                                resp = Widget.getDataPref(activityReference.get().mContext, "respurl");
                                                i++;
                                            }
                                        } else {
                                            // Any other host yields no address, so the lookup ends
                                            // with the url_empty toast.
                                            resp = null;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Built only when an address was found. Index 0 is the address and indices 1 to 6
                // copy params[1] to params[6].
                if (resp != null && !resp.isEmpty()) {
                    li = new ArrayList<>();
                    li.add(0, resp);
                    li.add(1, params[1]);
                    li.add(2, params[2]);
                    li.add(3, params[3]);
                    li.add(4, params[4]);
                    li.add(5, params[5]);
                    li.add(6, params[6]);
                }
                Thread.sleep(0);
            } catch (InterruptedException e) {
                e.printStackTrace();
                li = null;
                resp = null;
            } catch (Exception e) {
                e.printStackTrace();
                li = null;
                resp = null;
            }
            return li;
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread before doInBackground, so clearing "respurl" here
            // keeps the poll from reading a stale address from an earlier run.
            Widget.putDataPref(activityReference.get().mContext, "respurl", null);

            if (activityReference.get().mdp != null) {
                activityReference.get().mdp.show();
            }
        }

        @Override
        protected void onPostExecute(final ArrayList<String> result) {
            if (activityReference.get() == null) return;  // the screen has gone
            if (result != null) {
                if (activityReference.get() != null) {
                    activityReference.get().mdp.dismiss();
                    activityReference.get().sinEnlaces = false;
                    // Plays when stream is true, resuming if posicion is set. Otherwise it
                    // downloads.
                    if (activityReference.get().stream) {
                        if (activityReference.get().posicion != null) {
                            activityReference.get().starActivityNowContinue(result);
                        } else {
                            activityReference.get().starActivityNow(result);
                        }
                    } else {
                        activityReference.get().dLink = result.get(0);
                        // The extension is the text after the last '.', so ".../video.mp4" gives
                        // "mp4". With no dot, lastIndexOf returns -1 and the whole link is kept.
                        activityReference.get().dExtension = activityReference.get().dLink.substring(activityReference.get().dLink.lastIndexOf(".") + 1, activityReference.get().dLink.length());
                        activityReference.get().download();
                    }
                }

                if (result.get(0) == null || result.get(0).equals("")) {
                    activityReference.get().sinEnlaces = true;
                }
            } else {
                activityReference.get().sinEnlaces = true;
            }

            // Always dismisses the dialog, and shows url_empty only when this or an earlier step
            // marked the lookup as having no links.
            if (activityReference.get() != null) {
                activityReference.get().mdp.dismiss();
                if (activityReference.get().sinEnlaces) {
                    Toast.makeText(activityReference.get().mContext, activityReference.get().mContext.getString(R.string.url_empty), Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onProgressUpdate(String... text) {
        }
    }

    /**
     * Third link source. It searches an external catalogue page for the given title and hands any
     * matching result page to AsyncRunnerLinks.
     */
    private static class ExternalRunner extends AsyncTask<String, String, Document> {

        private WeakReference<MultiViewTypeAdapter> activityReference;
        private Ficha _object;
        /**
         * The searched title can differ from the item's own title when researchOriginal supplies
         * the original title.
         */
        private String _title;

        // only retain a weak reference to the adapter
        ExternalRunner(MultiViewTypeAdapter context, Ficha object, String title) {
            activityReference = new WeakReference<>(context);
            _object = object;
            _title = title;
        }

        @Override
        protected Document doInBackground(final String... params) {
            Document doc = null;
            try {
                // The trimmed title is URL-encoded as UTF-8. An IOException, including the
                // 90-second timeout, returns null.
                doc = Jsoup.connect("https://pepecine.io/donde-ver?q=" + URLEncoder.encode(_title.trim(), "UTF-8")).timeout(90000).parser(Parser.htmlParser()).get();
            } catch (IOException ignored) {
            }
            return doc;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activityReference.get().mdp.show();
        }

        @Override
        protected void onPostExecute(final Document result) {
            if (activityReference.get() == null) return;  // the screen has gone
            activityReference.get().mdp.dismiss();
            String makeSure = _object.getSerie() ? "no puede encontrar ninguna serie que coincida con su busqueda" :
                    "no puede encontrar ninguna película que coincida con su busqueda";

            // The search counts as failed when there is no page, when the page has the site's
            // no-results sentence for this kind of item, or when it has no figcaption results.
            if (result == null || result.toString().contains(makeSure) || !result.toString().contains("figcaption")) {
                // "-" means researchOriginal has already run since the adapter was built, so a
                // second miss ends in showRequest instead of looping.
                if (Widget.getDataPref(activityReference.get().mContext, "isrunnec").equals("-")) {
                    activityReference.get().showRequest(_object);
                } else {
                    activityReference.get().researchOriginal(_object);
                }
            } else {
                String elink = null;
                Elements data = result.select("figcaption");
                if (data.size() > 0) {
                    // PRIMARY strength ignores accents and case, so "Pokémon" equals "pokemon".
                    Collator coll = Collator.getInstance();
                    coll.setStrength(Collator.PRIMARY);
                    for (Element newsHeadline : data) {
                        String tituloD = newsHeadline.attr("title").trim();
                        String linkHref = newsHeadline.select("a").attr("href");
                        if (_object.getSerie()) {
                            String post = "/";
                            if (linkHref.endsWith("/")) post = "";
                            // For series, the result link is extended to the episode page, for
                            // example ".../show" becomes ".../show/seasons/2/episodes/5". The
                            // trailing-slash check avoids a doubled slash.
                            linkHref = linkHref + post + "seasons/" + _object.getTemporada() + "/episodes/" + _object.getCapitulo();
                            // Only a result with the same title whose link is a series link (or,
                            // below, a movie link) is accepted. The first such match wins.
                            if (coll.compare(tituloD.toLowerCase(), _title.trim().toLowerCase()) == 0 && linkHref.contains("ver-serie-tv")) {
                                elink = linkHref;
                                break;
                            }
                        } else {
                            if (coll.compare(tituloD.toLowerCase(), _title.trim().toLowerCase()) == 0 && linkHref.contains("ver-pelicula")) {
                                elink = linkHref;
                                break;
                            }
                        }
                    }
                    if (elink != null) {
                        activityReference.get().startTask(elink, _object);
                    } else {
                        if (Widget.getDataPref(activityReference.get().mContext, "isrunnec").equals("-")) {
                            activityReference.get().showRequest(_object);
                        } else {
                            activityReference.get().researchOriginal(_object);
                        }
                    }
                } else {
                    if (Widget.getDataPref(activityReference.get().mContext, "isrunnec").equals("-")) {
                        activityReference.get().showRequest(_object);
                    } else {
                        activityReference.get().researchOriginal(_object);
                    }
                }
            }
        }
    }

    /**
     * Starts fetching the matched page. Its links are then stored and passed to getUrl.
     */
    private void startTask(String link, Ficha object) {
        new AsyncRunnerLinks(this, link, object).execute();
    }

    /**
     * Reads links from a matched result page. Each one is written to Firebase where cargarStack
     * looks, and all of them then go to getUrl.
     */
    private static class AsyncRunnerLinks extends AsyncTask<Void, Void, Document> {

        private WeakReference<MultiViewTypeAdapter> activityReference;
        private String _link;
        private Ficha _object;

        // only retain a weak reference to the adapter
        AsyncRunnerLinks(MultiViewTypeAdapter context, String param, Ficha object) {
            activityReference = new WeakReference<>(context);
            _link = param;
            _object = object;
        }

        @Override
        protected Document doInBackground(final Void... params) {
            Document doc = null;
            try {
                doc = Jsoup.connect(_link).timeout(90000).parser(Parser.htmlParser()).get();
            } catch (IOException ignored) {
            }
            return doc;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activityReference.get().mdp.show();
        }

        @Override
        protected void onPostExecute(final Document result) {
            if (activityReference.get() == null) return;  // the screen has gone
            // The page must mention "videos" and have an element with id "test".
            if (result != null && result.toString().contains("videos") && result.getElementById("test") != null) {
                Elements elements = result.getElementById("test").select("table");
                ArrayList<Enlace> enlaces = new ArrayList<>();
                for (int i = 0; i < elements.size(); i++) {
                    // The first table is skipped. In each other table, the third comma-separated
                    // piece of the first link's data-bind attribute must contain "http".
                    if (i > 0) {
                        try {
                            Element element = elements.get(i);

                            String url = element.getElementsByTag("tr").get(0).getElementsByTag("td").get(0).getElementsByTag("a").attr("data-bind");
                            url = url.split(",")[2];
                            if (!url.contains("http")) url = null;
                            if (url != null) {
                                String idioma = element.getElementsByTag("b").get(1).text().trim();
                                String host = Utils.getStreamHost(url);
                                String calidad = element.getElementsByTag("tr").get(0).getElementsByTag("td").get(1).text();
                                String autor = Widget.getDataPref(activityReference.get().mContext, "usr");
                                url = url.replaceAll("'", "").replaceAll(" ", "");
                                enlaces.add(new Enlace(host, idioma, "", url, 0, 0, 0, autor, calidad, ""));
                            }
                        } catch (IndexOutOfBoundsException ignored) {
                            // a table not in the shape of a link row is passed over
                        }
                    }
                }
                activityReference.get().mdp.dismiss();
                // All found links are stored before getUrl runs. getUrl still keeps only those
                // matching the "lang" and "defserver" preferences.
                if (enlaces.size() > 0) {
                    for (Enlace e : enlaces) {
                        if (_object.getSerie()) {
                            activityReference.get().processToPushSeries(e, _object);
                        } else {
                            activityReference.get().processToPushPelis(e, _object);
                        }
                    }

                    activityReference.get().getUrl(_object, enlaces);
                } else {
                    activityReference.get().showRequest(_object);
                }
            } else {
                activityReference.get().mdp.dismiss();
                if (Widget.getDataPref(activityReference.get().mContext, "isrunnec").equals("-")) {
                    activityReference.get().showRequest(_object);
                } else {
                    activityReference.get().researchOriginal(_object);
                }
            }
        }
    }

    /**
     * push() creates a new unique child, so the same link found twice is stored twice. The seven
     * fields match what cargarStack reads, and sonido is always "-".
     */
    private void processToPushSeries(Enlace enlace, Ficha object) {
        DatabaseReference mrf = FirebaseDatabase.getInstance().getReference().child("series").child(object.getId()).child("temp" + object.getTemporada())
                .child("ep" + object.getCapitulo()).child("enlaces").push();

        mrf.child("audio").setValue(enlace.getIdioma());
        mrf.child("autor").setValue(enlace.getAutor());
        mrf.child("calidad").setValue(enlace.getCalidad());
        mrf.child("host").setValue(enlace.getHost());
        mrf.child("link").setValue(enlace.getUrl());
        mrf.child("sonido").setValue("-");
        mrf.child("sub").setValue(enlace.getSubtitulos());
    }

    /**
     * Movie form of processToPushSeries, writing under peliculas/<id>/enlaces.
     */
    private void processToPushPelis(Enlace enlace, Ficha object) {
        DatabaseReference mrf = FirebaseDatabase.getInstance().getReference().child("peliculas").child(object.getId()).child("enlaces").push();

        mrf.child("audio").setValue(enlace.getIdioma());
        mrf.child("autor").setValue(enlace.getAutor());
        mrf.child("calidad").setValue(enlace.getCalidad());
        mrf.child("host").setValue(enlace.getHost());
        mrf.child("link").setValue(enlace.getUrl());
        mrf.child("sonido").setValue("-");
        mrf.child("sub").setValue(enlace.getSubtitulos());
    }

    /**
     * Fetches the item's detail data again to get its original title and retries the search with
     * it. "isrunnec" is set to "-" on a status-200 reply and on failure, so the next miss in
     * ExternalRunner ends at showRequest. The timeouts are twice those of the other requests.
     */
    private void researchOriginal(final Ficha f) {
        AsyncHttpClient httpClient = new AsyncHttpClient();
        final ObtRecursos recursos = new ObtRecursos();
        String link = server + "://playmax.mx/ficha.php?api_in_new_structure=1&apikey=" + Consts.getCCC(mContext) +
                "&sid=" + Widget.getDataPref(mContext, "sid") + "&f=" + f.getId();

        httpClient.setConnectTimeout(120000);
        httpClient.setResponseTimeout(120000);

        httpClient.get(link, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] baos) {
                if (statusCode == 200) {
                    Widget.putDataPref(mContext, "isrunnec", "-");
                    XmlToJson xmlToJson = new XmlToJson.Builder(new String(baos)).build();
                    String title = recursos.getOriginalTitle(xmlToJson.toJson());
                    Boolean flag = false;
                    if (f.getSerie()) {
                        flag = true;
                    }
                    if (title != null) {
                        // Series titles lose the "(TV Series)" text, so "Dark (TV Series)" becomes
                        // "Dark ", and ExternalRunner trims the trailing space.
                        new ExternalRunner(MultiViewTypeAdapter.this, f, flag ? title.replaceAll("\\(TV Series\\)", "") : title).execute();
                    } else {
                        Toast.makeText(mContext, mContext.getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                    }
                }
            }

            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Widget.putDataPref(mContext, "isrunnec", "-");
                Toast.makeText(mContext, mContext.getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
            }
        });
    }
}
