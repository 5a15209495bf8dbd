/*
 * Stand-in for the showcase overlay library FancyShowCaseView
 * (me.toptas.fancyshowcase.listener.OnViewInflateListener), which is not served.
 */
package me.toptas.fancyshowcase.listener;

import android.view.View;

/**
 * Told when the showcase's custom layout has been inflated, so that the app can fill it in.
 */
public interface OnViewInflateListener {

    void onViewInflated(View view);
}
