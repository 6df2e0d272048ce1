// Stand-in for the Facebook Audience Network's AdError: a plain stand-in, not the ad service; its ads
// never fail.
package com.facebook.ads;

public class AdError {
}
