package callbacks;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/**
 * Keeps an unattended activity on screen: while the guard is held, the activity's window keeps
 * the display on. dispose releases the window flag and the activity.
 */
public class ActivityGuard {

    private Activity activity;

    public ActivityGuard(Activity activity) {
        this.activity = activity;
        Window window = activity.getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Safe to call more than once; only the first call has an effect.
     */
    public void dispose() {
        if (activity != null) {
            Window window = activity.getWindow();
            if (window != null) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            activity = null;
        }
    }
}
