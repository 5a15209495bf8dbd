// Stand-in for Firebase Realtime Database's DatabaseError. The in-process database has no rules
// and no network, so it only reports errors thrown by a transaction handler.
package com.google.firebase.database;

public class DatabaseError {

    public static final int USER_CODE_EXCEPTION = -11;

    private final int code;
    private final String message;
    private final String details;

    private DatabaseError(int code, String message, String details) {
        this.code = code;
        this.message = message;
        this.details = details;
    }

    public static DatabaseError fromException(Throwable e) {
        return new DatabaseError(USER_CODE_EXCEPTION,
                "User code called from the Firebase Database runloop threw an exception:\n"
                        + e.getMessage(), String.valueOf(e));
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
