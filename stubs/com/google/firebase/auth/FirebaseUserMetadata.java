// Stand-in for Firebase Auth's FirebaseUserMetadata: when a local user of the in-process auth
// stand-in was first signed in.
package com.google.firebase.auth;

public interface FirebaseUserMetadata {

    long getCreationTimestamp();
}
