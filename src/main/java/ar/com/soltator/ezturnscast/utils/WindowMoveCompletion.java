/*
 * Reports whether the window move update succeeded, passing true for no error and false otherwise
 * to the move listener's callback when one was given.
 */
package ar.com.soltator.ezturnscast.utils;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

class WindowMoveCompletion implements DatabaseReference.CompletionListener {
    final WindowMoveListener listener;

    WindowMoveCompletion(WindowMoveListener listener) {
        this.listener = listener;
    }

    @Override
    public void onComplete(DatabaseError error, DatabaseReference reference) {
        if (listener.callback != null)
            listener.callback.call(error == null);
    }
}
