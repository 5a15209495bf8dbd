/*
 * Stand-in for Google Mobile Ads' com.google.android.gms.ads.MobileAds (play-services-ads).
 */
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Ad SDK set-up. There is no ad service to connect to, so initializing does nothing and loads
 * still fail.
 */
public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context) {
    }
}
