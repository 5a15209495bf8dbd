package app.theme;

import android.content.Context;

import androidx.appcompat.view.ContextThemeWrapper;

/**
 * Wraps a context with a theme of its own, for example to style popup menus differently from the
 * hosting activity.
 */
public class ThemedContext extends ContextThemeWrapper {

    public ThemedContext(Context base, int themeResId) {
        super(base, themeResId);
    }
}
