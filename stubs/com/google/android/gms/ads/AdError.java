/*
 * Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdError (play-services-ads). No ad
 * service is rebuilt: every ad load fails (see AdView and InterstitialAd).
 */
package com.google.android.gms.ads;

/**
 * An ad error: code, message and the domain it comes from.
 */
public class AdError {

    public static final String UNDEFINED_DOMAIN = "undefined";

    private final int code;
    private final String message;
    private final String domain;

    public AdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDomain() {
        return domain;
    }

    @Override
    public String toString() {
        return "AdError{code=" + code + ", message=" + message + ", domain=" + domain + "}";
    }
}
