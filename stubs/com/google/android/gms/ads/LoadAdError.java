/*
 * Stand-in for Google Mobile Ads' com.google.android.gms.ads.LoadAdError (play-services-ads).
 */
package com.google.android.gms.ads;

/**
 * The error an ad load reports.
 */
public class LoadAdError extends AdError {

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
