// Stand-in for the Google Mobile Ads AdListener: what an ad tells the app. No ad service is rebuilt.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
