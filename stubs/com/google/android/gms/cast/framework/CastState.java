/*
 * Stand-in for Google Cast's com.google.android.gms.cast.framework.CastState
 * (play-services-cast-framework): the states reported to CastStateListeners.
 */
package com.google.android.gms.cast.framework;

/**
 * Cast states, with the values of the Cast framework.
 */
public final class CastState {

    public static final int NO_DEVICES_AVAILABLE = 1;
    public static final int NOT_CONNECTED = 2;
    public static final int CONNECTING = 3;
    public static final int CONNECTED = 4;

    private CastState() {
    }
}
