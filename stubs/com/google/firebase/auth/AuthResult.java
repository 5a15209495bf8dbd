// Stand-in for Firebase Auth's AuthResult: the user a sign-in of the in-process auth stand-in
// gave.
package com.google.firebase.auth;

public interface AuthResult {

    FirebaseUser getUser();
}
