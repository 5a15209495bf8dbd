/*
 * Stand-in for Google Cast's com.google.android.gms.cast.Cast (play-services-cast), which needs
 * Google Play services and a Cast device. Only the message callback type the app names is here.
 */
package com.google.android.gms.cast;

/**
 * Entry point of the Cast API; the app only uses its message callback.
 */
public final class Cast {

    private Cast() {
    }

    /**
     * Receives the messages a receiver sends on a namespace the sender registered with
     * {@link com.google.android.gms.cast.framework.CastSession#setMessageReceivedCallbacks}.
     */
    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }
}
