// Stand-in for Google Mobile Ads' InterstitialAd, not the ad service: it loads when asked and, when
// shown, closes at once.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    /**
     * Ignored; Google's needs it set before loadAd.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        AdListener l = listener;
        loaded = true;
        if (l != null) l.onAdLoaded();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        AdListener l = listener;
        loaded = false;
        if (l != null) l.onAdClosed();
    }
}
