package n5;

import android.view.View;

/**
 * Visibility helper of the printer logo dialog: e(view) stops the fade that may still be running
 * on a view, so a view hidden at once is not shown again when that fade ends.
 */
public class c_2
{
    public void e(View view)
    {
        view.animate().setListener(null).cancel();
        view.clearAnimation();
    }
}
