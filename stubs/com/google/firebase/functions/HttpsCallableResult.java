// Stand-in for Cloud Functions for Firebase's HttpsCallableResult: what a function run by the
// in-process stand-in returned, as the client decodes it from JSON.
package com.google.firebase.functions;

public class HttpsCallableResult {

    private final Object data;

    HttpsCallableResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
