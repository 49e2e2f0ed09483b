// Stand-in for the Google Mobile Ads InterstitialAd: no ad is ever served; each load ends in
// onAdFailedToLoad (no fill), posted to the main thread, so the app goes on as when no ad fills.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {

    /** The error code of a request that no ad filled. */
    private static final int ERROR_CODE_NO_FILL = 3;

    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    /**
     * The id is ignored here, while the real class keeps it and throws if it is set twice.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Tells the listener that is set when the answer arrives (the app sets it after this call). */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
            }
        });
    }

    /** Never loaded, so there is nothing to show. */
    public void show() {
    }
}
