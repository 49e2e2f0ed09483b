/*
 * Holds app-wide keys. The catalogue key is read back from the "ccc" preference through Widget on
 * every call, so it always reflects the value last stored.
 */
package mx.zentarix.playmlite.android.utils;

import android.content.Context;

public class Consts {

    /** [4] is the endpoint that hands out the catalogue's key as {"c": "<key>"}. */
    public static final String[] _NATIVE_NEXT_KEYS = {"", "", "", "", "http://keys.example/ccc"};

    /** The catalogue's key, as Main stored it in the "ccc" preference. */
    public static String getCCC(Context ctx) {
        return Widget.getDataPref(ctx, "ccc");
    }
}
