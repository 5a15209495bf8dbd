package listeners;

import android.content.DialogInterface;

/**
 * Implemented by a target fragment or host activity that wants to know when a dialog it opened
 * has been dismissed.
 */
public interface DialogDismissListener {

    /**
     * dialog may be null when the dialog fragment has no dialog.
     */
    void onDialogDismissed(DialogInterface dialog);
}
