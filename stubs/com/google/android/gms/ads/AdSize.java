// Stand-in for Google Mobile Ads' AdSize: a plain stand-in, not the ad service.
package com.google.android.gms.ads;

public enum AdSize {
    SMART_BANNER
}
