/*
 * Stand-in for Google Cast's com.google.android.gms.cast.framework.Session
 * (play-services-cast-framework).
 */
package com.google.android.gms.cast.framework;

/**
 * A session with a receiver device; its state is kept by {@link SessionManager}.
 */
public abstract class Session {

    private final String sessionId;
    boolean connected;

    Session(String sessionId) {
        this.sessionId = sessionId;
    }

    public final String getSessionId() {
        return sessionId;
    }

    public final boolean isConnected() {
        return connected;
    }
}
