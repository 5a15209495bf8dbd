// Stand-in for FirebaseUI Auth's FirebaseUiException: why the stand-in sign-in screen could not
// sign a user in. Codes follow FirebaseUI's ErrorCodes (0 unknown error, 1 no network).
package com.firebase.ui.auth;

public class FirebaseUiException extends Exception {

    public static final int UNKNOWN_ERROR = 0;

    private final int errorCode;

    FirebaseUiException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
