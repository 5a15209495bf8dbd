/*
 * Builds the cast action in an options menu: the Cast framework sets up the media route button for
 * the given item, then the item's provider is narrowed to routes of the given receiver category
 * and given a click listener, and the configured item is returned.
 */
package ar.com.soltator.ezturnscast.cast;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.core.view.MenuItemCompat;
import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastButtonFactory;

public class CastMenuHelper {
    public static MenuItem setUpCastButton(Context context, Menu menu, int itemId, String category, View.OnClickListener onClickListener) {
        MenuItem castMenuItem = CastButtonFactory.setUpMediaRouteButton(context, menu, itemId);
        // The cast works only if the item's action provider is this package's
        // MediaRouteActionProvider; any other provider class throws ClassCastException here, and a
        // null provider fails on the next line.
        MediaRouteActionProvider mediaRouteActionProvider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(castMenuItem);
        mediaRouteActionProvider.setRouteSelector(new MediaRouteSelector.Builder().addControlCategory(CastMediaControlIntent.categoryForCast(category)).build());
        mediaRouteActionProvider.setOnClickListener(onClickListener);
        return castMenuItem;
    }
}
