/*
 * Hosts the app's local web player and answers questions about the app and the device. onCreate
 * marks the service as on, starts WebServer with the home page and listens to preference changes;
 * setting "webserver" to "update" restarts the server with the "serverhtml" page. onDestroy stops
 * listening, serves a close page and stops that server after CIERRE_MS unless a newer start has
 * replaced it. Every instance shares the static server, so servir always stops the previous one
 * before binding port 8080 again.
 */
package mx.zentarix.playmlite.android.services;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import mx.zentarix.playmlite.android.servers.WebServer;
import mx.zentarix.playmlite.android.utils.HTML;
import mx.zentarix.playmlite.android.utils.Widget;

/**
 * Questions about the app's state and the device. Started as a service, it is the local web player:
 * WebServer on port 8080 shows the home page, then the page in the "serverhtml" preference each time
 * "webserver" is set to "update".
 */
public class Servicio extends Service {

    /**
     * Whether a purchase of the premium version was recorded. The app has no purchase flow, so
     * nothing records one and it stays false (a test may set it).
     */
    static boolean compraRegistrada = false;

    /** How long the close page is served when the service stops: longer than the page's 3 s poll. */
    private static final long CIERRE_MS = 5000;

    /** The server on port 8080, kept across service instances so that a new start frees the port first. */
    private static WebServer servidor;
    /**
     * Static, so other screens can call isEncendido without a handle on the service. It is true
     * from onCreate until onDestroy.
     */
    private static boolean encendido = false;

    /**
     * The context used for system services and preferences: the service itself when the system
     * creates it, otherwise the caller's context.
     */
    private final Context ctx;

    /**
     * Kept in a field because SharedPreferences holds its listeners only weakly, so a listener
     * held nowhere else could be collected and stop firing.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener escucha =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    // Only the "webserver" key reacts, and only when its value is "update"; writes
                    // to other preferences are ignored.
                    if ("webserver".equals(key) && Widget.getDataPref(ctx, "webserver").equals("update")) {
                        servir(Widget.getDataPref(ctx, "serverhtml"));
                        // Clearing the flag fires this listener again, but the value is no longer
                        // "update", so nothing is served twice, and the next "update" write
                        // registers as a change.
                        Widget.putDataPref(ctx, "webserver", "");
                    }
                }
            };

    /** For the system, which starts the service. */
    public Servicio() {
        this.ctx = this;
    }

    /**
     * Lets other classes call isPremium, isAppIsInBackground or getDeviceIp with their own
     * context, without starting the service.
     */
    public Servicio(Context ctx) {
        this.ctx = ctx;
    }

    public boolean isPremium() {
        return compraRegistrada;
    }

    /** True unless one of the app's processes runs in the foreground. */
    public boolean isAppIsInBackground() {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procesos = am.getRunningAppProcesses();
        if (procesos != null) {
            for (ActivityManager.RunningAppProcessInfo p : procesos) {
                // A process counts only when it is in the foreground and lists this package among
                // the packages it runs.
                if (p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && p.pkgList != null && Arrays.asList(p.pkgList).contains(ctx.getPackageName())) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The device's IPv4 address on the Wi-Fi network, dotted ("0.0.0.0" when it has none). */
    public String getDeviceIp() {
        WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wm.getConnectionInfo().getIpAddress();
        // getIpAddress keeps the first octet in the low byte. For example, an int of 0x0101A8C0
        // prints as 192.168.1.1.
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
    }

    /** Whether the local web player is on. */
    public static boolean isEncendido() {
        return encendido;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        encendido = true;
        servir(getServerEmptyPage());
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .registerOnSharedPreferenceChangeListener(escucha);
    }

    /** Serves the close page, which a page still open in a browser reloads into, then frees the port. */
    @Override
    public void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .unregisterOnSharedPreferenceChangeListener(escucha);
        encendido = false;
        // Replaces the running server with one that serves the close page, which a page still open
        // in a browser loads on its next poll.
        servir(HTML.getCloseSource());
        final WebServer cierre = servidor;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // If a new Servicio started within CIERRE_MS, servir has already stopped this
                // server and replaced the field, so this check leaves the newer server running.
                if (cierre != null && servidor == cierre) {
                    cierre.stop();
                    servidor = null;
                }
            }
        }, CIERRE_MS);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Restarts WebServer with the given page. */
    private static void servir(String html) {
        if (servidor != null) {
            servidor.stop();
        }
        try {
            servidor = new WebServer(html);
        } catch (IOException e) {
            // When binding fails the field stays null, so the next servir call and the delayed
            // stop skip it.
            servidor = null;
        }
    }

    /** The home page, as the senders build it: it reloads when the served page becomes a video page. */
    private String getServerEmptyPage() {
        String video = HTML.getHeaderVideo();
        // Takes the text between <title> and </title> of the video header, where +7 skips the
        // length of "<title>". That title goes to the footer as the one the home page watches for.
        String reproduciendo = video.substring(video.indexOf("<title>") + 7, video.indexOf("</title>"));
        String splash = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT.appspot.com/o/default.png?alt=media&token=YOUR_DOWNLOAD_TOKEN";
        return HTML.getHeaderHome()
                + HTML.getHomeContent(splash, "Envia un video desde tu movil para reproducirlo aqui")
                + HTML.getFooter("http://" + getDeviceIp() + ":" + WebServer.PORT, reproduciendo, 0L);
    }
}
