/*
 * Stand-in for the showcase overlay library FancyShowCaseView (me.toptas.fancyshowcase), which is
 * not served: the shape of the highlighted hole.
 */
package me.toptas.fancyshowcase;

/**
 * Shape cut out of the overlay around the focused view.
 */
public enum FocusShape {
    CIRCLE,
    ROUNDED_RECTANGLE
}
