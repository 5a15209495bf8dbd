// Stand-in for Firebase Realtime Database's ValueEventListener: called on the main looper by the
// in-process database with the whole value of a location or query.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
