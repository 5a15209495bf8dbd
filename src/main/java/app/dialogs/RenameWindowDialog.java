/*
 * Builds the alert dialog used both to add a window and to rename one; the mode depends on whether
 * the arguments carry an original name. The positive button gets no handler here. A ShowListener
 * attaches a ClickListener once the dialog is shown, so a rejected name keeps the dialog open.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ar.com.soltator.ezturnscast.MainActivity;
import ar.com.soltator.ezturnscast.R;

import java.util.Set;

public class RenameWindowDialog extends DialogFragment {


    /**
     * Package-visible so ClickListener can read the typed name.
     */
    EditText nameInput;

    public RenameWindowDialog() {
        // Empty;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // Arguments must be set before the dialog is created. A null original name means a new
        // window is being added.
        String originalWindowName = arguments.getString(ORIGINAL_NAME_KEY);
        Set<String> usedWindowNames = (Set<String>)arguments.getSerializable(USED_NAMES_KEY);

        final MainActivity activity = (MainActivity)getActivity();
        final boolean isRenaming = originalWindowName != null;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(isRenaming? R.string.rename_window : R.string.add_window);
        // With a null listener the button would just close the dialog. The handler installed in
        // onShow replaces that, so validation can run first.
        alertDialogBuilder.setPositiveButton(isRenaming? R.string.rename : R.string.add, null);
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // The main layout serves only as the parent for layout parameters; the view is not
        // attached to it.
        ViewGroup windowsLayout = activity.findViewById(R.id.main_layout);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View viewAddUpdate = inflater.inflate(R.layout.dialog_add_window, windowsLayout, false);

        nameInput = viewAddUpdate.findViewById(R.id.new_window_name);
        if(isRenaming) {
            // When renaming, the field starts with the current name.
            nameInput.setText(originalWindowName);
        }
        alertDialogBuilder.setView(viewAddUpdate);
        AlertDialog alertDialog = alertDialogBuilder.create();
        Window w = alertDialog.getWindow();
        if(w != null) {
            w.setBackgroundDrawableResource(R.drawable.bg_dialog_rounded);
        }
        alertDialog.setOnShowListener(new ShowListener(this, alertDialog, isRenaming, originalWindowName, usedWindowNames, activity));
        return alertDialog;
    }

    private static final String ORIGINAL_NAME_KEY = "original_name_key";
    private static final String USED_NAMES_KEY = "used_names_key";
}
