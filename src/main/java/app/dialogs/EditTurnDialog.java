/*
 * Edits one turn counter for a prefix in one of three modes set by the "action_key" argument:
 * jump, which posts a FilterSpec on the EventBus; customer turn, saved with setCustomerCounter;
 * and the default service turn, saved with setServiceCounter. The starting value comes from saved
 * state or from an asynchronous fetch of customer or service counters. The up, down, reset and
 * forward buttons change editedTurn, and updateViews renders it. A value of -1 means "no turn" and
 * hides the prefix.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import ar.com.soltator.ezturnscast.R;
import app.data.FilterSpec;
import ar.com.soltator.ezturnscast.utils.UserDataStore;
import ar.com.soltator.ezturnscast.utils.AppUtils;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.greenrobot.eventbus.EventBus;

import java.util.Map;

import app.printing.Callback;

public class EditTurnDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Null until the initial value arrives; click handlers and onSaveInstanceState both check for
     * null before using it.
     */
    private Long editedTurn;
    private String windowKey;
    private String prefixKey;
    private String actionKey;

    private TextView jumpNumberView;
    private TextView jumpPrefixView;
    private TextView jumpExcessView;
    private Button upButton;
    private Button downButton;
    private Button resetButton;
    private Button forwardButton;

    /**
     * Moves the value to the last number of its block of 10^digits. With 2 digits the power is
     * 100, and 234 becomes 234 + 99 - 34 = 299. A value already at 299 stays there. -1 becomes 99,
     * because -1 / 100 truncates to 0.
     */
    private long roundUpToNextMultiple(long value) {
        long power = (long) Math.pow(10, UserDataStore.instance.getTurnDigits());
        return (value + (power - 1) - (value - (value / power) * power));
    }

    /**
     * Without "action_key" the dialog runs in the default service-turn mode; neither show method
     * sets "window_key", so windowKey stays null.
     */
    public static void showEditTokenDialog(FragmentActivity activity, @Nullable String prefix) {
        Bundle args = new Bundle();
        args.putString("prefix_key", prefix);

        EditTurnDialog newFragment = new EditTurnDialog();
        newFragment.setArguments(args);
        newFragment.show(activity.getSupportFragmentManager(), "edit_token_dialog");
    }

    public static void showEditCustomerTurnDialog(FragmentActivity activity, @Nullable String prefix) {
        final Bundle args = new Bundle();
        args.putString("prefix_key", prefix);
        args.putString("action_key", "action_edit_customer_turn");

        final EditTurnDialog newFragment = new EditTurnDialog();
        newFragment.setArguments(args);
        newFragment.show(activity.getSupportFragmentManager(), "edit_token_dialog");
    }

    /**
     * Fetch callbacks can arrive after the fragment is detached, where requireActivity would
     * throw, so the method returns early then. formatTurnParts yields the main digits and the
     * overflow part separately.
     */
    private void updateViews() {
        if (!isAdded()) return;
        String[] valueAndExcess = AppUtils.formatTurnParts(editedTurn,
                UserDataStore.instance.getTurnDigits(), requireActivity());
        String value = valueAndExcess[0];
        String excess = valueAndExcess[1];

        jumpNumberView.setText(value);
        if (editedTurn > -1) {
            jumpPrefixView.setText(prefixKey);
        } else
            jumpPrefixView.setText("");
        jumpExcessView.setText(excess);
    }


    /**
     * Each mode's positive action reads editedTurn as it stands when OK is pressed; the two save
     * callbacks ignore their result.
     */
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case Dialog.BUTTON_POSITIVE:
                switch(actionKey){
                    case "action_edit_jump_turn":
                        EventBus.getDefault().post(
                            new FilterSpec(windowKey,
                            prefixKey,
                            editedTurn,
                            null,
                            null)
                        );
                        break;
                    case "action_edit_customer_turn":
                        final Callback<Long> onCustomerTurnSet = new Callback<Long>() {
                            @Override
                            public void call(Long result) {
                            }
                        };
                        UserDataStore.instance.setCustomerCounter(prefixKey, editedTurn, onCustomerTurnSet);

                        break;
                    case "action_edit_turn":
                        UserDataStore.instance.setServiceCounter( prefixKey, editedTurn,
                            new Callback() {
                                @Override
                                public void call(Object result) {
                                    }
                                }
                        );
                }
                break;
            case Dialog.BUTTON_NEGATIVE:
                dismiss();
                break;
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState){
        super.onCreateDialog(savedInstanceState);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
        Bundle args = getArguments();
        // The arguments Bundle is required here, and both static show methods always supply one; a
        // missing action key falls back to "action_edit_turn".
        windowKey = args.getString("window_key");
        prefixKey = args.getString("prefix_key");
        actionKey = args.getString("action_key", "action_edit_turn");

        // Set Title, Body, and action buttons
        String title;
        String explanation;
        // The jump mode has no explanation, so its explanation view is set to GONE below.
        switch(actionKey){
            case "action_edit_jump_turn":
                title = getString(R.string.jump_to_turn);
                explanation = null;
                break;
            case "action_edit_customer_turn":
                title = getString(R.string.visitor_ticket);
                explanation = getString(R.string.edit_customer_explanation);
                break;
            default:
                title = getString(R.string.edit_turn);
                explanation = getString(R.string.edit_service_explanation);
        }
        builder.setTitle(title)
            .setPositiveButton(android.R.string.ok, this);
        View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_turn, null);
        upButton = contentView.findViewById(com.google.android.material.R.id.up);
        downButton = contentView.findViewById(R.id.down);
        jumpNumberView = contentView.findViewById(R.id.tv_jump_number);
        jumpPrefixView = contentView.findViewById(R.id.tv_jump_prefix);
        jumpExcessView = contentView.findViewById(R.id.tv_jump_excess);
        resetButton = contentView.findViewById(R.id.reset);
        forwardButton = contentView.findViewById(R.id.btn_round_forward);
        TextView explanationView = contentView.findViewById(R.id.edit_service_explanation);
        if(explanation!=null){
            explanationView.setText(explanation);
        } else {
            explanationView.setVisibility(View.GONE);
        }

        // Initialize working variables
        if (savedInstanceState!=null){
            editedTurn = savedInstanceState.getLong("edited_turn", -1);
            updateViews();
        } else if (actionKey.equals("action_edit_customer_turn")) {
            UserDataStore.instance.fetchRunCustomers(new Callback<Map<String, Long>>() {
                @Override
                public void call(Map<String, Long> result) {
                    editedTurn = result.get(prefixKey);
                    if (editedTurn == null) editedTurn = -1L;
                    updateViews();
                }
            });
        } else {
            UserDataStore.instance.fetchRunServices(new Callback<Map<String, Long>>() {
                @Override
                public void call(Map<String, Long> result) {
                    editedTurn = result.get(prefixKey);
                    if (editedTurn == null) editedTurn = -1L;
                    updateViews();
                }
            });
        }

        // Add listeners
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editedTurn == null) {
                    return; // avoir crashing the app when editDialog is not initialized
                }
                // Down decrements only above 0, so it never goes below 0; only reset reaches -1.
                // Up from -1 gives 0.
                if (v.equals(downButton) && editedTurn > 0) {
                    editedTurn--;
                } else if (v.equals(upButton)) {
                    editedTurn++;
                } else if (v.equals(resetButton)) {
                    editedTurn = -1L;
                } else if (v.equals(forwardButton)) {
                    editedTurn = roundUpToNextMultiple(editedTurn);
                }
                updateViews();
            }
        };
        upButton.setOnClickListener(onClickListener);
        downButton.setOnClickListener(onClickListener);
        // In jump mode, reset and forward are hidden and never get the listener.
        if(actionKey.equals("action_edit_jump_turn")){
            resetButton.setVisibility(View.GONE);
            forwardButton.setVisibility(View.GONE);
        } else {
            resetButton.setOnClickListener(onClickListener);
            forwardButton.setOnClickListener(onClickListener);
        }

        // Finish initializing builder and return dialog
        builder.setView(contentView);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Before the value has loaded nothing is saved, so a restore reads the -1 default instead
        // of fetching again.
        if (editedTurn != null) {
            outState.putLong("edited_turn", editedTurn);
        }
        super.onSaveInstanceState(outState);
    }

}
