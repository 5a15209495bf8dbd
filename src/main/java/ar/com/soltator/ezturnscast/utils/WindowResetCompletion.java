/*
 * Second step of a window reset: once -1 has been written to the window, it writes the saved
 * previous value back to the same path and lets WindowUpdateCompletion report it. If writing -1
 * failed, nothing further happens and the callback is never called.
 */
package ar.com.soltator.ezturnscast.utils;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import java.util.HashMap;
import java.util.Map;

class WindowResetCompletion implements DatabaseReference.CompletionListener {
    final WindowResetListener listener;
    final Object previousValue;

    WindowResetCompletion(WindowResetListener listener, Object previousValue) {
        this.listener = listener;
        this.previousValue = previousValue;
    }

    @Override
    public void onComplete(DatabaseError error, DatabaseReference reference) {
        if (error == null) {
            Map updates = new HashMap();
            updates.put("windows/" + listener.accountId + "/" + listener.windowId,
                    previousValue);
            listener.databaseRef.updateChildren(updates,
                    new WindowUpdateCompletion(this));
        }
    }
}
