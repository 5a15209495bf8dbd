/*
 * Sets a window to -1 and then restores its previous value. It reads windows/accountId/windowId,
 * writes -1, and hands the old value to WindowResetCompletion for the second write. When both
 * writes succeed, WindowUpdateCompletion passes number to the callback.
 */
package ar.com.soltator.ezturnscast.utils;

import app.printing.Callback;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

class WindowResetListener implements ValueEventListener {
    final String accountId;
    final String windowId;
    final DatabaseReference databaseRef;
    final Callback callback;
    /**
     * Only handed back to the callback at the end; neither write uses it.
     */
    final Long number;

    WindowResetListener(UserDataStore store, String accountId, String windowId,
                        DatabaseReference databaseRef, Callback callback, Long number) {
        this.accountId = accountId;
        this.windowId = windowId;
        this.databaseRef = databaseRef;
        this.callback = callback;

        this.number = number;
    }
    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        Object previousValue = dataSnapshot.getValue();
        // An empty window is left alone and the callback is never called.
        if (previousValue != null) {
            // Write -1 to the window first, then put the previous value back
            Map updates = new HashMap();
            updates.put("windows/" + accountId + "/" + windowId, -1);
            databaseRef.updateChildren(updates,
                    new WindowResetCompletion(this, previousValue));
        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {

    }
}
