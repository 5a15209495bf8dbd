// Stand-in for Firebase Realtime Database's FirebaseDatabase: the entry point to the one
// in-memory tree of this process (see Repo). Going offline and online only changes what
// .info/connected reports.
package com.google.firebase.database;

import java.util.ArrayList;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private final Repo repo = new Repo();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /**
     * Test hook of this stand-in only: empties the tree and drops every listener, so each test
     * starts from an empty database.
     */
    public static synchronized void resetForTesting() {
        if (instance != null) {
            instance.repo.clear();
            instance.repo.setConnected(true);
        }
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(repo, new ArrayList<>());
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(repo, Repo.split(path));
    }

    public void goOffline() {
        repo.setConnected(false);
    }

    public void goOnline() {
        repo.setConnected(true);
    }
}
