/*
 * Shows an OK/Cancel dialog where the user edits the text on a service button, with a live preview
 * button tinted in the service colour. Service properties come from UserDataStore under the
 * "prefix_key" argument, or from a serializable "service_properties" map when that key is absent.
 * In the store case, colorCallback is registered to retint the preview on updates, and onDismiss
 * removes it again. In the arguments case, the colour is applied once. On OK the checkbox state,
 * title and caption go to the target fragment through onActivityResult, and field values survive
 * recreation through onSaveInstanceState and the restore branch of onCreateDialog.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ar.com.soltator.ezturnscast.R;
import ar.com.soltator.ezturnscast.utils.UserDataStore;

import app.printing.Callback;

import java.util.Map;

public class ButtonTextDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Bound in onCreateDialog; colorCallback skips its update while this is still null.
     */
    private AppCompatButton previewButton;
    private CheckBox sameAsNameCheck;
    private EditText titleEdit;
    private EditText captionEdit;
    /**
     * True when the properties came from the arguments rather than the store; onDismiss reads it
     * to decide whether colorCallback has to be unregistered.
     */
    private boolean noPrefixKey;

    // Callback to receive updates to service data
    private Callback<Map<String,Object>> colorCallback = new Callback<Map<String,Object>>() {
        @Override
        public void call(Map<String, Object> data) {
            if (previewButton != null) {
                // Expects the map's "color" entry to be a string Color.parseColor accepts, such as
                // "#RRGGBB" or "#AARRGGBB"; any other string makes it throw
                // IllegalArgumentException.
                int color = Color.parseColor((String) data.get("color"));
                applyButtonColor(color);
            }
        }
    };

    /**
     * Loads bg_kiosk_button and tints it by multiplying each pixel with the colour, so white areas
     * take the colour exactly and darker areas stay darker, then sets it as the preview
     * background. Requires the fragment to be attached, since it uses getContext().
     */
    private void applyButtonColor(int color) {
        // Set drawable color into button background
        Drawable background = ContextCompat.getDrawable(getContext(), R.drawable.bg_kiosk_button);
        if (background != null) {
            background.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
            // setBackground is only available from API 16
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                previewButton.setBackground(background);
            }
            else {
                previewButton.setBackgroundDrawable(background);
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // The result goes only to the target fragment set by the caller; with no target,
                // OK just closes the dialog.
                final Fragment targetFragment = getTargetFragment();
                if (targetFragment != null) {
                    Intent result = new Intent();
                    result.putExtra("useNameInButton", sameAsNameCheck.isChecked());
                    result.putExtra("buttonTitle", titleEdit.getText().toString());
                    result.putExtra("buttonCaption", captionEdit.getText().toString());
                    // The result code passed is BUTTON_POSITIVE, whose value -1 equals
                    // Activity.RESULT_OK, and the request code is the one the caller gave to
                    // setTargetFragment.
                    targetFragment.onActivityResult(getTargetRequestCode(), DialogInterface.BUTTON_POSITIVE, result);
                }
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                dismiss();
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        final FragmentActivity activity = getActivity();
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Read the service properties either from the data store or from the arguments.
        final Bundle args = getArguments();
        // getArguments() must be non-null here; a non-null "prefix_key" selects the store path,
        // and its absence selects the "service_properties" path.
        final String prefixKey = args.getString("prefix_key");
        final Map<String, Object> properties;
        if (prefixKey != null) {
            // Find service information in the user data store
            final UserDataStore dataStore = UserDataStore.instance;
            // The map read here must hold "name", "buttonTitle", "buttonCaption" and
            // "useNameInButton", which the code below reads.
            properties = (Map<String, Object>) dataStore.getServicesData().get(prefixKey);
            noPrefixKey = false;
        }
        else {
            properties = (Map<String, Object>) args.getSerializable("service_properties");
            noPrefixKey = true;
        }

        // Populate button text builder dialog with appropriate strings and view components we need to
        // interact with
        builder.setTitle(R.string.button_text)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, this);


        final View dialogContent = activity.getLayoutInflater().inflate(R.layout.dialog_button_text, null);
        previewButton = dialogContent.findViewById(R.id.btn_sample_button);
        sameAsNameCheck = dialogContent.findViewById(R.id.chk_same_as_name);
        titleEdit = dialogContent.findViewById(R.id.edt_button_title);
        captionEdit = dialogContent.findViewById(R.id.edt_button_caption);
        if(!noPrefixKey) {
            // In the store path the preview is coloured only when the store invokes colorCallback;
            // in the arguments path the colour is applied once, right away.
            UserDataStore.instance.addServiceCallback(prefixKey, colorCallback);
        }else{
            applyButtonColor(Color.parseColor((String) properties.get("color")));
        }



        // Disable button title EditText if "Same as station's name" is checked.
        sameAsNameCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked means the title mirrors the service name and cannot be edited;
                // unchecking restores the stored "buttonTitle", not whatever was typed before.
                titleEdit.setEnabled(!isChecked);
                if (isChecked) {
                    titleEdit.setText((String) properties.get("name"));
                }
                else {
                    titleEdit.setText((String) properties.get("buttonTitle"));
                }
            }
        });

        // Auto-size the preview button's text
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(previewButton, 1, 64, 1, TypedValue.COMPLEX_UNIT_SP);

        // Watch for text changes in title and name button caption
        TextWatcher buttonTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both fields are reread on every change, so this one watcher serves title and
                // caption alike.
                final String buttonTitle = titleEdit.getText().toString();
                final String buttonCaption = captionEdit.getText().toString();
                final int titleLen = buttonTitle.length();
                final int captionLen = buttonCaption.length();
                if (buttonCaption.isEmpty()) {
                    previewButton.setText(buttonTitle);
                }
                else {
                    final String composite = buttonTitle + "\n" + buttonCaption;
                    final Spannable coloredText = new SpannableString(composite);
                    // The span runs from the newline to the end, shrinking only the caption line.
                    // Example: title "Pay" and caption "Desk 2" give "Pay\nDesk 2" of length 10,
                    // and the span covers indices 3 to 10.
                    coloredText.setSpan(new RelativeSizeSpan(0.65f),  // 65% of normal font size
                            titleLen, titleLen + 1 + captionLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    previewButton.setText(coloredText);
                }
            }
        };
        // The watchers are attached before the fields are filled below, so the initial setText
        // calls already render the preview.
        titleEdit.addTextChangedListener(buttonTextWatcher);
        captionEdit.addTextChangedListener(buttonTextWatcher);

        // Restore settings if we're being supplied a saved instance state from a rotation or app
        // state change
        if (savedInstanceState != null) {
            // The checkbox listener is already registered, so a change of checked state here also
            // rewrites the title; the next line then puts the saved title back. setChecked calls
            // the listener only when the state actually changes.
            sameAsNameCheck.setChecked(savedInstanceState.getBoolean("same_as_key", true));
            titleEdit.setText(savedInstanceState.getString("custom_title_key"));
            captionEdit.setText(savedInstanceState.getString("caption_key"));
        }
        // Initial setup
        else {
            // A first showing requires a non-null Boolean "useNameInButton"; the title is then
            // taken from "name" or "buttonTitle" to match it.
            final boolean chkSameAsName = (Boolean) properties.get("useNameInButton");
            sameAsNameCheck.setChecked(chkSameAsName);
            titleEdit.setText((String) properties.get(chkSameAsName ? "name" : "buttonTitle"));
            captionEdit.setText((String) properties.get("buttonCaption"));
        }

        builder.setView(dialogContent);

        // Create the dialog with a rounded background.
        final Dialog dialog = builder.create();
        final Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setBackgroundDrawableResource(R.drawable.bg_dialog_rounded);
        }
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // If we added the service callback in onCreateDialog() remove it here when the dialog is
        // dismissed.
      if(!noPrefixKey) {
          UserDataStore.instance.removeServiceCallback(colorCallback);
      }
        // Tell Android we're dismissed.
        super.onDismiss(dialog);
    }

    // Save button state information in rotations and state changes.
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // These keys must match the ones read in the restore branch of onCreateDialog.
        savedInstanceState.putBoolean("same_as_key", sameAsNameCheck.isChecked());
        savedInstanceState.putString("custom_title_key", titleEdit.getText().toString());
        savedInstanceState.putString("caption_key", captionEdit.getText().toString());
        super.onSaveInstanceState(savedInstanceState);
    }
}
