// Stand-in for Appnext's OnAdClosed callback: a plain stand-in, not the ad service.
package com.appnext.core.callbacks;

public interface OnAdClosed {
    void onAdClosed();
}
