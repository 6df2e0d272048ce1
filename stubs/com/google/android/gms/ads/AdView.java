// Stand-in for Google Mobile Ads' banner AdView, not the ad service: a plain view that shows the word
// "Ad" and its ad unit id once loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.TextView;

public class AdView extends TextView {
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Ignored; Google's needs it set before loadAd.
     */
    public void setAdSize(AdSize size) {
    }

    public void loadAd(AdRequest request) {
        setText("Ad " + adUnitId);
    }
}
