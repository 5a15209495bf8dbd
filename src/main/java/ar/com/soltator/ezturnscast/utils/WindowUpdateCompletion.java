/*
 * Final step of a window reset: after the previous value is restored, hands the listener's number
 * to its callback. A failed restore or a null callback leaves it uncalled.
 */
package ar.com.soltator.ezturnscast.utils;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

class WindowUpdateCompletion implements DatabaseReference.CompletionListener {
    final WindowResetCompletion completion;

    WindowUpdateCompletion(WindowResetCompletion completion) {
        this.completion = completion;
    }

    @Override
    public void onComplete(DatabaseError error, DatabaseReference reference) {
        if (error == null && completion.listener.callback != null)
            completion.listener.callback.call(completion.listener.number);
    }
}
