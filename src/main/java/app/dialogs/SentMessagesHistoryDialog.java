/*
 * Lists previously sent messages. Tapping one dismisses the dialog and hands its title and body to
 * the target fragment as a RESULT_OK intent with action dialog_result_action. A button handler,
 * chosen by actionKey, either sets a service or customer counter in UserDataStore or posts a
 * FilterSpec on the default EventBus. The keys and the action are read from the arguments in
 * onCreateDialog, so onClick relies on that method having run first.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.soltator.ezturnscast.R;
import ar.com.soltator.ezturnscast.utils.UserDataStore;

import app.adapters.MessageHistoryAdapter;
import app.data.FilterSpec;

import app.printing.Callback;

import app.printing.MessageTemplate;

import org.greenrobot.eventbus.EventBus;

public class SentMessagesHistoryDialog extends DialogFragment implements DialogInterface.OnClickListener {
    private String actionKey;
    private String prefixKey;
    private Long turnNumber;
    private String windowKey;
    public SentMessagesHistoryDialog() {}

    /**
     * Passes an empty argument bundle, so window_key and prefix_key read as null and actionKey
     * falls back to action_edit_turn. The target gets request code 6702131.
     */
    public static void showHistory(FragmentActivity activity, Fragment target) {
        Bundle args = new Bundle();
        DialogFragment dialog = new SentMessagesHistoryDialog();
        dialog.setArguments(args);
        dialog.setTargetFragment(target, 6702131);
        dialog.show(activity.getSupportFragmentManager(), "sent_visitor_messages_history_dialog");
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The negative button dismisses. The positive button runs the action named by actionKey;
        // an unknown key does nothing.
        switch (i) {
            case DialogInterface.BUTTON_NEGATIVE:
                dismiss();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                switch (actionKey) {
                    case "action_edit_turn":
                        // The completion callback is empty, so the outcome of setting the counter
                        // is not observed here.
                        UserDataStore.instance.setServiceCounter(prefixKey, turnNumber, new Callback() {
                            @Override
                            public void call(Object data) {
                            }
                        });
                        break;
                    case "action_edit_jump_turn":
                        // Subscribers on the default bus receive a filter built from windowKey,
                        // prefixKey and turnNumber, with its last two fields null.
                        EventBus.getDefault().post(new FilterSpec(windowKey, prefixKey, turnNumber, null, null));
                        break;
                    case "action_edit_customer_turn":
                        UserDataStore.instance.setCustomerCounter(prefixKey, turnNumber, new Callback<Long>() {
                            @Override
                            public void call(Long data) {
                            }
                        });
                        break;
                }
                break;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view;
        Bundle extras = getArguments();

        // Assumes getArguments is non-null, which holds when the dialog comes from showHistory
        // because that always sets a bundle.
        windowKey = extras.getString("window_key");
        prefixKey = extras.getString("prefix_key");
        actionKey = extras.getString("action_key", "action_edit_turn");


        view = getActivity().getLayoutInflater().inflate(R.layout.dialog_sent_visitor_message_history, null);
        RecyclerView recyclerView = view.findViewById(R.id.rv_message_history);
        // Each row tap arrives here with a MessageTemplate. The dialog is dismissed before the
        // result is delivered, and getTargetFragment must be non-null at that point.
        MessageHistoryAdapter adapter = new MessageHistoryAdapter(this.getContext(), new Callback() {
            @Override
            public void call(Object data) {
                MessageTemplate message = (MessageTemplate) data;
                dismiss();
                Intent intent = new Intent("dialog_result_action");
                intent.putExtra("selected_title", message.title);
                intent.putExtra("selected_body", message.body);
                getTargetFragment().onActivityResult(getTargetRequestCode(),Activity.RESULT_OK, intent);
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        //noinspection ConstantConditions
        builder.setTitle(R.string.previous_messages).setView(view);
        AlertDialog dialog = builder.create();

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(R.drawable.bg_dialog_rounded);
        }

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }
}
