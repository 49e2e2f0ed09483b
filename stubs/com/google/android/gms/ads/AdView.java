// Stand-in for the Google Mobile Ads banner AdView: an empty view usable from a layout; no ad is ever
// served, so it never shows anything.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** An empty FrameLayout, so that it takes no room in a layout while no ad fills it. */
public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    /**
     * Ignores the adSize and adUnitId attributes that the real view reads.
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** No ad fills: the banner stays empty. */
    public void loadAd(AdRequest request) {
    }
}
