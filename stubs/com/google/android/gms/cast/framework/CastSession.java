/*
 * Stand-in for Google Cast's com.google.android.gms.cast.framework.CastSession
 * (play-services-cast-framework). Its device is the stand-in receiver of CastReceiverStandIn,
 * which keeps every message sent here; read them with CastReceiverStandIn.getMessages(namespace).
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A session with a Cast receiver.
 */
public class CastSession extends Session {

    private final CastDevice castDevice;
    private final CastReceiverStandIn receiver;
    private final Map<String, Cast.MessageReceivedCallback> messageCallbacks = new HashMap<>();

    CastSession(String sessionId, CastDevice castDevice, CastReceiverStandIn receiver) {
        super(sessionId);
        this.castDevice = castDevice;
        this.receiver = receiver;
    }

    public CastDevice getCastDevice() {
        return castDevice;
    }

    /**
     * The status text set by the application running on the receiver. The stand-in receiver runs
     * no receiver application, so there is none.
     */
    public String getApplicationStatus() {
        return null;
    }

    /**
     * Sends a message to the receiver on the given namespace. Nothing is sent while the session
     * is not connected.
     */
    public void sendMessage(String namespace, String message) {
        if (namespace == null || namespace.isEmpty()) {
            throw new IllegalArgumentException("Channel namespace cannot be null or empty");
        }
        if (isConnected()) {
            receiver.receive(namespace, message);
        }
    }

    /**
     * Registers the callback for what the receiver sends on the namespace. The stand-in receiver
     * sends nothing back.
     */
    public void setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback callbacks) throws IOException {
        messageCallbacks.put(namespace, callbacks);
    }

    public void removeMessageReceivedCallbacks(String namespace) throws IOException {
        messageCallbacks.remove(namespace);
    }
}
