// Stand-in for FirebaseUI Auth's IdpResponse: the result the stand-in sign-in screen
// (EmailSignInActivity) puts in its result Intent.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {

    private static final String EXTRA_PROVIDER = "com.firebase.ui.auth.extra_idp_provider";
    private static final String EXTRA_EMAIL = "com.firebase.ui.auth.extra_idp_email";
    private static final String EXTRA_ERROR_CODE = "com.firebase.ui.auth.extra_idp_error_code";
    private static final String EXTRA_ERROR_MESSAGE = "com.firebase.ui.auth.extra_idp_error_message";

    private final String providerType;
    private final String email;
    private final FirebaseUiException error;

    IdpResponse(String providerType, String email, FirebaseUiException error) {
        this.providerType = providerType;
        this.email = email;
        this.error = error;
    }

    /**
     * Null when the screen was left without a result, as after the back button.
     */
    public static IdpResponse fromIntent(Intent data) {
        if (data == null || !(data.hasExtra(EXTRA_PROVIDER) || data.hasExtra(EXTRA_ERROR_CODE))) {
            return null;
        }
        FirebaseUiException error = data.hasExtra(EXTRA_ERROR_CODE)
                ? new FirebaseUiException(data.getIntExtra(EXTRA_ERROR_CODE, FirebaseUiException.UNKNOWN_ERROR),
                data.getStringExtra(EXTRA_ERROR_MESSAGE))
                : null;
        return new IdpResponse(data.getStringExtra(EXTRA_PROVIDER), data.getStringExtra(EXTRA_EMAIL), error);
    }

    /**
     * Stores the fields as separate extras, with the error code and message taking the place of
     * provider and email; FirebaseUI instead puts the whole response in one Parcelable extra.
     */
    Intent toIntent() {
        Intent data = new Intent();
        if (error != null) {
            data.putExtra(EXTRA_ERROR_CODE, error.getErrorCode());
            data.putExtra(EXTRA_ERROR_MESSAGE, error.getMessage());
        } else {
            data.putExtra(EXTRA_PROVIDER, providerType);
            data.putExtra(EXTRA_EMAIL, email);
        }
        return data;
    }

    public FirebaseUiException getError() {
        return error;
    }
}
