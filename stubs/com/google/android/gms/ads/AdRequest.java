// Stand-in for Google Mobile Ads' AdRequest: a plain stand-in, not the ad service.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
