// Stand-in for the Facebook Audience Network's AdSize: a plain stand-in, not the ad service.
package com.facebook.ads;

public enum AdSize {
    BANNER_HEIGHT_50
}
