// Stand-in for the Google Mobile Ads AdRequest: an ad request with nothing in it. No ad service is rebuilt.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
