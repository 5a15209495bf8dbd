package app.helpers;

import android.view.View;

/**
 * Visibility helper of the printer logo dialog: stopFade(view) stops the fade that may still be
 * running on a view, so a view hidden at once is not shown again when that fade ends.
 */
public class VisibilityHelper
{
    public void stopFade(View view)
    {
        view.animate().setListener(null).cancel();
        view.clearAnimation();
    }
}
