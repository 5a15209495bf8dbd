/*
 * Lets the user pick a minimum and a maximum identifier length for one service, each from 1 to 64,
 * and returns both to the opening fragment. showFor stores the service name in the arguments and
 * sets request code 86369. onCreateView reads that name, preloads both pickers from the service's
 * entry in UserDataStore, and wires two listeners that keep the minimum from exceeding the
 * maximum. OK reports both values as long extras named idMaxLength and idMinLength through the
 * target's onActivityResult.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.NumberPicker;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import ar.com.soltator.ezturnscast.R;
import ar.com.soltator.ezturnscast.utils.UserDataStore;

import java.util.Map;

import markers.AppDialogMarker;

public class EditIdLengthDialog extends DialogFragment implements AppDialogMarker {
    /**
     * Read from the "service" argument in onCreateView and used as the key into UserDataStore's
     * services data.
     */
    private String serviceName;
    public EditIdLengthDialog() {
        // Required empty public constructor
    }

    /**
     * Picker values are widened to long, matching the Long type that the stored service data uses
     * for the same keys.
     */
    private void onOkClicked(NumberPicker maxLength, NumberPicker minLength, View view) {
        dismiss();
        Fragment target = getTargetFragment();
        if (target != null) {
            Intent intent = new Intent();
            intent.putExtra("idMaxLength", (long)maxLength.getValue());
            intent.putExtra("idMinLength", (long)minLength.getValue());
            target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);

        }
    }

    private void onCancelClicked(View view) {
        dismiss();
    }
    public static void showFor(Fragment target, String serviceName) {
        Fragment editIdLengthDialog;
        editIdLengthDialog = new EditIdLengthDialog();
        Bundle args = new Bundle();
        args.putString("service", serviceName);
        editIdLengthDialog.setArguments(args);
        // The target fragment receives 86369 as the request code of this result.
        editIdLengthDialog.setTargetFragment(target, 86369);
        FragmentActivity activity = target.getActivity();
        if (activity != null) {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.add(editIdLengthDialog, "edit_visitor_id_length_dialog");
            // Lets the commit go through after the state is saved, accepting that the add may then
            // be lost. The whole step is skipped when the target has no activity.
            ft.commitAllowingStateLoss();
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.TitledDialog);
    }

    @SuppressWarnings({"MissingPermission", "ConstantConditions"})
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            serviceName = args.getString("service");
        }
        Activity activity = getActivity();
        View view;
        if (activity != null) {
            view = activity.getLayoutInflater().inflate(R.layout.dialog_edit_field_length, container, false);
            Dialog dialog = getDialog();
            if (dialog != null) dialog.setTitle(getString(R.string.id_length));

            NumberPicker minLength = view.findViewById(R.id.sb_min_chars);
            NumberPicker maxLength = view.findViewById(R.id.sb_max_chars);
            minLength.setMinValue(1);
            minLength.setMaxValue(64);
            maxLength.setMinValue(1);
            maxLength.setMaxValue(64);
            // Unchecked cast: each service entry must be a map that holds idMaxLength and
            // idMinLength as Long values.
            Map<String, Object> serviceData = (Map<String, Object>) UserDataStore.instance.getServicesData().get(serviceName);
            // When the service has no stored data, the defaults span the full picker range of 1 to
            // 64.
            long maxLen = 64L;
            long minLen = 1;
            if (serviceData != null) {
                maxLen = (Long)serviceData.get("idMaxLength");
                minLen = (Long)serviceData.get("idMinLength");
            }
            maxLength.setValue((int)maxLen);
            minLength.setValue((int)minLen);
            // Raising the minimum above the maximum drags the maximum up with it. With the maximum
            // at 4, moving the minimum to 6 sets the maximum to 6.
            minLength.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    int maxVal = maxLength.getValue();
                    if (maxVal < newVal) maxLength.setValue(newVal);
                }
            });
            // The mirror rule: lowering the maximum below the minimum pulls the minimum down. With
            // the minimum at 10, moving the maximum to 7 leaves both at 7.
            maxLength.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    int minVal = minLength.getValue();
                    if (minVal > newVal) minLength.setValue(newVal);
                }
            });

            Button okButton;
            okButton = view.findViewById(R.id.btn_ok);
            // The lambda captures both pickers, so OK reads their values at click time, not at
            // setup.
            okButton.setOnClickListener(maxView -> onOkClicked(maxLength, minLength, maxView));
            Button cancelButton;
            cancelButton = view.findViewById(R.id.btn_cancel);
            cancelButton.setOnClickListener(view1 -> onCancelClicked(view1));

            Window window = getDialog().getWindow();
            if (window != null) window.setBackgroundDrawableResource(R.drawable.bg_dialog_rounded);
        } else {
            view = null;
        }
        return view;
    }
}
