/*
 * Stand-in for Google Mobile Ads' com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
 * (play-services-ads).
 */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

/**
 * Told the outcome of InterstitialAd.load.
 */
public abstract class InterstitialAdLoadCallback {

    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
