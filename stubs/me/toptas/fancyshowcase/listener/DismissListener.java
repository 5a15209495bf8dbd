/*
 * Stand-in for the showcase overlay library FancyShowCaseView
 * (me.toptas.fancyshowcase.listener.DismissListener), which is not served.
 */
package me.toptas.fancyshowcase.listener;

/**
 * Told when a showcase is dismissed, or skipped without being shown.
 */
public interface DismissListener {

    void onDismiss(String id);

    void onSkipped(String id);
}
