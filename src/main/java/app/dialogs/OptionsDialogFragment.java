/*
 * Builds a configurable Material alert dialog with a title, a message, up to three buttons, a
 * plain item list, a single-choice list or an editable text field, and returns the user's choice
 * as a Fragment Result Bundle under a request key. Callers use Builder or newInstance, which store
 * every option in the arguments and keep the host activity for show(). onCreateDialog reads the
 * arguments back and adds only the parts that are set, treating null strings and -1 resource ids
 * as absent. Every result Bundle carries "result_code" and the caller's otherData, plus either the
 * selected index or the edited text.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import ar.com.soltator.ezturnscast.R;
import ar.com.soltator.ezturnscast.utils.AppUtils;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.jetbrains.annotations.NotNull;

import java.io.Serializable;

public class OptionsDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    public static String titleKey = "title_key";
    public static String messageKey = "message_key";
    public static String okButtonKey = "ok_button_key";
    public static String cancelButtonKey = "cancel_button_key";
    public static String neutralButtonKey = "neutral_button_key";
    public static String itemsKey = "items_array_key";
    public static String singleChoiceItemsKey = "single_choice_items_array_key";
    public static String selectedItemKey = "selected_item_key";
    public static String editableKey = "editable_key";
    public static String otherDataKey = "other_data_key";
    /**
     * Set only through newInstance and used only by show(). An instance recreated by the system
     * goes through the no-argument constructor, so there it stays null.
     */
    private AppCompatActivity hostActivity;
    /**
     * Replaced in onCreateDialog by the value stored in the arguments under the literal key
     * "confirmation_dialog_request_key".
     */
    private String requestKey ="confirmation_dialog_request_key";
    /**
     * -1 means nothing is selected. It is set from the arguments, from saved state, and from taps
     * in the single-choice list.
     */
    private int selectedItem = -1;
    /**
     * Non-null only in the editable variant; onClick uses that to decide whether the positive
     * button reports text or a selection.
     */
    private EditText editText;
    private Serializable otherData;

    /**
     * A tap on a plain list item reports RESULT_OK with the tapped index at once; AlertDialog
     * closes itself after a tap on a plain item.
     */
    private void onItemSelected(DialogInterface dialog, int which) {
        sendSelectedItem(Activity.RESULT_OK, which);
    }

    /**
     * Only creates the fragment and does not show it; the caller must call show() on the returned
     * instance. The int parameters are array resource ids or an index, with -1 meaning none.
     */
    public static OptionsDialogFragment newInstance(AppCompatActivity activity,
                                                    String title,
                                                    String message,
                                                    String positiveButtonText,
                                                    String negativeButtonText,
                                                    String neutralButtonText,
                                                    int itemsArrayResource,
                                                    int singleChoiceItems,
                                                    int selectedItem,
                                                    String editableText,
                                                    String requestKey,
                                                    Serializable otherData) {

        Bundle args = new Bundle();
        args.putSerializable(otherDataKey, otherData);
        args.putString(titleKey, title);
        args.putCharSequence(messageKey, message);
        args.putString(okButtonKey, positiveButtonText);
        args.putString(OptionsDialogFragment.cancelButtonKey, negativeButtonText);
        args.putString(OptionsDialogFragment.neutralButtonKey, neutralButtonText);
        // Stored under the same literal key that onCreateDialog reads the request key from.
        args.putString("confirmation_dialog_request_key", requestKey);
        args.putInt(itemsKey, itemsArrayResource);
        args.putInt(singleChoiceItemsKey, singleChoiceItems);
        args.putString(editableKey, editableText);
        args.putInt(selectedItemKey, selectedItem);
        OptionsDialogFragment dialog = new OptionsDialogFragment();
        dialog.setHostActivity(activity);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Every option starts unset, with strings null and the three ints -1, so build() with no
     * setters gives a dialog with none of the optional parts. The int overloads of the text
     * setters take string resource ids and resolve them at once through the activity.
     */
    public static class Builder {
        private final AppCompatActivity activity;
        private String title;
        private String message;
        private String positiveText;
        private String negativeText;
        private String neutralText;
        private int items;
        private int singleChoiceItems;
        private int selectedItem;
        private String editableText;
        private Serializable otherData;
        private String requestKey = "confirmation_dialog_request_key";

        public Builder(AppCompatActivity activity) {
            this.activity = activity;
            title = null;
            message = null;
            positiveText = null;
            negativeText = null;
            neutralText = null;
            selectedItem = -1;
            items = -1;
            singleChoiceItems = -1;
            editableText = null;
            otherData = null;
        }

        public OptionsDialogFragment build() {
            return newInstance(activity, title, message, positiveText, negativeText, neutralText, items, singleChoiceItems, selectedItem, editableText, requestKey, otherData);
        }

        public Builder setEditableText(String editableText) {
            this.editableText = editableText;
            return this;
        }

        public Builder setSelectedItem(int selectedItem) {
            this.selectedItem = selectedItem;
            return this;
        }

        public Builder setMessage(int message) {
            this.message = this.activity.getString(message);
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return  this;
        }

        public Builder setNegativeButton(int negativeText) {
            this.negativeText = this.activity.getString(negativeText);
            return this;
        }

        public Builder setNeutralTextRes(int neutralText) {
            this.neutralText = this.activity.getString(neutralText);
            return this;
        }

        public Builder setOtherData(Serializable otherData) {
            this.otherData = otherData;
            return this;
        }

        public Builder setPositiveButton(int positiveText) {
            this.positiveText = this.activity.getString(positiveText);
            return this;
        }

        /**
         * The listener registered on the parent FragmentManager must use this same key to receive
         * the result.
         */
        public Builder setRequestKey(String requestKey) {
            this.requestKey = requestKey;
            return this;
        }

        /**
         * Takes an array resource id. The list keeps the tap in selectedItem until a button is
         * pressed, unlike setItems, which reports a tap at once.
         */
        public Builder setSingleChoiceItems(int singleChoiceItems) {
            this.singleChoiceItems = singleChoiceItems;
            return this;
        }

        public Builder setItems(int items) {
            this.items = items;
            return this;
        }

        public Builder setTitle(int title) {
            this.title = this.activity.getString(title);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return  this;
        }
    }

    private void setHostActivity(AppCompatActivity activity) {
        this.hostActivity = activity;
    }

    /**
     * Sends the current selectedItem, so a single-choice pick made before pressing a button
     * travels with the result; the value is -1 if nothing was picked.
     */
    public void sendResult(int which) {
        Bundle result = new Bundle();
        result.putInt("result_code", which);
        result.putInt(selectedItemKey, selectedItem);
        result.putSerializable(OptionsDialogFragment.otherDataKey, otherData);
        // The parent FragmentManager keeps only the latest result for each key until a listener
        // for that key is started.
        getParentFragmentManager().setFragmentResult(requestKey, result);
    }

    /**
     * Takes the index explicitly instead of reading the field, for plain list taps that never
     * touch selectedItem.
     */
    public void sendSelectedItem(int which, int index) {
        Bundle result = new Bundle();
        result.putInt("result_code", which);
        result.putInt(selectedItemKey, index);
        result.putSerializable(OptionsDialogFragment.otherDataKey, otherData);
        getParentFragmentManager().setFragmentResult(requestKey, result);
    }

    /**
     * Holds the text under editableKey and has no selectedItemKey entry.
     */
    public void sendEditedText(int which, String text) {
        Bundle result = new Bundle();
        result.putInt("result_code", which);
        result.putString(editableKey, text);
        result.putSerializable(OptionsDialogFragment.otherDataKey, otherData);
        getParentFragmentManager().setFragmentResult(requestKey, result);
    }

    /**
     * Positive sends RESULT_OK (-1), while negative and neutral send their AlertDialog constants,
     * -2 and -3, as result_code, so listeners must compare against those values.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        String editedText = null;
        // The text can be empty only when the dialog started with empty text, since the watcher
        // disables the button only after the text changes.
        if (editText != null) {
            editedText = editText.getText().toString();
        }
        switch (which) {
            case AlertDialog.BUTTON_POSITIVE:
                if (editedText != null) {
                    sendEditedText(Activity.RESULT_OK, editedText);
                } else {
                    sendResult(Activity.RESULT_OK);
                }
                break;
            case AlertDialog.BUTTON_NEGATIVE:
                sendResult(AlertDialog.BUTTON_NEGATIVE);
                break;
            case AlertDialog.BUTTON_NEUTRAL:
                sendResult(AlertDialog.BUTTON_NEUTRAL);
        }
    }

    @NonNull
    @NotNull
    @Override
    public Dialog onCreateDialog(@Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
        Bundle arguments = getArguments();
        String title = null;
        CharSequence message = null;
        String okButtonText = null;
        String cancelButtonText = null;
        String neutralButtonText = null;
        int itemsArrayResource = -1;
        int singleChoiceItems = -1;
        String editableText = null;

        if (arguments != null) {
            message = arguments.getCharSequence(messageKey);
            title = arguments.getString(titleKey);
            okButtonText = arguments.getString(okButtonKey);
            cancelButtonText = arguments.getString(cancelButtonKey);
            neutralButtonText = arguments.getString(neutralButtonKey);
            itemsArrayResource = arguments.getInt(itemsKey, -1);
            singleChoiceItems = arguments.getInt(singleChoiceItemsKey, -1);
            selectedItem = arguments.getInt(selectedItemKey, -1);
            editableText = arguments.getString(editableKey, null);
            otherData = arguments.getSerializable(otherDataKey);
            requestKey = arguments.getString("confirmation_dialog_request_key", "confirmation_dialog_request_key");
        }
        // A selection restored from saved state takes precedence over the initial argument
        if (savedInstanceState != null) {
            // For example, an argument of 1 and a saved value of 3 give 3, while a saved -1 keeps
            // 1.
            selectedItem = savedInstanceState.getInt(OptionsDialogFragment.selectedItemKey, -1) == -1 ? selectedItem : savedInstanceState.getInt(OptionsDialogFragment.selectedItemKey);
        }
        // Only supplied parts are added, so a null title or label leaves that part out of the
        // dialog.
        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        if (okButtonText != null) {
            builder.setPositiveButton(okButtonText, this);
        }
        if (cancelButtonText != null) {
            builder.setNegativeButton(cancelButtonText, this);
        }
        if (neutralButtonText != null) {
            builder.setNeutralButton(neutralButtonText, this);
        }
        if (itemsArrayResource != -1) {
            // AlertDialog shows the message in place of a list, so a plain or single-choice list
            // only appears when no message was given.
            builder.setItems(itemsArrayResource, this::onItemSelected);
        }
        if (singleChoiceItems != -1) {
            // Taps only update selectedItem; nothing is reported until a button calls sendResult
            // with the stored index.
            builder.setSingleChoiceItems(singleChoiceItems, selectedItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    selectedItem = which;
                }
            });
        }


        AlertDialog dialogRef;
        if (editableText != null) {
            // The edit_text_dialog layout must contain an EditText with the id et.
            View view = LayoutInflater.from(requireActivity()).inflate(R.layout.edit_text_dialog, null);
            builder.setView(view);
            editText = view.findViewById(R.id.et);
            editText.setText(editableText);
            AppUtils.focusEditText(requireActivity(), editText);
            // The dialog is created before the watcher so the watcher can reach it. setText ran
            // earlier, so the initial text does not trigger the watcher.
            dialogRef = builder.create();
            // The positive button is only enabled while the text is not empty
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // getButton returns null until the dialog is shown; this relies on text
                    // changes coming only from the user, after the dialog is shown.
                    dialogRef.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!TextUtils.isEmpty(s));
                }
            });
        } else {
            dialogRef = builder.create();
        }

        return dialogRef;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onSaveInstanceState(@NonNull @NotNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the selection keeps the single-choice pick across recreation; onCreateDialog
        // reads it back.
        outState.putInt(OptionsDialogFragment.selectedItemKey, selectedItem);
    }

    /**
     * Depends on hostActivity from newInstance. It uses the same tag string as
     * ConfirmDialogFragment's show methods.
     */
    public void show() {
        FragmentTransaction ft = hostActivity.getSupportFragmentManager().beginTransaction();
        ft.add(this, "ConfirmDialogFragment");
        ft.commitAllowingStateLoss();
    }

}
