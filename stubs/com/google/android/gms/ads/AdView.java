/*
 * Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdView (play-services-ads): a banner
 * view that loads no ad and stays empty.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A banner ad view.
 */
public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Requests a banner. With no ad service the request is never filled, so the view keeps no
     * content; the app sets no ad listener to be told so.
     */
    public void loadAd(AdRequest adRequest) {
        removeAllViews();
    }

    /**
     * Releases the banner; the view is left empty.
     */
    public void destroy() {
        removeAllViews();
    }
}
