package app.activities;

import android.content.Intent;

/**
 * An activity that takes results from the dialogs it hosts. A dialog casts its host to this type
 * and reports through sendResult; the host handles the answer in onDialogResult.
 */
public interface ResultActivity {

    /**
     * Handles the answer of the dialog identified by id.
     */
    void onDialogResult(int id, int result, Intent data);

    /**
     * Hands a dialog's answer to onDialogResult. data may be null.
     */
    default void sendResult(int id, int result, Intent data) {
        onDialogResult(id, result, data);
    }
}
