// Stand-in for Appnext's Interstitial, not the ad service: it loads when asked and, when shown, closes
// at once.
package com.appnext.ads.interstitial;

import android.content.Context;

import com.appnext.core.callbacks.OnAdClosed;
import com.appnext.core.callbacks.OnAdError;
import com.appnext.core.callbacks.OnAdLoaded;

public class Interstitial {
    private OnAdLoaded onAdLoaded;
    private OnAdClosed onAdClosed;
    private boolean loaded;

    public Interstitial(Context context, String placementId) {
    }

    public void setCreativeType(String creativeType) {
    }

    public void setOnAdLoadedCallback(OnAdLoaded onAdLoaded) {
        this.onAdLoaded = onAdLoaded;
    }

    public void setOnAdClosedCallback(OnAdClosed onAdClosed) {
        this.onAdClosed = onAdClosed;
    }

    public void setOnAdErrorCallback(OnAdError onAdError) {
    }

    /**
     * In this stub, adLoaded runs at once inside loadAd, while the Appnext SDK reports it later,
     * after fetching an ad.
     */
    public void loadAd() {
        OnAdLoaded callback = onAdLoaded;
        loaded = true;
        if (callback != null) callback.adLoaded();
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void showAd() {
        OnAdClosed callback = onAdClosed;
        loaded = false;
        if (callback != null) callback.onAdClosed();
    }
}
