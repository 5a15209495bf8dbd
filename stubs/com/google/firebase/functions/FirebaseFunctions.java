// Stand-in for Cloud Functions for Firebase's FirebaseFunctions: callables run in this process
// (see LocalFunctions) on the in-process database, with no server.
package com.google.firebase.functions;

public class FirebaseFunctions {

    private static FirebaseFunctions instance;

    private FirebaseFunctions() {
    }

    public static synchronized FirebaseFunctions getInstance() {
        if (instance == null) {
            instance = new FirebaseFunctions();
        }
        return instance;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
