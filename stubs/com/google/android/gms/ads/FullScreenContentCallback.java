/*
 * Stand-in for Google Mobile Ads' com.google.android.gms.ads.FullScreenContentCallback
 * (play-services-ads). Since no interstitial ever loads, no event is ever reported to it.
 */
package com.google.android.gms.ads;

/**
 * Events of full screen ad content; each does nothing unless overridden.
 */
public abstract class FullScreenContentCallback {

    public void onAdClicked() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdImpression() {
    }

    public void onAdShowedFullScreenContent() {
    }
}
