/*
 * Moves a window's data from windows/fromKey to windows/toKey. It reads the current value, and if
 * that is a map, one updateChildren call deletes the old key and writes the map under the new one,
 * so both paths change together. WindowMoveCompletion reports the result. A cancelled read or a
 * value that is not a map reports false.
 */
package ar.com.soltator.ezturnscast.utils;

import app.printing.Callback;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

class WindowMoveListener implements ValueEventListener {
    final String fromKey;
    final String toKey;
    final DatabaseReference databaseRef;
    final Callback callback;

    WindowMoveListener(UserDataStore store, String fromKey, String toKey,
                                DatabaseReference databaseRef, Callback callback) {
        this.fromKey = fromKey;
        this.toKey = toKey;
        this.databaseRef = databaseRef;
        this.callback = callback;
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        if (callback != null)
            callback.call(false);
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        Object obj = dataSnapshot.getValue();
        // A missing node or a bare value such as a number fails this instanceof check, so only
        // map-shaped windows are moved and the rest report false.
        if (obj instanceof Map) {
            Map prev = (Map)obj;
            if (prev != null) {
                // Move the window data from one key to the other in a single update
                Map updates = new HashMap();
                updates.put("windows/" + fromKey, null);
                updates.put("windows/" + toKey, prev);

                databaseRef.updateChildren(updates,
                        new WindowMoveCompletion(this));
            } else if (callback != null)
                callback.call(false);
        } else if (callback != null)
            callback.call(false);
    }
}
