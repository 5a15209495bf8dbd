/*
 * Stand-in for Google Cast's com.google.android.gms.cast.framework.CastStateListener
 * (play-services-cast-framework).
 */
package com.google.android.gms.cast.framework;

/**
 * Told each time the cast state (see {@link CastState}) changes.
 */
public interface CastStateListener {

    void onCastStateChanged(int newState);
}
