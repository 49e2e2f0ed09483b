package mx.zentarix.playmlite.android.services;

import android.app.ActivityManager;
import android.content.Context;
import android.net.wifi.WifiManager;

import java.util.Arrays;
import java.util.List;

/** Questions about the app's state and the device. */
public class Servicio {

    /**
     * Whether a purchase of the premium version was recorded. The app has no purchase flow, so
     * nothing records one and it stays false (a test may set it).
     */
    static boolean compraRegistrada = false;

    private final Context ctx;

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
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
    }
}
