// Stand-in for Firebase Storage's FirebaseStorage: the bucket is a folder in this app's files
// dir (files/firebase-storage), and an object's storage path is its path under that folder.
package com.google.firebase.storage;

import android.content.Context;

import java.io.File;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    private FirebaseStorage() {
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    /**
     * The running application, as the real SDK takes it from FirebaseApp. It is looked up at
     * each use, since a test host may replace the application between runs.
     */
    Context getContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No running application", e);
        }
    }

    File getBucketDir() {
        return new File(getContext().getFilesDir(), "firebase-storage");
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    public StorageReference getReference(String location) {
        return getReference().child(location);
    }
}
