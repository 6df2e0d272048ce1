// Stand-in for Appnext's OnAdError callback: a plain stand-in, not the ad service.
package com.appnext.core.callbacks;

public interface OnAdError {
    void adError(String error);
}
