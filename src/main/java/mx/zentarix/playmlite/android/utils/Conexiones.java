/*
 * Reports whether the device is online as 1 or 0, by asking ConnectivityManager for the active
 * network.
 */
package mx.zentarix.playmlite.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Conexiones {

    /** 1 when the device has a working connection, 0 when it has none. */
    public int compruebaConexion(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network counts as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() ? 1 : 0;
    }
}
