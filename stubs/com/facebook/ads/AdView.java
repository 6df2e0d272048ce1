// Stand-in for the Facebook Audience Network's banner AdView, not the ad service: a plain view that
// shows the word "Ad" and its placement id, and reports loaded.
package com.facebook.ads;

import android.content.Context;
import android.widget.TextView;

public class AdView extends TextView implements Ad {
    private AdListener listener;

    public AdView(Context context, String placementId, AdSize size) {
        super(context);
        setText("Ad " + placementId);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Reports loaded at once; Facebook's loads asynchronously.
     */
    public void loadAd() {
        if (listener != null) listener.onAdLoaded(this);
    }

    public void destroy() {
        listener = null;
        setText(null);
    }
}
