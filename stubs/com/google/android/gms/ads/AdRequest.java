/*
 * Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdRequest (play-services-ads).
 */
package com.google.android.gms.ads;

/**
 * An ad request, and the error code of a load that no ad fills.
 */
public class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
