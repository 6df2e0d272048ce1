// Stand-in for the Facebook Audience Network's Ad: a plain stand-in, not the ad service.
package com.facebook.ads;

public interface Ad {
}
