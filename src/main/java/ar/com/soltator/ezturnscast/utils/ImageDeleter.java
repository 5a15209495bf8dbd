/*
 * Runs when a database write completes and, if it succeeded, deletes the matching image from
 * Firebase Storage at img/<current user's uid>/<name>, with name read from the values map. The
 * callback receives the values map only when that storage delete succeeds. A database error, a
 * missing name or a failed delete each pass null.
 */
package ar.com.soltator.ezturnscast.utils;

import app.printing.Callback;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.storage.FirebaseStorage;

import java.util.Map;

class ImageDeleter implements DatabaseReference.CompletionListener {

    final UserDataStore store;
    final Map values;
    final Callback callback;

    ImageDeleter(UserDataStore store, Map values, Callback callback) {
        this.store = store;
        this.values = values;
        this.callback = callback;
    }

    @Override
    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
        if (databaseError == null) {
            String name = (String)values.get("name");
            // With no name there is no file to remove, so the callback gets null, as on failure.
            if (name != null) {
                FirebaseStorage.getInstance()
                        .getReference()
                        .child("img/" + store.currentUser.getUid() + "/" + name)
                        .delete()
                        .addOnSuccessListener(new ImageDeleteSuccess(this))
                        .addOnFailureListener(new ImageDeleteFailure(this));
            } else if (callback != null)
                callback.call(null);
        } else if (callback != null)
            callback.call(null);
    }
}
