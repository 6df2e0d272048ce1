// Stand-in for Appnext's OnAdLoaded callback: a plain stand-in, not the ad service.
package com.appnext.core.callbacks;

public interface OnAdLoaded {
    void adLoaded();
}
