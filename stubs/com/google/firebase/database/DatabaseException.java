// Stand-in for Firebase Realtime Database's DatabaseException, thrown by the in-process database
// for values it cannot convert.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
