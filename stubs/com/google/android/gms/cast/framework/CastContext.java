/*
 * Stand-in for Google Cast's com.google.android.gms.cast.framework.CastContext
 * (play-services-cast-framework), which needs Google Play services and a Cast device. The shared
 * instance is built from the OptionsProvider that the manifest names in the meta-data
 * com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME, and adds one stand-in
 * receiver device to androidx.mediarouter (see CastReceiverStandIn).
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;

import java.util.ArrayList;
import java.util.List;

/**
 * The app-wide Cast state: options, session manager and cast state listeners.
 */
public class CastContext {

    public static final String OPTIONS_PROVIDER_CLASS_NAME_KEY =
            "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

    private static CastContext sharedInstance;

    private final Context context;
    private final CastOptions castOptions;
    private final SessionManager sessionManager;
    private final MediaRouteSelector mergedSelector;
    private final List<CastStateListener> castStateListeners = new ArrayList<>();
    private int castState = CastState.NO_DEVICES_AVAILABLE;

    private CastContext(Context context, CastOptions castOptions) {
        this.context = context;
        this.castOptions = castOptions;
        String category = CastMediaControlIntent.categoryForCast(castOptions.getReceiverApplicationId());
        this.mergedSelector = new MediaRouteSelector.Builder().addControlCategory(category).build();
        this.sessionManager = new SessionManager(this);
        MediaRouter.getInstance(context).addProvider(new CastReceiverStandIn(context, category, sessionManager));
        // The stand-in receiver is always present.
        castState = CastState.NOT_CONNECTED;
    }

    /**
     * Returns the shared instance, building it on first use. Must be called on the main thread.
     *
     * @throws IllegalStateException when the manifest names no usable OptionsProvider
     */
    public static CastContext getSharedInstance(Context context) {
        if (sharedInstance == null) {
            Context appContext = context.getApplicationContext();
            OptionsProvider provider = loadOptionsProvider(appContext);
            sharedInstance = new CastContext(appContext, provider.getCastOptions(appContext));
        }
        return sharedInstance;
    }

    private static OptionsProvider loadOptionsProvider(Context context) {
        String className = null;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null) {
                className = metaData.getString(OPTIONS_PROVIDER_CLASS_NAME_KEY);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Failed to read the application's meta-data", e);
        }
        if (className == null) {
            throw new IllegalStateException("The fully qualified name of the implementation of OptionsProvider"
                    + " must be provided as a metadata in the AndroidManifest.xml with key "
                    + OPTIONS_PROVIDER_CLASS_NAME_KEY + ".");
        }
        try {
            return Class.forName(className).asSubclass(OptionsProvider.class)
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("Failed to initialize CastContext.", e);
        }
    }

    Context getContext() {
        return context;
    }

    public CastOptions getCastOptions() {
        return castOptions;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    /**
     * The selector of the routes that can run the app's receiver application.
     */
    public MediaRouteSelector getMergedSelector() {
        return mergedSelector;
    }

    public int getCastState() {
        return castState;
    }

    public void addCastStateListener(CastStateListener listener) {
        if (listener != null && !castStateListeners.contains(listener)) {
            castStateListeners.add(listener);
        }
    }

    public void removeCastStateListener(CastStateListener listener) {
        castStateListeners.remove(listener);
    }

    void setCastState(int state) {
        if (state != castState) {
            castState = state;
            for (CastStateListener listener : new ArrayList<>(castStateListeners)) {
                listener.onCastStateChanged(state);
            }
        }
    }
}
