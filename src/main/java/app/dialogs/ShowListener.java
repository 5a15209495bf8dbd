/*
 * Holds the state of one add-or-rename window dialog. When the dialog is shown, it replaces the
 * positive button's click handling with a ClickListener that reads these fields.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import ar.com.soltator.ezturnscast.MainActivity;

import java.util.Set;

class ShowListener implements DialogInterface.OnShowListener {
    final RenameWindowDialog fragment;
    final AlertDialog alertDialog;
    final boolean isRenaming;
    final String originalName;
    final Set usedNames;
    final MainActivity activity;
    ShowListener(RenameWindowDialog fragment, AlertDialog alertDialog, boolean isRenaming, String originalName, Set usedNames, MainActivity activity) {
        this.fragment = fragment;
        this.alertDialog = alertDialog;
        this.isRenaming = isRenaming;
        this.originalName = originalName;
        this.usedNames = usedNames;
        this.activity = activity;
    }
    @Override
    public void onShow(DialogInterface dialog) {
        // The button only exists once the dialog is shown, so the handler is set here. Setting it
        // replaces the default close-on-click behaviour.
        Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new ClickListener(this));
    }
}
