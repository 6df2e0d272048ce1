// Stand-in for the Facebook Audience Network's InterstitialAd, not the ad service: it loads when asked
// and, when shown, closes at once.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    /**
     * Calls onAdLoaded before returning; Facebook's calls it later.
     */
    public void loadAd() {
        InterstitialAdListener l = listener;
        loaded = true;
        if (l != null) l.onAdLoaded(this);
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void show() {
        InterstitialAdListener l = listener;
        loaded = false;
        if (l != null) {
            l.onInterstitialDisplayed(this);
            l.onInterstitialDismissed(this);
        }
    }
}
