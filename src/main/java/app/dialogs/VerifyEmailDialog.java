/*
 * Holds the host activity until the signed-in Firebase user confirms their email address, checking
 * the account every three seconds while the dialog is resumed. onResume starts the checks and
 * onPause cancels them. Each check reloads the user and, once the address is verified, dismisses
 * the dialog and calls onEmailVerified on the host, which must implement VerifyEmailListener.
 * Resend sends a new verification email and stays disabled while a countdown icon runs for twenty
 * seconds. The overflow menu offers sign-out through onSignOut.
 */
package app.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import ar.com.soltator.ezturnscast.R;
import ar.com.soltator.ezturnscast.utils.AppUtils;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import markers.AppDialogMarker;

import ui.binding.MailVerificationDialogBinding;

import app.theme.ThemedContext;

/**
 * A simple {@link DialogFragment} subclass.
 */
public class VerifyEmailDialog extends DialogFragment implements AppDialogMarker {
    /**
     * Fragment tag used by showDialog to add the dialog and by dismissExisting to find it again.
     */
    public static String TAG = "verify_email_dialog";
    private MailVerificationDialogBinding binding;
    /**
     * Recreated on every onResume, and onPause clears all of its pending callbacks, so no check
     * runs while the dialog is paused.
     */
    private Handler handler;
    private Runnable verifyCheck;

    /**
     * Ticks every 2 s over 20 s, giving about ten ticks for nine frames, so Math.min holds the
     * last slice until onFinish restores the send icon and re-enables resend. Each timer has its
     * own frame counter that starts at 0.
     */
    private CountDownTimer createIconTimer() {
        return new CountDownTimer(20000, 2000) {
            int i = 0;
            private final int[] frames = {
                    R.drawable.ic_circle_slice_8, R.drawable.ic_circle_slice_7, R.drawable.ic_circle_slice_6, R.drawable.ic_circle_slice_5,
                    R.drawable.ic_circle_slice_4, R.drawable.ic_circle_slice_3, R.drawable.ic_circle_slice_2, R.drawable.ic_circle_slice_1,
                    R.drawable.ic_circle_slice_0
            };

            public void onTick(long millisUntilFinished) {
                new StringBuilder().append("i: ").append(String.valueOf(i));
                binding.resendButton.setIconResource(frames[Math.min(i, frames.length - 1)]);
                i++;
            }

            public void onFinish() {
                binding.resendButton.setIconResource(R.drawable.ic_send);
                binding.resendButton.setEnabled(true);
            }
        };
    }

    public static void dismissExisting(FragmentActivity activity) {
        DialogFragment mailDialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(TAG);
        if (mailDialog != null) mailDialog.dismiss();
    }

    /**
     * When the address is not yet verified, schedules the next check 3 s later, which chains one
     * reload to the next. The isAdded check keeps the host lookup from running on a detached
     * fragment after dismiss.
     */
    private void onReloadComplete(FirebaseUser currentUser, @NonNull Task reloadTask) {
        if (currentUser.isEmailVerified()) {
            dismiss();
            if (getActivity() != null && isAdded()) {
                VerifyEmailListener hostActivity = (VerifyEmailListener) requireActivity();
                hostActivity.onEmailVerified();
            }
        } else handler.postDelayed(verifyCheck, 3000L);
    }

    private void checkVerification() {
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser != null) {
            // Binding the listener to the activity means it is dropped once the activity stops.
            // With no signed-in user, no further check is scheduled and the checks end.
            currentUser.reload().addOnCompleteListener(requireActivity(), reloadTask -> VerifyEmailDialog.this.onReloadComplete(currentUser, reloadTask));
        }
    }

    private void openMailApp(View view) {
        AppUtils.openMailApp(requireContext());
    }

    /**
     * Runs whether or not the send succeeded. It re-enables the inbox button and restarts the
     * countdown, whose onFinish re-enables resend.
     */
    private void onVerificationEmailSent(@NonNull Task emailTask) {
        binding.checkInboxButton.setEnabled(true);
        createIconTimer().start();
    }

    /**
     * Disables both buttons until the send task completes.
     */
    private void sendVerificationEmail(FirebaseUser currentUser, View view) {
        if (currentUser != null) {
            binding.checkInboxButton.setEnabled(false);
            binding.resendButton.setEnabled(false);
            currentUser.sendEmailVerification().addOnCompleteListener(requireActivity(), emailTask -> VerifyEmailDialog.this.onVerificationEmailSent(emailTask));
        }
    }

    /**
     * Only the sign-out item is handled: it dismisses first, then asks the host to sign out. Any
     * other id returns false.
     */
    private boolean handleMenuItem(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case R.id.menu_item_sign_out:
                ret = true;
                dismiss();
                VerifyEmailListener hostActivity = (VerifyEmailListener) requireActivity();
                hostActivity.onSignOut();
                break;
        }
        return ret;
    }
    @SuppressLint("RestrictedApi")
    private void showPopupMenu(View view) {
        Context wrapper = new ThemedContext(requireActivity(), R.style.PopupMenu);
        PopupMenu popup = new PopupMenu(wrapper, view);
        popup.setOnMenuItemClickListener(VerifyEmailDialog.this::handleMenuItem);
        popup.getMenuInflater().inflate(R.menu.mail_verify_actions, popup.getMenu());
        // The helper wraps the same menu with icons forced on, and it is this helper's show, not
        // the PopupMenu's, that displays the menu.
        MenuPopupHelper mPopup = new MenuPopupHelper(wrapper, (MenuBuilder) popup.getMenu(), view);
        mPopup.setForceShowIcon(true);
        mPopup.show();
    }

    public VerifyEmailDialog() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // Not cancelable, so back presses and taps outside leave it open. It closes through
        // verification, sign-out or dismissExisting.
        setCancelable(false);
        Window window = requireDialog().getWindow();
        if (window != null) window.setBackgroundDrawableResource(R.drawable.bg_dialog_rounded);
        binding = MailVerificationDialogBinding.inflate(layoutInflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onPause() {
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume gets a fresh Handler on the current thread's looper, and the first check
        // runs 3 s later.
        handler = new Handler();
        verifyCheck = () -> checkVerification();
        handler.postDelayed(verifyCheck, 3000L);
    }

    public static void showDialog(FragmentActivity activity) {
        VerifyEmailDialog quasiModal = new VerifyEmailDialog();
        quasiModal.show(activity.getSupportFragmentManager(), TAG);
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser != null) {
            String htmlString = getString(R.string.check_email_account_custom_hint, currentUser.getEmail());
            // The Html.fromHtml overload with a mode flag exists from API 24 onward; older
            // releases use the single-argument form.
            Spanned formattedString = (Build.VERSION.SDK_INT >= 24) ? Html.fromHtml(htmlString, Html.FROM_HTML_MODE_COMPACT) : Html.fromHtml(htmlString);
            binding.messageText.setText(formattedString);
        }
        binding.checkInboxButton.setOnClickListener(view1 -> openMailApp(view1));
        // currentUser is captured at view creation. If it was null then, the resend click does
        // nothing.
        binding.resendButton.setOnClickListener(view1 -> sendVerificationEmail(currentUser, view1));
        // Starts the countdown at once, so resend is re-enabled only by its onFinish after 20 s.
        createIconTimer().start();
        binding.menuButton.setOnClickListener(view1 -> showPopupMenu(view1));
    }

    public interface VerifyEmailListener {
        void onEmailVerified();
        void onSignOut();
    }
}
