/*
 * Stand-in for Google Cast's com.google.android.gms.cast.framework.SessionProvider
 * (play-services-cast-framework). The app only names it as the element type of
 * OptionsProvider.getAdditionalSessionProviders, and returns no providers.
 */
package com.google.android.gms.cast.framework;

/**
 * Creates sessions of a category other than Cast's. The stand-in runs only Cast sessions.
 */
public abstract class SessionProvider {
}
