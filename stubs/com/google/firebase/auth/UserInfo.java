// Stand-in for Firebase Auth's UserInfo: one sign-in provider linked to a local user of the
// in-process auth stand-in (see FirebaseAuth).
package com.google.firebase.auth;

public interface UserInfo {

    String getProviderId();
}
