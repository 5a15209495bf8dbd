/*
 * Lets the user drag service buttons into a new order inside a non-scrolling grid and hands that
 * order back to the fragment that opened the dialog. showFor attaches the dialog to a target
 * fragment with REQUEST_CODE. onCreateView takes the column count from per-user Settings and,
 * after recreation, seeds the adapter with the order that onSaveInstanceState stored. OK
 * serializes the adapter's order map into the "buttons_order" extra and calls the target's
 * onActivityResult directly, while Cancel only dismisses.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.soltator.ezturnscast.R;
import ar.com.soltator.ezturnscast.utils.UserDataStore;
import ar.com.soltator.ezturnscast.utils.Settings;

import java.util.Map;

import app.adapters.KioskServiceButtonAdapter;

import markers.AppDialogMarker;

import app.helpers.ItemMoveCallback;

public class ButtonOrderDialog extends DialogFragment implements AppDialogMarker {
    /**
     * Set in onCreateView and read by both onOkClicked and onSaveInstanceState, so both of them
     * rely on the view having been built.
     */
    private KioskServiceButtonAdapter adapter;
    /**
     * Passed as the target request code in showFor, and the target reads it back through
     * getTargetRequestCode to tell this result apart from others.
     */
    public static int REQUEST_CODE = 8832;

    public ButtonOrderDialog() {
        // Required empty public constructor
    }

    /**
     * Dismisses first, then reports RESULT_OK with the order map serialized by
     * Settings.serializeMap. With no target fragment, the new order is dropped.
     */
    private void onOkClicked(View view) {
        dismiss();
        Fragment target = getTargetFragment();
        if (target != null) {
            Intent intent = new Intent();
            intent.putExtra("buttons_order", Settings.serializeMap(adapter.getOrderMap()));
            target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
    }

    private void onCancelClicked(View view) {
        dismiss();
    }
    public static void showFor(Fragment target) {
        Fragment buttonOrderDialog;
        buttonOrderDialog = new ButtonOrderDialog();
        Bundle args = new Bundle();
        buttonOrderDialog.setArguments(args);
        buttonOrderDialog.setTargetFragment(target, REQUEST_CODE);
        FragmentActivity activity = target.getActivity();
        if (activity != null) {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.add(buttonOrderDialog, "ButtonOrderDialogFragment");
            // commitAllowingStateLoss avoids the exception that a plain commit throws once the
            // activity has saved its state, accepting that the add may be lost on recreation. When
            // the target has no activity, nothing is shown.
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
        Bundle parameters = getArguments();
        Activity activity = getActivity();
        View view;
        // Stays null on a fresh open, so the adapter gets null. A parsed map is passed only when
        // the dialog is recreated with a saved order.
        Map<String, Integer> buttonsOrder = null;
        if (activity != null) {
            view = activity.getLayoutInflater().inflate(R.layout.dialog_button_order, container, false);
            Dialog dialog = getDialog();
            if (dialog != null) dialog.setTitle(getString(R.string.button_order));
            // Falls back to one column when no UserDataStore instance exists. The saved order is
            // also restored only inside that branch.
            int serviceButtonGridColumnCount = 1;
            if (UserDataStore.instance != null) {
                Settings mss = new Settings(getActivity(), UserDataStore.instance.getCurrentUser().getUid());
                serviceButtonGridColumnCount = mss.getServiceButtonsGridColumns();
                if (savedInstanceState != null && savedInstanceState.containsKey("saved_buttons_order"))
                    buttonsOrder = Settings.parseIntMap(savedInstanceState.getString("saved_buttons_order"));
            }
            // Both scroll directions are turned off, so every button has to fit within the visible
            // grid.
            GridLayoutManager gm = new GridLayoutManager(getActivity(), serviceButtonGridColumnCount) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
                @Override
                public boolean canScrollHorizontally() {
                    return false;
                }
            };
            RecyclerView serviceButtonsRecycler = view.findViewById(R.id.rv_button_order);
            serviceButtonsRecycler.setLayoutManager(gm);
            serviceButtonsRecycler.setAdapter(adapter = new KioskServiceButtonAdapter(getActivity(), true, buttonsOrder));

            // ItemTouchHelper routes drag gestures through ItemMoveCallback to the same adapter
            // whose order map OK later reports.
            ItemTouchHelper helper = new ItemTouchHelper(new ItemMoveCallback(adapter));
            helper.attachToRecyclerView(serviceButtonsRecycler);

            Button okButton;
            okButton = view.findViewById(R.id.btn_button_order_ok);
            okButton.setOnClickListener(this::onOkClicked);
            Button cancelButton;
            cancelButton = view.findViewById(R.id.btn_button_order_cancel);
            cancelButton.setOnClickListener(this::onCancelClicked);

            Window window = getDialog().getWindow();
            if (window != null) window.setBackgroundDrawableResource(R.drawable.bg_dialog_rounded);
        } else
            view = null;
        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Stores the current order under saved_buttons_order, so onCreateView can rebuild the same
        // arrangement after recreation.
        outState.putString("saved_buttons_order", Settings.serializeMap(adapter.getOrderMap()));
        super.onSaveInstanceState(outState);
    }
}
