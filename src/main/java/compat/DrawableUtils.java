package compat;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

/**
 * Reads drawables and colors for a theme on every API level. A null theme uses the resources'
 * own configuration.
 */
public final class DrawableUtils {

    private DrawableUtils() {
    }

    public static Drawable getDrawable(Resources res, int id, Resources.Theme theme) {
        return ResourcesCompat.getDrawable(res, id, theme);
    }

    public static int getColor(Resources res, int id, Resources.Theme theme) {
        return ResourcesCompat.getColor(res, id, theme);
    }
}
