/*
 * Stand-in for Google Cast's com.google.android.gms.cast.framework.OptionsProvider
 * (play-services-cast-framework). The app's implementation is named in the manifest meta-data
 * read by CastContext.getSharedInstance.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

/**
 * Supplies the Cast options of the app.
 */
public interface OptionsProvider {

    CastOptions getCastOptions(Context context);

    List<SessionProvider> getAdditionalSessionProviders(Context context);
}
