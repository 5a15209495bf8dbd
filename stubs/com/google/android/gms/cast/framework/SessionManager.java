/*
 * Stand-in for Google Cast's com.google.android.gms.cast.framework.SessionManager
 * (play-services-cast-framework). Sessions start when the stand-in receiver's MediaRouter route is
 * selected (see CastReceiverStandIn) and end with endCurrentSession or when the route is
 * unselected; every step is reported to the SessionManagerListeners and, as a cast state, to the
 * CastContext's CastStateListeners.
 */
package com.google.android.gms.cast.framework;

import android.os.Handler;
import android.os.Looper;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Keeps the current Cast session and reports its lifecycle.
 */
public class SessionManager {

    private final CastContext castContext;
    private final List<SessionManagerListener<Session>> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CastSession currentSession;

    SessionManager(CastContext castContext) {
        this.castContext = castContext;
    }

    public void addSessionManagerListener(SessionManagerListener<Session> listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeSessionManagerListener(SessionManagerListener<Session> listener) {
        listeners.remove(listener);
    }

    public Session getCurrentSession() {
        return currentSession;
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    /**
     * Ends the current session and unselects its route. With stopCasting the receiver application
     * is stopped as well; the stand-in receiver runs none, so both end the same way apart from the
     * unselect reason.
     */
    public void endCurrentSession(boolean stopCasting) {
        if (currentSession != null) {
            endSession();
            MediaRouter router = MediaRouter.getInstance(castContext.getContext());
            if (router.getSelectedRoute().getProviderInstance() instanceof CastReceiverStandIn) {
                router.unselect(stopCasting ? MediaRouter.UNSELECT_REASON_STOPPED : MediaRouter.UNSELECT_REASON_DISCONNECTED);
            }
        }
    }

    /**
     * Called when the receiver's route is selected: starts a session with the device. The
     * connection completes on a later turn of the main looper, as with a real device.
     */
    void startSession(CastDevice device, CastReceiverStandIn receiver) {
        if (currentSession != null) {
            endSession();
        }
        final CastSession session = new CastSession(UUID.randomUUID().toString(), device, receiver);
        currentSession = session;
        castContext.setCastState(CastState.CONNECTING);
        for (SessionManagerListener<Session> listener : new ArrayList<>(listeners)) {
            listener.onSessionStarting(session);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The route may have been unselected before the connection completed.
                if (currentSession != session) {
                    return;
                }
                session.connected = true;
                castContext.setCastState(CastState.CONNECTED);
                for (SessionManagerListener<Session> listener : new ArrayList<>(listeners)) {
                    listener.onSessionStarted(session, session.getSessionId());
                }
            }
        });
    }

    /**
     * Called when the receiver's route is unselected by the router.
     */
    void onRouteUnselected() {
        if (currentSession != null) {
            endSession();
        }
    }

    private void endSession() {
        CastSession session = currentSession;
        for (SessionManagerListener<Session> listener : new ArrayList<>(listeners)) {
            listener.onSessionEnding(session);
        }
        session.connected = false;
        currentSession = null;
        castContext.setCastState(CastState.NOT_CONNECTED);
        for (SessionManagerListener<Session> listener : new ArrayList<>(listeners)) {
            listener.onSessionEnded(session, 0);
        }
    }
}
