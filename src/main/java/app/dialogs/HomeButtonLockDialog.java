/*
 * Asks the user about locking the home button and reports the answer to the hosting
 * ResultActivity: RESULT_OK from the confirm button, and RESULT_CANCELED from the ignore button or
 * from a cancel such as back or an outside touch. Each path casts the lifecycle activity to
 * ResultActivity, so the dialog must be hosted by one.
 */
package app.dialogs;

import base.BaseDialogFragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import ar.com.soltator.ezturnscast.R;
import ar.com.soltator.ezturnscast.utils.AppUtils;

import com.google.android.material.button.MaterialButton;

import app.activities.ResultActivity;

public class HomeButtonLockDialog extends BaseDialogFragment {

    /**
     * When the lifecycle activity is null, no result is sent, but the dialog is still dismissed.
     */
    private void confirmHomeButton(View v) {
        ResultActivity lifecycleActivity = (ResultActivity) getLifecycleActivity();
        if (lifecycleActivity != null) {
            // 43998 identifies the home button lock result for the host activity
            lifecycleActivity.sendResult(43998, Activity.RESULT_OK, null);
        }
        dismiss();
    }

    /**
     * Same flow as confirmHomeButton, reporting RESULT_CANCELED instead.
     */
    private void ignoreHomeButton(View v) {
        ResultActivity lifecycleActivity = (ResultActivity) getLifecycleActivity();
        if (lifecycleActivity != null) {
            lifecycleActivity.sendResult(43998, Activity.RESULT_CANCELED, null);
        }
        dismiss();
    }

    public static void showHomeButtonDialog(FragmentActivity activity) {
        HomeButtonLockDialog dialog = new HomeButtonLockDialog();
        Bundle args = new Bundle();
        dialog.setArguments(args);
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // The dialog is shown only when isStateSaved() returns false; otherwise nothing is shown and no
        // result is ever sent.
        if (!fragmentManager.isStateSaved()) {
            dialog.show(fragmentManager, "home_button_dialog");
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        ResultActivity lifecycleActivity = (ResultActivity) getLifecycleActivity();
        if (lifecycleActivity != null)
            lifecycleActivity.sendResult(43998, Activity.RESULT_CANCELED, null);
        super.onCancel(dialog);
    }

    @Override
    public void onCreate(@Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @org.jetbrains.annotations.Nullable
    @Override
    public View onCreateView(@NonNull @org.jetbrains.annotations.NotNull LayoutInflater inflater, @Nullable @org.jetbrains.annotations.Nullable ViewGroup container, @Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_lock_home_button, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MaterialButton homeButtonBtn = view.findViewById(R.id.btn_home_button);
        homeButtonBtn.setOnClickListener(this::confirmHomeButton);
        TextView homeButtonMessageView = view.findViewById(R.id.tv_home_button);
        AppUtils.formatTextView(homeButtonMessageView);
        view.findViewById(R.id.btn_ignore_home_button).setOnClickListener(this::ignoreHomeButton);
    }
}
