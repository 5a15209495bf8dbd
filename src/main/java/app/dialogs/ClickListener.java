/*
 * Validates the window name typed in RenameWindowDialog when its positive button is pressed, then
 * reports an error, closes the dialog, or creates or renames the window through MainActivity. It
 * reads the fragment, renaming flag, original name and used names from the ShowListener that
 * created it.
 */
package app.dialogs;

import android.app.Dialog;
import android.view.View;

import ar.com.soltator.ezturnscast.R;
import ar.com.soltator.ezturnscast.utils.AppUtils;

class ClickListener implements View.OnClickListener {
    final ShowListener showListener;
    ClickListener(ShowListener showListener) {
        this.showListener = showListener;
    }
    @Override
    public void onClick(View view) {
        // Checks run in order: empty, invalid per AppUtils.isValidName, unchanged while renaming,
        // then already used. Each error opens a message dialog and leaves this dialog open.
        // Because the unchanged case is tested before the used-names check, keeping the same name
        // just cancels, even if usedNames contains it.
        String name = showListener.fragment.nameInput.getText().toString().trim();
        Dialog d = showListener.fragment.getDialog();
        if(name.isEmpty()) {
            AppUtils.showMessageDialog(showListener.fragment.getContext(),
                    showListener.fragment.getString(R.string.error),
                    showListener.fragment.getString(R.string.window_name_empty), null);
        } else if(!AppUtils.isValidName(name)) {
            AppUtils.showMessageDialog(showListener.fragment.getContext(),
                    showListener.fragment.getString(R.string.error),
                    showListener.fragment.getString(R.string.window_name_invalid), null);
        } else if(showListener.isRenaming && name.equals(showListener.originalName)) {
            if(d != null) {
                d.cancel();
            }
        } else if((showListener.usedNames != null && showListener.usedNames.contains(name))) {
            AppUtils.showMessageDialog(showListener.fragment.getContext(),
                    showListener.fragment.getString(R.string.error),
                    showListener.fragment.getString(R.string.window_name_already_exists), null);
        } else {
            // Only a name that passed every check reaches the activity, and the dialog closes
            // after that call.
            if (showListener.isRenaming) {
                showListener.activity.renameWindow(showListener.originalName, name, null);
            } else {
                showListener.activity.createWindow(name);
            }
            // Dismiss once everything is OK.
            if (d != null) {
                d.dismiss();
            }
        }
    }
}
