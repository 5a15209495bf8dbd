/*
 * Part of the Google Cast stand-in (play-services-cast-framework): the one receiver device there
 * is. It is an androidx.mediarouter MediaRouteProvider that publishes one route with the Cast
 * control category of the app's receiver application; selecting the route starts a CastSession
 * with it, and it keeps every message the app sends so that a run can read them with
 * getMessages(namespace).
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.IntentFilter;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in Cast receiver and the log of the messages it received.
 */
public class CastReceiverStandIn extends MediaRouteProvider {

    public static final String ROUTE_ID = "stand-in-receiver";
    public static final String DEVICE_NAME = "Stand-in Cast receiver";

    /**
     * Every message received, as {namespace, message}, in arrival order.
     */
    private static final List<String[]> messages = new ArrayList<>();

    private final SessionManager sessionManager;
    private final CastDevice device = new CastDevice(ROUTE_ID, DEVICE_NAME);

    CastReceiverStandIn(Context context, String controlCategory, SessionManager sessionManager) {
        super(context);
        this.sessionManager = sessionManager;
        IntentFilter filter = new IntentFilter();
        filter.addCategory(controlCategory);
        MediaRouteDescriptor route = new MediaRouteDescriptor.Builder(ROUTE_ID, DEVICE_NAME)
                .setDescription("Cast receiver stand-in")
                .addControlFilter(filter)
                .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                .setDeviceType(MediaRouter.RouteInfo.DEVICE_TYPE_TV)
                .setEnabled(true)
                .setCanDisconnect(true)
                .build();
        setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(route).build());
    }

    @Override
    public RouteController onCreateRouteController(String routeId) {
        if (!ROUTE_ID.equals(routeId)) {
            return null;
        }
        return new RouteController() {
            @Override
            public void onSelect() {
                sessionManager.startSession(device, CastReceiverStandIn.this);
            }

            @Override
            public void onUnselect(int reason) {
                sessionManager.onRouteUnselected();
            }
        };
    }

    void receive(String namespace, String message) {
        synchronized (messages) {
            messages.add(new String[]{namespace, message});
        }
    }

    /**
     * Returns the messages received on the namespace so far, oldest first.
     */
    public static List<String> getMessages(String namespace) {
        List<String> result = new ArrayList<>();
        synchronized (messages) {
            for (String[] entry : messages) {
                if (entry[0].equals(namespace)) {
                    result.add(entry[1]);
                }
            }
        }
        return result;
    }
}
