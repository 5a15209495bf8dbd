/*
 * Stand-in for Google Cast's com.google.android.gms.cast.CastMediaControlIntent
 * (play-services-cast): builds the MediaRouter control category of a receiver application.
 */
package com.google.android.gms.cast;

/**
 * Control categories of Cast routes for androidx.mediarouter.
 */
public final class CastMediaControlIntent {

    /**
     * The control category every Cast route carries; an application's category appends its id.
     */
    public static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

    private CastMediaControlIntent() {
    }

    /**
     * Returns the control category of the routes that can run the given receiver application.
     */
    public static String categoryForCast(String applicationId) {
        if (applicationId == null) {
            throw new IllegalArgumentException("applicationId cannot be null");
        }
        return CATEGORY_CAST + "/" + applicationId;
    }
}
