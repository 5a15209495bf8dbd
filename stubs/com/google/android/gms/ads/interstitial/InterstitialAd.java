/*
 * Stand-in for Google Mobile Ads' com.google.android.gms.ads.interstitial.InterstitialAd
 * (play-services-ads): no interstitial ever loads; load() reports ERROR_CODE_NO_FILL to the
 * callback on the main thread.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

/**
 * A full screen interstitial ad.
 */
public abstract class InterstitialAd {

    /**
     * Requests an interstitial. With no ad service the request is never filled, and the callback
     * gets the failure.
     */
    public static void load(Context context, String adUnitId, AdRequest adRequest, final InterstitialAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loadCallback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL,
                        "No ad service: the request was not filled.", "com.google.android.gms.ads"));
            }
        });
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity);
}
