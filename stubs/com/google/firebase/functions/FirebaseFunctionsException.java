// Stand-in for Cloud Functions for Firebase's FirebaseFunctionsException: how a function run by
// the in-process stand-in fails.
package com.google.firebase.functions;

import com.google.firebase.FirebaseException;

public class FirebaseFunctionsException extends FirebaseException {

    public enum Code {
        INVALID_ARGUMENT,
        NOT_FOUND,
        ABORTED,
        INTERNAL,
        UNAUTHENTICATED
    }

    private final Code code;

    FirebaseFunctionsException(String message, Code code) {
        super(message);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
