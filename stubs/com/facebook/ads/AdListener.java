// Stand-in for the Facebook Audience Network's AdListener: a plain stand-in, not the ad service.
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);
}
