/*
 * Stand-in for Google Cast's com.google.android.gms.cast.framework.CastButtonFactory
 * (play-services-cast-framework): points a menu's androidx MediaRouteActionProvider at the Cast
 * routes of the app's receiver application.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.view.ActionProvider;
import androidx.core.view.MenuItemCompat;
import androidx.mediarouter.app.MediaRouteActionProvider;

/**
 * Sets up Cast buttons.
 */
public final class CastButtonFactory {

    private CastButtonFactory() {
    }

    /**
     * Gives the menu item's MediaRouteActionProvider the selector of CastContext and returns the
     * item.
     *
     * @throws IllegalArgumentException when the menu has no such item or its action provider is no
     *                                  MediaRouteActionProvider
     */
    public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        if (item == null) {
            throw new IllegalArgumentException("menu doesn't contain a menu item whose ID is " + menuResourceId + ".");
        }
        ActionProvider provider = MenuItemCompat.getActionProvider(item);
        if (!(provider instanceof MediaRouteActionProvider)) {
            throw new IllegalArgumentException("The action provider of the menu item is no MediaRouteActionProvider.");
        }
        ((MediaRouteActionProvider) provider).setRouteSelector(CastContext.getSharedInstance(context).getMergedSelector());
        return item;
    }
}
