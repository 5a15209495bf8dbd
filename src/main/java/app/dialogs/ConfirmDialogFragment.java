/*
 * Shows a confirmation AlertDialog built from a Bundle holding a title, a message and optional
 * button labels, and reports the user's answer by one of three routes. If a target fragment was
 * set, the answer goes to its onActivityResult. Otherwise a TimestampedCount is posted on the
 * default EventBus, and when a result code other than -1 was supplied, a local broadcast carrying
 * that code is also sent. The static show methods only fill the arguments and add the fragment in
 * a transaction, so onCreateDialog reads those arguments later, when the fragment is created. The
 * callback variant registers a listener that turns the first posted TimestampedCount into a
 * boolean.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ar.com.soltator.ezturnscast.R;

import app.data.TimestampedCount;

import app.printing.Callback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;

public class ConfirmDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Bundle keys written by the static show methods and read back in onCreateDialog; the writer
     * and the reader must use the same key strings.
     */
    public static String titleKey = "title_key";
    public static String messageKey = "message_key";
    public static String okButtonKey = "ok_button_key";
    public static String cancelButtonKey = "cancel_button_key";
    /**
     * Kept as a field but only assigned in onCreateDialog, from the arguments.
     */
    private String title;
    /**
     * -1 means no result code. Only showConfirmationWithResultCode stores another value, and
     * onClick sends the local broadcast only when the code differs from -1.
     */
    private long resultCode = -1;

    /**
     * Uses the default OK and Cancel labels and sets no target, so the answer only reaches
     * EventBus subscribers.
     */
    public static void showConfirmation(AppCompatActivity activity, String title, CharSequence message) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString(titleKey, title);
        arguments.putCharSequence(messageKey, message);
        fragment.setArguments(arguments);
        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(fragment, "ConfirmDialogFragment");
        // commitAllowingStateLoss lets the call go through even after the activity saved its
        // state, at the cost that the dialog may not be restored afterwards.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * okString and noString are string resource ids resolved at once through the activity; null
     * keeps the platform default label. The target fragment receives the answer through
     * onActivityResult.
     */
    public static void showConfirmationWithTarget(AppCompatActivity activity, String title, CharSequence message, Integer okString, Integer noString, Fragment fragment) {
        ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString(titleKey, title);
        arguments.putCharSequence(messageKey, message);
        if (okString != null) {
            arguments.putString(okButtonKey, activity.getString(okString));
        }
        if (noString != null) {
            arguments.putString(cancelButtonKey, activity.getString(noString));
        }
        dialogFragment.setArguments(arguments);
        // Request code 0 is what getTargetRequestCode returns later in onClick.
        dialogFragment.setTargetFragment(fragment, 0);
        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(dialogFragment, "ConfirmDialogFragment");
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Same as showConfirmationWithTarget but without a target, so the answer always goes out on
     * the EventBus; a non-null callback receives true when the first TimestampedCount it sees has
     * count 0, and false otherwise.
     */
    public static void showConfirmationWithCallback(AppCompatActivity activity,
                                                    String title,
                                                    CharSequence message,
                                                    Integer okString,
                                                    Integer noString,
                                                    Callback<Boolean> callback) {
        ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString(titleKey, title);
        arguments.putCharSequence(messageKey, message);
        if (okString != null) {
            arguments.putString(okButtonKey, activity.getString(okString));
        }
        if (noString != null) {
            arguments.putString(cancelButtonKey, activity.getString(noString));
        }
        dialogFragment.setArguments(arguments);
        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(dialogFragment, "ConfirmDialogFragment");
        fragmentTransaction.commitAllowingStateLoss();
        // The commit is asynchronous and the dialog is only created afterwards on the main thread,
        // so the listener is registered before any button can be pressed.
        if (callback != null) {
            // One-shot listener: unregisters itself on the first result event
            Object listener = new Object() {
                @Subscribe (threadMode = ThreadMode.MAIN)
                public void onConfirmationDialogResultEvent(TimestampedCount event) {
                    EventBus.getDefault().unregister(this);
                    // Any TimestampedCount posted on the default bus reaches this listener, not
                    // only this dialog's. The negative button and every dismissal post
                    // TimestampedCount(1), so closing without confirming yields false.
                    if (event.getCount() == 0) {
                        callback.call(true);
                    } else {
                        callback.call(false);
                    }
                }
            };
            EventBus.getDefault().register(listener);
        }

    }

    /**
     * Stores code under "result_code", which onCreateDialog reads back into resultCode, so a
     * positive click also broadcasts that code locally with the action
     * "confirmation_result_action".
     */
    public static void showConfirmationWithResultCode(AppCompatActivity activity, String title, CharSequence message, String okString, long code) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString(titleKey, title);
        arguments.putCharSequence(messageKey, message);
        arguments.putString(okButtonKey, okString);
        arguments.putLong("result_code", code);
        fragment.setArguments(arguments);
        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(fragment, "ConfirmDialogFragment");
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Fragment targetFragment = getTargetFragment();
        switch (which) {
            case AlertDialog.BUTTON_POSITIVE:
                if (targetFragment != null) {
                    // Passes BUTTON_POSITIVE, whose value -1 equals Activity.RESULT_OK, while the
                    // negative path passes RESULT_CANCELED (0), so the target can compare against
                    // the Activity constants.
                    targetFragment.onActivityResult(getTargetRequestCode(), AlertDialog.BUTTON_POSITIVE, null);
                } else {
                    // Posted even when a result code is set, so EventBus listeners hear every
                    // confirmation; with no code, the value -1 is included as is.
                    EventBus.getDefault().post(new TimestampedCount(resultCode, 0));
                    FragmentActivity activity = getActivity();
                    // The activity can be null if the fragment is already detached; in that case
                    // only the EventBus post above goes out.
                    if (resultCode != -1 && activity != null) {
                        Intent data = new Intent("confirmation_result_action");
                        data.putExtra("result_code", resultCode);
                        LocalBroadcastManager.getInstance(activity)
                                .sendBroadcast(data);
                    }
                }
                // dismiss() leads to onDismiss, which posts TimestampedCount(1) after the count-0
                // event above. A one-shot callback listener has already unregistered by then, so
                // it still reports true.
                dismiss();
                break;
            case AlertDialog.BUTTON_NEGATIVE:
                if (targetFragment != null) {
                    targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                } else {
                    EventBus.getDefault().post(new TimestampedCount(1));
                }
                dismiss();
                break;
        }

    }

    @NonNull
    @NotNull
    @Override
    public Dialog onCreateDialog(@Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {

        CharSequence message = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String okStr = null;
        String noStr = null;
        boolean showNegative = true;
        Bundle arguments = getArguments();
        if (arguments != null) {
            message = arguments.getCharSequence(messageKey);
            title = arguments.getString(titleKey);
            showNegative = arguments.containsKey(okButtonKey);
            // Labels missing from the arguments fall back to the platform strings
            // android.R.string.ok and android.R.string.cancel.
            okStr = arguments.getString(okButtonKey, requireContext().getString(android.R.string.ok));
            noStr = arguments.getString(cancelButtonKey, requireContext().getString(android.R.string.cancel));
            // Reading the code from the arguments, not only the field, lets it survive recreation
            // of the fragment.
            resultCode = arguments.getLong("result_code", resultCode);
        }
        builder.setTitle(title)
                .setPositiveButton(okStr, this);
        if (showNegative) {
            builder.setNegativeButton(noStr, this);
        }
        // The message goes into a custom layout instead of setMessage, so dialog_confirmation must
        // contain a TextView with the id confirmation_message.
        View msgView = getActivity().getLayoutInflater().inflate(R.layout.dialog_confirmation, null);
        TextView messageTextView = msgView.findViewById(R.id.confirmation_message);
        messageTextView.setText(message);
        builder.setView(msgView);
        Dialog alertDialog = builder.create();
        // getWindow() can return null, so the rounded background is applied only when a window
        // exists.
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog_rounded);
        }
        return alertDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Posted on every dismissal, including the one after a button click, so EventBus
        // subscribers can see a 1 right after a 0.
        EventBus.getDefault().post(new TimestampedCount(1));
        super.onDismiss(dialog);
    }
}
