/*
 * Lists Enlace video links in a RecyclerView and, when one is tapped, resolves it into a playable
 * stream URL and plays it either on this device or through a web page served on the local network.
 * A tap stores the link in _object and publicHost, AsyncTaskRunner resolves the URL off the main
 * thread according to its host, and onPostExecute hands the result to startMyActivity, which
 * probes the web server and then calls showExtended, runServer or playHere. A long press opens a
 * popup that deletes the link in Firebase (only for its author or fixed identifiers) or reports
 * it. Much of the shared state lives in Widget preferences: "respurl" is written by host loaders
 * and polled by the task, "serverhtml" and "webserver" carry the page for the server, and
 * "airlink", "serverforget", "player" and "usr" steer playback and permissions. ficha and
 * episodios describe the current title, and an empty episodios means a movie.
 */
package mx.zentarix.playmlite.android.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import mx.zentarix.playmlite.android.R;
import mx.zentarix.playmlite.android.activities.OfflinePlayer;
import mx.zentarix.playmlite.android.activities.MoviePlayer;
import mx.zentarix.playmlite.android.activities.VideoPlayerActivity;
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
import mx.zentarix.playmlite.android.services.Servicio;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class LinksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Rows in display order, as reordered by Format.orderLinksByLang; removeItem mutates this list
     * directly, so positions shift after a delete.
     */
    private ArrayList<Enlace> featuredList;
    public Context ctx;
    /**
     * Raw URL of the last tapped link, kept separately because startMyActivity receives the
     * already resolved address and still needs the original host.
     */
    private String publicHost;
    /**
     * Link last tapped; it must be set before playHere runs, because playHere reads its URL to
     * decide what to store under "airlink".
     */
    private Enlace _object;
    private int listCount;
    public MyProgressDialog mpd;
    /**
     * Empty for a movie, otherwise the episode list forwarded to the series player; every
     * movie/series branch in this class tests its size.
     */
    private ArrayList<String> episodios;
    /**
     * Title fields read by index, as the player extras show: 0 episode title, 1 rating, 2 poster,
     * 3 episode number, 4 season, 5 id, 6 title, 7 background, 8 episode count.
     */
    private ArrayList<String> ficha;
    /**
     * Checkbox state of the server prompt; being a field, a tick survives into later prompts until
     * it is unchecked.
     */
    private Boolean olvidar = false;

    public LinksAdapter(ArrayList<Enlace> list, Context context, int count, MyProgressDialog mpd, ArrayList<String> episodios, ArrayList<String> ficha) {
        this.ctx = context;
        // Clears any previous link so a stale "airlink" is not reused; playHere sets it again for
        // supported hosts.
        Widget.putDataPref(ctx, "airlink", "");
        featuredList = Format.orderLinksByLang(context, list);
        this.listCount = count;
        this.mpd = mpd;
        this.episodios = episodios;
        this.ficha = ficha;
        // Ids come from getItemId, which hashes each item, so stability depends on Enlace's
        // hashCode.
        setHasStableIds(true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        // Only type 1 exists (see getItemViewType); any other type would return a null holder.
        switch (viewType) {
            case 1:
                View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.enlace_card, parent, false);
                viewHolder = new MyViewHolder(v1);
                break;
        }
        return viewHolder;
    }

    /**
     * True only when compruebaConexion reports 1 and a GET to this device's IP on WebServer.PORT
     * answers 200 without following redirects; an IOException, a redirect or any other status
     * gives false.
     */
    private boolean isServerReachable(Context context) {
        int status = new Conexiones().compruebaConexion(context);
        if (status == 1) {
            Connection.Response res = null;
            try {
                //solucion para error: networkonmainthreadexception
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                // Lifts the main-thread network ban for the rest of this thread, since this probe
                // runs from onPostExecute on the UI thread.
                StrictMode.setThreadPolicy(policy);
                String DEFAULT_HOST = "http://" + new Servicio(context).getDeviceIp() + ":" + WebServer.PORT;
                res = Jsoup.connect(DEFAULT_HOST).followRedirects(false).execute();
            } catch (IOException e) {
                return false;
            }
            if (res != null) {
                return (res.statusCode() == 200);
            }
        }
        return false;
    }

    //crea la pagina html(video) a enviar al servidor
    private String getServerPage(String link) {
        // Builds the video page for the server from header, content and footer parts.
        String fondo, contenido, pie, titulo;

        // A movie title is ficha(6) alone; for a series, ficha(6)="Show", ficha(4)="2",
        // ficha(3)="5", ficha(0)="Pilot" gives "Show 2x05 - Pilot", and episode 12 stays "12"
        // because only values up to 9 get a leading zero.
        fondo = HTML.getHeaderVideo();
        //titulo
        titulo = (episodios.size() == 0) ? ficha.get(6) : ficha.get(6) + " " + Integer.parseInt(ficha.get(4)) + "x" +
                ((Integer.parseInt(ficha.get(3)) > 9) ? Integer.parseInt(ficha.get(3)) : "0" + Integer.parseInt(ficha.get(3)))
                + " - " + ficha.get(0);
        //contenido
        contenido = HTML.getVideoContent(ficha.get(7), link, titulo);
        //footer
        String DEFAULT_HOST = "http://" + new Servicio(ctx).getDeviceIp() + ":" + WebServer.PORT;
        // The footer points at the same device IP and port that isServerReachable probes.
        pie = HTML.getFooter(DEFAULT_HOST, "PlayM Lite Web - Esperando enlace", 0L);
        return fondo + contenido + pie;
    }

    //corre le servidor
    private void runServer(String link) {
        //cargamos la pagina con el enlace del video a reproducir
        Widget.putDataPref(ctx, "serverhtml", getServerPage(link));
        // "serverhtml" is written first, and the "update" flag then signals that it changed, so
        // this order matters.
        Widget.putDataPref(ctx, "webserver", "update");
        // The dialog shown here is the only path that restores the idle page.
        playing();
    }

    //interfaz para servidor
    private String getServerEmptyPage() {
        // Idle page with a splash image and greeting, written back when playback on the server
        // ends.
        String fondo, contenido, pie;
        fondo = HTML.getHeaderHome();
        String splash = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT.appspot.com/o/default.png?alt=media&token=YOUR_DOWNLOAD_TOKEN";
        String saludo = "Envia un video desde tu movil con PlayM Lite para reproducirlo aqui";
        contenido = HTML.getHomeContent(splash, saludo);
        String DEFAULT_HOST = "http://" + new Servicio(ctx).getDeviceIp() + ":" + WebServer.PORT;
        pie = HTML.getFooter(DEFAULT_HOST, "PlayM Lite Web - Reproduciendo", 0L);
        return fondo + contenido + pie;
    }

    //mensaje de display
    private void playing() {
        // Not cancelable, so TERMINAR is the only exit and the server page is always reset through
        // it.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage("Reproduciendo en PlayM Lite Web, si el video no aparece en el navegador en 3 segundos, refresca la pagina.");
        builder.setCancelable(false); // tapping outside the box does nothing

        // boton terminar
        builder.setNegativeButton("TERMINAR", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                //cargamos la pagina inicial
                Widget.putDataPref(ctx, "serverhtml", getServerEmptyPage());
                // Same two-step write as runServer: page first, then the update flag.
                Widget.putDataPref(ctx, "webserver", "update");
            }
        });

        // create the alert object and show it
        AlertDialog alert1 = builder.create();
        alert1.show();
    }

    //lanza el player con los datos de la ficha
    private void playerOption(String link, Intent intent) {
        // Movies get the title, rating, poster, id and background; series also get zero-based
        // episode and season indexes, e.g. ficha(3)="5" becomes index 4, and a non-numeric field
        // makes parseInt throw NumberFormatException. FLAG_ACTIVITY_NEW_TASK is added because ctx
        // is used to start the activity.
        if (episodios.size() == 0) {
            ctx.startActivity(intent
                    .putExtra("titulo", ficha.get(6))
                    .putExtra("puntuacion", ficha.get(1))
                    .putExtra("poster", ficha.get(2))
                    .putExtra("showAd", "ad")
                    .putExtra("id", ficha.get(5))
                    .putExtra("fondo", ficha.get(7))
                    .putExtra("link", link)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            ctx.startActivity(intent
                    .putExtra("titulo", ficha.get(0))
                    .putExtra("link", link)
                    .putExtra("puntuacion", ficha.get(1))
                    .putExtra("showAd", "ad")
                    .putExtra("poster", ficha.get(2))
                    .putExtra("index", Integer.parseInt(ficha.get(3)) - 1)
                    .putExtra("temporada", Integer.parseInt(ficha.get(4)) - 1)
                    .putExtra("serieid", ficha.get(5))
                    .putExtra("serietit", ficha.get(6))
                    .putExtra("serieFondo", ficha.get(7))
                    .putExtra("capitulos", Integer.parseInt(ficha.get(8)))
                    .putExtra("episodios", episodios)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    //reproduce el video en este dispositivo
    private void playHere(String link) {
        Intent intent;
        // A "player" preference of "L" picks OfflinePlayer, which receives {url, title} under
        // "EXTRA_CODE"; otherwise the movie or series player is chosen, and any exception while
        // reading the preference falls back to that same choice.
        try {
            if (Widget.getDataPref(ctx, "player").equals("L")) {
                //titulo
                String titulo = (episodios.size() == 0) ? ficha.get(6) : ficha.get(6) + " - " + ficha.get(0);
                String[] params = {link, titulo};
                intent = new Intent(ctx, OfflinePlayer.class);
                intent.putExtra("EXTRA_CODE", params); //el player recibe (url,titulo)
            } else if (episodios.size() == 0) {
                intent = new Intent(ctx, MoviePlayer.class);
            } else {
                intent = new Intent(ctx, VideoPlayerActivity.class);
            }
        } catch (Exception e) {
            if (episodios.size() == 0) {
                intent = new Intent(ctx, MoviePlayer.class);
            } else intent = new Intent(ctx, VideoPlayerActivity.class);
        }
        //guarda el enlace original para los hosts soportados
        String host = Utils.getStreamHost(_object.getUrl());
        // Only these hosts keep the original page URL in "airlink"; every other host clears it.
        if (host.equals("streamcloud") || host.equals("openload") || host.equals("streamango") || host.equals("vidoza") || host.equals("gamovideo") || host.equals("tvad")) {
            Widget.putDataPref(ctx, "airlink", _object.getUrl());
        } else Widget.putDataPref(ctx, "airlink", "");
        playerOption(link, intent);
    }

    //obtiene el location url (streamango)
    private String getLocationVideo(String direccion) {
        //verifica conexion a internet
        int status = new Conexiones().compruebaConexion(ctx);
        // Used only for streamango: a GET without following redirects returns the Location header
        // on a 302, and any other status, an IOException or no connection returns the address
        // unchanged.
        if (status == 1) {
            Connection.Response res = null;
            try {
                //solucion para error: networkonmainthreadexception
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
                res = Jsoup.connect(direccion).followRedirects(false).execute();
            } catch (IOException e) {
                return direccion;
            }
            if (res != null) {
                if (res.statusCode() == 302) {
                    return res.header("Location");
                }
                return direccion; //sin cambio
            }
            return direccion;
        } else return direccion;
    }

    //server prompt
    private void showExtended(String msg, final String video) {
        // Prompt with three outcomes: send plays on the web server, the lite button plays here,
        // and cancelling by back or outside touch also plays here.
        final Dialog ventana = new Dialog(ctx);
        ventana.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ventana.setCancelable(true);
        ventana.setCanceledOnTouchOutside(true);
        ventana.setContentView(R.layout.server_prompt);
        TextView txtSub = (TextView) ventana.findViewById(R.id.subtitulo);
        txtSub.setText(msg);
        Button send = (Button) ventana.findViewById(R.id.custom_dialog_btn_done);
        CheckBox forget = (CheckBox) ventana.findViewById(R.id.custom_dialog_btn_forget);
        Button lite = (Button) ventana.findViewById(R.id.custom_dialog_btn_cancel);
        forget.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                olvidar = isChecked;
            }
        });
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ventana.dismiss();
                // A stored "forget" makes every later tap play locally without the prompt,
                // whichever button was pressed here.
                if (olvidar) {
                    Widget.putDataPref(ctx, "serverforget", "forget");
                }
                runServer(video); //enviamos link
            }
        });
        lite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ventana.dismiss();
                if (olvidar) {
                    Widget.putDataPref(ctx, "serverforget", "forget");
                }
                playHere(video); //reproducimos aqui
            }
        });
        ventana.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (olvidar) {
                    Widget.putDataPref(ctx, "serverforget", "forget");
                }
                playHere(video); //reproducimos aqui
            }
        });
        ventana.show();
    }

    //decide si reproducir en pmw o lite
    private void startMyActivity(String direccion) {
        //verificando si el PMW server esta activo
        Boolean isWebServerOn = isServerReachable(ctx);
        // The host check uses publicHost because direccion is already the resolved stream URL; the
        // server probe runs first, so a network probe always happens even when "forget" is stored.
        if (Utils.getStreamHost(publicHost).equals("streamango")) {
            direccion = getLocationVideo(direccion); //funcion para streamango
        }
        //si esta disponible
        if (isWebServerOn) {
            //si has olvidado esta eleccion
            if (Widget.getDataPref(ctx, "serverforget").equals("forget")) {
                // The stored choice skips the prompt and always plays on this device.
                playHere(direccion);
            } else {
                showExtended("¿PlayM Lite Web esta activo, deseas reproducir este video en tu TV/PC/CONSOLA?", direccion);
            }
        } else {
            //reproducimos localmente
            playHere(direccion);
        }
    }

    private void removeItem(int pos) {
        // Row positions after pos are refreshed so the rows below rebind with their shifted
        // positions.
        featuredList.remove(pos);
        notifyItemRemoved(pos);
        notifyItemRangeChanged(pos, featuredList.size());
    }

    //mensaje enlace reportado
    private void success() {
        // Confirmation shown right after the report writes are issued, without waiting for them to
        // complete.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage("Enlace reportado. Revisaremos el caso y tomaremos medidas. Gracias por el apoyo.");
        builder.setCancelable(false); // tapping outside the box does nothing

        // yes button
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // create the alert object and show it
        AlertDialog alert1 = builder.create();
        alert1.show();
    }

    private void reportarAhora(Enlace enlace) {
        //el autor del reporte es la identificacion del dispositivo junto al usuario
        String deviceid;
        // The reporter id is ANDROID_ID plus the "usr" preference; if reading ANDROID_ID throws,
        // the Wi-Fi MAC address is used instead.
        try {
            deviceid = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            //get wifi mac
            WifiManager wifiMan = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            deviceid = wifiInf.getMacAddress();
        }
        //enviando reporte a firebase
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("reportes").child("enviados").push();
        ref.child("autor").setValue(deviceid + "-" + Widget.getDataPref(ctx, "usr"));
        ref.child("culpable").setValue(enlace.getAutor()); //autormovie
        ref.child("enlace").setValue(enlace.getUrl()); //link movie
        success();
    }

    //mensaje de display
    private void showResult(String msg, final Enlace idEnlace) {
        // A warning dialog: REPORTAR calls reportarAhora with the link, and CANCELAR only closes
        // it.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(msg);
        builder.setCancelable(false); // tapping outside the box does nothing

        // yes button
        builder.setPositiveButton("REPORTAR", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                reportarAhora(idEnlace);
            }
        });

        builder.setNegativeButton("CANCELAR", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // create the alert object and show it
        AlertDialog alert1 = builder.create();
        alert1.show();
    }

    /**
     * Reporting always passes through the warning dialog first.
     */
    private void reportarEnlace(Enlace idEnlace) {
        //mostrar menaje y en su caso reportar en db
        showResult("Ten en cuenta que si reportas enlaces correctos podremos inhabilitar tu cuenta.", idEnlace);
    }

    /**
     * Reads the link list once and deletes the first child whose "link" equals the tapped URL, for
     * example series/abc/temp2/ep5/enlaces when ficha(5)="abc", ficha(4)="2" and ficha(3)="5", or
     * peliculas/abc/enlaces for a movie. The progress dialog is dismissed on every path, including
     * data, cancellation and a thrown exception.
     */
    private void eliminarEnlace(final Enlace idEnlace, final int pos) {
        //show load
        mpd.show();

        final String tipo;
        if (episodios.size() == 0) {
            tipo = "peliculas";
        } else tipo = "series";

        //obtenemos nombre del usuario
        final String usr = Widget.getDataPref(ctx, "usr");

        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child(tipo);

        //si series.... ***************************************
        if (tipo.equals("series")) {
            final String episodio = "ep" + ficha.get(3);
            final String temporada = "temp" + ficha.get(4);
            try {
                // Deletion requires "usr" to equal the link's author or one of the fixed
                // identifiers in the condition; otherwise only a toast is shown.
                ref.child(ficha.get(5)).child(temporada).child(episodio).child("enlaces").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        mpd.dismiss();
                        Boolean notFound = true;
                        for (DataSnapshot enlace : dataSnapshot.getChildren()) {
                            String link = enlace.child("link").getValue().toString();
                            if (link.equals(idEnlace.getUrl())) {
                                notFound = false;
                                //si el enlace es mio o soy administrador...
                                if (usr.equals(idEnlace.getAutor()) || usr.equals("Tz2krCgE1ORciNzWKu6OMmH9STq2")
                                        || usr.equals("NfGpJ7vEaBNxemOfiFZZXCly1sq2")) {
                                    //eliminamos
                                    enlace.getRef().removeValue();
                                    // The row is removed locally at once; the Firebase removal is
                                    // not awaited.
                                    removeItem(pos);
                                } else
                                    Toast.makeText(ctx, "No puedes eliminar el enlace de otro usuario.", Toast.LENGTH_LONG).show();
                                break;
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        mpd.dismiss();
                    }
                });
            } catch (Exception e) {
                mpd.dismiss();
            }
        }
        //si peliculas....***************************************
        else {
            try {
                // Movie branch: same matching as for series, but the condition allows one fixed
                // identifier besides the author.
                ref.child(ficha.get(5)).child("enlaces").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        mpd.dismiss();
                        Boolean notFound = true;
                        for (DataSnapshot enlace : dataSnapshot.getChildren()) {
                            String link = enlace.child("link").getValue().toString();
                            if (link.equals(idEnlace.getUrl())) {
                                notFound = false;
                                //si el enlace es mio o soy administrador...
                                if (usr.equals(idEnlace.getAutor()) || usr.equals("Tz2krCgE1ORciNzWKu6OMmH9STq2")) {
                                    //eliminamos
                                    enlace.getRef().removeValue();
                                    removeItem(pos);
                                } else
                                    Toast.makeText(ctx, "No puedes eliminar el enlace de otro usuario.", Toast.LENGTH_LONG).show();
                                break;
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        mpd.dismiss();
                    }
                });
            } catch (Exception e) {
                mpd.dismiss();
            }
        }
    }

    //popmenu(eliminar o reportar enlaces)... long click
    public void showPopupMovie(View v, final Enlace enId, final int pos) {
        //get view from layout
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; the PopupWindow below supplies the window.
        View popupView = inflater.inflate(R.layout.popmenulink, null);

        TextView pen = (TextView) popupView.findViewById(R.id.pen);
        TextView den = (TextView) popupView.findViewById(R.id.den);

        //cambiando fuente
        Fuentes ravfont = new Fuentes(ctx);
        ravfont.setFonts_tv(pen,den);

        // The popup wraps its content; "pen" deletes and "den" reports, and each closes the popup
        // first.
        final PopupWindow popupWindow = new PopupWindow(popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        //establecemos el color de fondo
        popupWindow.setBackgroundDrawable(new ColorDrawable(ctx.getResources().getColor(R.color.colorPopUp)));

        //se cierra al tocar fuera del popup
        popupWindow.setOutsideTouchable(true);

        pen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                eliminarEnlace(enId, pos);
            }
        });

        den.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                reportarEnlace(enId);
            }
        });

        //mostrar el popup
        try {
            // Opens at the pressed view's top-left screen corner; if that throws, it falls back to
            // a drop-down under the view.
            int[] location = new int[2];
            v.getLocationOnScreen(location);
            popupWindow.showAtLocation(v, Gravity.START | Gravity.TOP, location[0], location[1]);
        }
        catch (Exception e){
            popupWindow.showAsDropDown(v);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // This local _object shadows the field and is captured by the listeners below.
        final Enlace _object = featuredList.get(position);
        if (_object != null) {
            switch (holder.getItemViewType()) {
                case 1:
                    String host = _object.getHost();
                    // Capitalizes the first letter, e.g. "openload" becomes "Openload"; an empty
                    // host throws StringIndexOutOfBoundsException.
                    host = host.substring(0, 1).toUpperCase() + host.substring(1, host.length());
                    ((MyViewHolder) holder).host.setText(host);
                    ((MyViewHolder) holder).idioma.setText(_object.getIdioma());
                    ((MyViewHolder) holder).autor.setText(_object.getAutor());
                    ((MyViewHolder) holder).subs.setText(_object.getSubtitulos());
                    ((MyViewHolder) holder).likes.setText(String.valueOf(_object.getLikes()));
                    ((MyViewHolder) holder).dislikes.setText(String.valueOf(_object.getDislikes()));
                    ((MyViewHolder) holder).calidad.setText(_object.getCalidad());
                    ((MyViewHolder) holder).audio.setText(_object.getAudio());
                    ((MyViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Setting the field before the task starts lets playHere read the
                            // tapped link later.
                            LinksAdapter.this._object = _object; //enlace seleccionado
                            publicHost = _object.getUrl(); //link puro
                            // Each tap starts a new task; the raw URL is the task's only
                            // parameter.
                            new AsyncTaskRunner(LinksAdapter.this).execute(_object.getUrl());
                        }
                    });

                    //long click event (reportar or eliminar)
                    ((MyViewHolder) holder).itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            //muestra el pop up de eliminar o reportar
                            showPopupMovie(view, _object, holder.getAdapterPosition());
                            return true;
                        }
                    });
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return featuredList.size();
    }

    @Override
    public long getItemId(int position) {
        // Equal hashCodes from two links would give them the same id.
        return featuredList.get(position).hashCode();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView host, idioma,
                subs, autor, likes, dislikes,
                calidad, audio;

        /**
         * Maps the card's views to the fields that onBindViewHolder fills.
         */
        public MyViewHolder(View view) {
            super(view);
            host = (TextView) view.findViewById(R.id.textView5);
            idioma = (TextView) view.findViewById(R.id.textView15);
            subs = (TextView) view.findViewById(R.id.textView16);
            autor = (TextView) view.findViewById(R.id.textView33);
            likes = (TextView) view.findViewById(R.id.textView29);
            dislikes = (TextView) view.findViewById(R.id.textView30);
            calidad = (TextView) view.findViewById(R.id.textView37);
            audio = (TextView) view.findViewById(R.id.textView39);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Always 1, the only type onCreateViewHolder builds.
        return 1;
    }

    //asyntask gen URL
    private static class AsyncTaskRunner extends AsyncTask<String, String, String> {

        /**
         * Held weakly so the task does not keep the adapter alive; onPostExecute checks it before
         * use.
         */
        private WeakReference<LinksAdapter> activityReference;
        /**
         * Last resolved URL; onPostExecute also reads it alongside the returned value.
         */
        private String resp;

        AsyncTaskRunner(LinksAdapter context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(final String... params) {
            // Resolves by host: vidoza, nowvideo and gamovideo return synchronously, and
            // streamcloud tries a second getter if the first gives nothing. The streamango,
            // openload and rapidvideo loaders are built on the UI thread and report only through
            // the "respurl" preference, which is polled here. An unknown host or any exception
            // yields null.
            publishProgress(""); // Calls onProgressUpdate()
            String respuesta = null;
            try {
                if (Utils.getStreamHost(params[0]).equals("vidoza")) {
                    resp = Vidoza.getFasterLink(activityReference.get().mpd, params[0]);
                } else if (Utils.getStreamHost(params[0]).equals("nowvideo")) {
                    resp = NowVideo.getFasterLink(activityReference.get().mpd, params[0]);
                } else if (Utils.getStreamHost(params[0]).equals("streamcloud")) {
                    resp = StreamCloud.getFasterStreamCloudUrl(params[0], null, false);
                    // A null or empty first result triggers the alternate streamcloud getter.
                    if(resp==null || resp.isEmpty()){
                        //another method
                        resp = StreamCloudV2.newStreamcloudGetter(params[0], null);
                    }
                } else if (Utils.getStreamHost(params[0]).equals("gamovideo")) {
                    resp = GamoVideo.getFasterLink(activityReference.get().mpd, params[0]);
                } else if (Utils.getStreamHost(params[0]).equals("streamango")) {
                    //run code on main hilo
                    ((Activity) activityReference.get().ctx).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final StreamAngo vidlkLoader = new StreamAngo(params[0], activityReference.get().ctx);
                        }
                    });
                    String _url = null;
                    Thread.sleep(1000);
                    _url = Widget.getDataPref(activityReference.get().ctx, "respurl");
                    int attempts = 0;
                    // After the first 1 s sleep, up to 9 more one-second checks, so about 10 s at
                    // most before giving up with whatever "respurl" holds.
                    while (attempts < 9) {
                        if (_url == null || _url.isEmpty()) {
                            Thread.sleep(1000);
                            _url = Widget.getDataPref(activityReference.get().ctx, "respurl");
                        } else {
                            break;
                        }
                        attempts++;
                    }
                    resp = _url;
                } else if (Utils.getStreamHost(params[0]).equals("openload")) {
                    //run code on main hilo
                    ((Activity) activityReference.get().ctx).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final OpenLoad vidlkLoader = new OpenLoad(params[0], activityReference.get().ctx, activityReference.get().mpd, false);
                        }
                    });
                    String _url = null;
                    Thread.sleep(1000);
                    _url = Widget.getDataPref(activityReference.get().ctx, "respurl");
                    int attempts = 0;
                    // openload waits about 5 s per attempt: an initial 1 s sleep plus up to 4 more
                    // checks.
                    while (attempts < 4) {
                        if (_url == null || _url.isEmpty()) {
                            Thread.sleep(1000);
                            _url = Widget.getDataPref(activityReference.get().ctx, "respurl");
                        } else {
                            break;
                        }
                        attempts++;
                    }
                    // If nothing arrived, a second loader is created and the same 5 s polling
                    // repeats, about 10 s in total.
                    if(_url==null || _url.isEmpty()){
                        //another attemp
                        ((Activity) activityReference.get().ctx).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final OpenLoad vidlkLoader = new OpenLoad(params[0], activityReference.get().ctx, activityReference.get().mpd, false);
                            }
                        });
                        Thread.sleep(1000);
                        _url = Widget.getDataPref(activityReference.get().ctx, "respurl");
                        attempts = 0;
                        while (attempts < 4) {
                            if (_url == null || _url.isEmpty()) {
                                Thread.sleep(1000);
                                _url = Widget.getDataPref(activityReference.get().ctx, "respurl");
                            } else {
                                break;
                            }
                            attempts++;
                        }
                    }
                    resp = _url;
                } else if (Utils.getStreamHost(params[0]).equals("rapidvideo")) {
                    //run code on main hilo
                    ((Activity) activityReference.get().ctx).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final RapidVideo vidlkLoader = new RapidVideo(params[0], activityReference.get().ctx);
                        }
                    });
                    String _url = null;
                    Thread.sleep(1000);
                    _url = Widget.getDataPref(activityReference.get().ctx, "respurl");
                    int attempts = 0;
                    // Same roughly 10 s polling as streamango.
                    while (attempts < 9) {
                        if (_url == null || _url.isEmpty()) {
                            Thread.sleep(1000);
                            _url = Widget.getDataPref(activityReference.get().ctx, "respurl");
                        } else {
                            break;
                        }
                        attempts++;
                    }
                    resp = _url;
                } else {
                    // Unsupported hosts give null, which onPostExecute turns into the url_gen_err
                    // toast.
                    resp = null; //unsupp servers
                }
                Thread.sleep(0);
                respuesta = resp;
            } catch (InterruptedException e) {
                e.printStackTrace();
                resp = null;
                respuesta = null;
            } catch (Exception e) {
                e.printStackTrace();
                resp = null;
                respuesta = null;
            }
            return respuesta;
        }

        @Override
        protected void onPostExecute(String result) {
            // The adapter may have been collected while the task ran.
            if (activityReference.get() == null) return;  // the screen has gone
            //mando respuesta ha otro activity
            activityReference.get().mpd.dismiss();
            // Only a non-null result reaches startMyActivity; every other case shows the error
            // toast.
            if (result != null && !resp.isEmpty()) {
                activityReference.get().startMyActivity(result);
            } else {
                Toast.makeText(activityReference.get().ctx, activityReference.get().ctx.getString(R.string.url_gen_err), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            // Clears "respurl" before polling starts so a value left by an earlier tap cannot be
            // taken as this link's result.
            Widget.putDataPref(activityReference.get().ctx, "respurl", null);
            // Shows the progress dialog only when one was supplied.
            if (activityReference.get().mpd != null) {
                activityReference.get().mpd.show();
            }
        }

        @Override
        protected void onProgressUpdate(String... text) {

        }
    }
}
