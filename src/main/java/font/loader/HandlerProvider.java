package font.loader;

import android.os.Handler;
import android.os.Looper;

/**
 * Handlers for posting results back to a thread.
 */
class HandlerProvider {
    private HandlerProvider() {
    }

    /**
     * A new handler on the main looper, so what is posted to it runs on the UI thread.
     */
    static Handler mainHandler() {
        return new Handler(Looper.getMainLooper());
    }
}
