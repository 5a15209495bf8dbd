/*
 * Collects a quote request (number of windows, number of services, comments and, when the
 * signed-in account has no email, an email address) and sends it to the Firebase callable function
 * "funAskForQuote". onCreateDialog inflates the layout and stores the views that the later
 * animation methods use, so it must run before any of them. A valid click fades the form into a
 * sending state and starts the call. An "ok" reply plays a success animation and dismisses the
 * dialog. Any other outcome plays an error animation and, after a pause, fades the form back in so
 * the user can retry.
 */
package app.dialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;
import androidx.transition.Fade;

import ar.com.soltator.ezturnscast.R;
import ar.com.soltator.ezturnscast.utils.AppUtils;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.HashMap;
import java.util.Map;

import app.printing.AuthHelper;
import markers.AppDialogMarker;

public class AskForQuoteDialog extends DialogFragment implements AppDialogMarker {

    /**
     * The two id lists hold the form views that are hidden and shown together; the second lacks
     * the two email views, so restoring the form never reveals an email field that was hidden at
     * creation.
     */
    private int[] emailFieldIds;
    private int[] nonEmailFieldIds;
    private ConstraintLayout contentLayout;
    private TextView errorText;
    private TextView successText;
    private ImageView successIcon;
    private ImageView errorIcon;
    private TextView sendingText;
    private ProgressBar progressBar;

    /**
     * Wires the form and the send button. It must also assign every view field, because the state
     * methods read them from later callbacks.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        final View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_custom_upgrade, null);
        final Bundle args = getArguments();

        contentLayout = view.findViewById(R.id.custom_upgrade_layout);
        final Button sendQuoteButton = view.findViewById(R.id.btn_ask_for_quote);
        final NumberPicker windowsNumberPicker = view.findViewById(R.id.npk_windows);
        final NumberPicker servicesNumberPicker = view.findViewById(R.id.npk_services);
        final EditText commentEditText = view.findViewById(R.id.comments);
        final TextInputLayout emailTextInputLayout = view.findViewById(R.id.til_email_address);
        final EditText emailEditText = view.findViewById(R.id.et_email_address);

        successIcon = view.findViewById(R.id.iv_success);
        successText = view.findViewById(R.id.tv_success);

        errorIcon = view.findViewById(R.id.iv_error);
        errorText = view.findViewById(R.id.tv_error);

        progressBar = view.findViewById(R.id.pb_custom_upgrade);
        sendingText = view.findViewById(R.id.tv_sending);

        // Both lists are built here, after inflation, because R ids only make sense against this
        // layout; showSendingState and showFormAgain pick one through isEmailMissing at call time.
        emailFieldIds = new int[]{
                R.id.til_email_address,
                R.id.et_email_address,
                R.id.til_comments,
                R.id.comments,
                R.id.btn_ask_for_quote,
                R.id.iv_custom_badge,
                R.id.tv_services,
                R.id.iv_custom_services,
                R.id.npk_windows,
                R.id.npk_services,
                R.id.tv_windows,
                R.id.iv_custom_windows,
                R.id.tv_custom_quote_title,
                R.id.iv_free_star
        };

        nonEmailFieldIds = new int[]{
                R.id.til_comments,
                R.id.comments,
                R.id.btn_ask_for_quote,
                R.id.iv_custom_badge,
                R.id.tv_services,
                R.id.iv_custom_services,
                R.id.npk_windows,
                R.id.npk_services,
                R.id.tv_windows,
                R.id.iv_custom_windows,
                R.id.tv_custom_quote_title,
                R.id.iv_free_star
        };

        // Both pickers run from 1 to 20 and start at 2; with wrapping off, scrolling past 20 stops
        // there instead of jumping back to 1.
        windowsNumberPicker.setMinValue(1);
        windowsNumberPicker.setMaxValue(20);
        windowsNumberPicker.setValue(2);
        windowsNumberPicker.setWrapSelectorWheel(false);

        servicesNumberPicker.setMinValue(1);
        servicesNumberPicker.setMaxValue(20);
        servicesNumberPicker.setValue(2);
        servicesNumberPicker.setWrapSelectorWheel(false);

        sendQuoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The empty check comes before the format check, so a blank field shows the "need
                // to enter" message rather than "invalid"; both checks apply only when the account
                // lacks an email.
                if (isEmailMissing() && emailEditText.getText().toString().isEmpty()) {
                    emailTextInputLayout.setError(getString(R.string.need_to_enter_email));
                } else if (isEmailMissing() && !AppUtils.isValidEmail(emailEditText.getText().toString())){
                    emailTextInputLayout.setError(getString(R.string.invalid_email_address));
                } else {
                    showSendingState();
                    // When the account has an email, that address is sent and the hidden field's
                    // text is ignored; slides are always sent as 0.
                    final FirebaseUser user = AuthHelper.getCurrentUser();
                    final String email = isEmailMissing() ? emailEditText.getText().toString() : user.getEmail();
                    final String name = user.getDisplayName();
                    sendQuoteRequest(
                        email,
                        name,
                        windowsNumberPicker.getValue(),
                        servicesNumberPicker.getValue(),
                        0,
                        commentEditText.getText().toString());
                }

            }
        });
        builder.setView(view);
        final Dialog dialog = builder.create();
        // getWindow can return null, so the rounded background and the no-title feature are
        // applied only when a window exists.
        final Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setBackgroundDrawableResource(R.drawable.bg_dialog_rounded);
            dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
        }

        // With an account email the whole email input is GONE, so its space collapses in the
        // layout.
        emailTextInputLayout.setVisibility(isEmailMissing() ? View.VISIBLE : View.GONE);

        return dialog;
    }

    /**
     * Reverses showSendingState. The form views fade back in over 800 ms after a 400 ms delay, and
     * the error icon and text fade out over 400 ms, so the error clears before the form returns.
     */
    private void showFormAgain(){
        final ConstraintSet toConstraintSet = new ConstraintSet();
        toConstraintSet.clone(contentLayout);
        final TransitionSet transitionSet = new TransitionSet();
        final Transition showContentTransition = new Fade();

        final int[] viewsToShow = isEmailMissing() ? emailFieldIds : nonEmailFieldIds;

        for (int viewToShowId: viewsToShow) {
            toConstraintSet.setVisibility(viewToShowId, ConstraintSet.VISIBLE);
            showContentTransition.addTarget(viewToShowId);
        }

        showContentTransition.setDuration(800).setStartDelay(400);
        transitionSet.addTransition(showContentTransition);
        final Transition hideSuccessAndErrorTransition = new Fade();
        toConstraintSet.setVisibility(R.id.iv_error, ConstraintSet.GONE);
        toConstraintSet.setVisibility(R.id.tv_error, ConstraintSet.GONE);
        hideSuccessAndErrorTransition
            .addTarget(R.id.iv_error)
            .addTarget(R.id.tv_error)
            .setDuration(400);
        transitionSet.addTransition(hideSuccessAndErrorTransition);

        // addTransition returns the set, so the listener fires when the whole set ends; the error
        // views are then put back to transparent and 10% scale so the next showErrorState grows
        // them from the same start.
        transitionSet
            .addTransition(hideSuccessAndErrorTransition).addListener(new TransitionListenerAdapter() {
            @Override
            public void onTransitionEnd(@NonNull Transition transition) {
                errorIcon.setAlpha(0f);
                errorIcon.setScaleX(.1f);
                errorIcon.setScaleY(.1f);
                errorText.setAlpha(0f);
            }
        });



        // beginDelayedTransition must come before applyTo so the constraint change is captured and
        // animated instead of snapping.
        TransitionManager.beginDelayedTransition(contentLayout, transitionSet);
        toConstraintSet.applyTo(contentLayout);
    }

    /**
     * The payload always carries email, windows, services, slides and comments; "name" is left out
     * when the account has no display name.
     */
    private void sendQuoteRequest(String email, String name, int windowsCount, int servicesCount, int slidesCount, String Comments) {
        Map<String, Object> data = new HashMap<>();

        data.put("email", email);
        if (name != null) data.put("name", name);
        data.put("windows", windowsCount);
        data.put("services", servicesCount);
        data.put("slides", slidesCount);
        data.put("comments", Comments);

        FirebaseFunctions
        .getInstance()
        .getHttpsCallable("funAskForQuote")
        .call(data)
        .continueWith(new Continuation<HttpsCallableResult, Object>() {
            @Override
            public Object then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                // On a failed call, getResult throws, so the continued task fails and onComplete
                // takes the error branch.
                return task.getResult().getData();
            }
        }).addOnCompleteListener(new OnCompleteListener<Object>(){

            @Override
            public void onComplete(@NonNull Task<Object> task){
                if (task.isSuccessful()) {
                    final Object result = task.getResult();
                    // Only a String equal to "ok", in any case, counts as success; null, other
                    // text or a structured reply all lead to the error state.
                    if ( (result instanceof String) && ((String)result).equalsIgnoreCase("ok") ){
                        showSuccessAndDismiss();
                    } else {
                        showErrorState();
                    }
                } else {
                    showErrorState();
                }

            }
        });
    }

    /**
     * Both sending views fade to 0 alpha over 250 ms, but only the text's animator has a listener,
     * so the next step runs once. It swaps in the error views and grows them to full size over 800
     * ms. When the error text finishes, a 2000 ms delay passes before the form is restored.
     */
    private void showErrorState(){

        final AnimatorListenerAdapter showFormAgainListener = new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                // The Handler is created inside an animator callback, so the delayed showFormAgain
                // is posted to that thread's looper.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showFormAgain();
                    }
                }, 2000);
            }
        };
        final AnimatorListenerAdapter showErrorListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // INVISIBLE hides the progress views but keeps their layout space, so the dialog
                // does not resize while the error appears.
                progressBar.setVisibility(View.INVISIBLE);
                sendingText.setVisibility(View.INVISIBLE);

                errorIcon.setVisibility(View.VISIBLE);
                errorText.setVisibility(View.VISIBLE);

                errorIcon.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .alpha(1f)
                    .setDuration(800)
                    .start();

                errorText.animate()
                    .alpha(1f)
                    .setDuration(800)
                    .setListener(showFormAgainListener)
                    .start();
            }
        };


        progressBar.animate()
            .alpha(0f)
            .setDuration(250)
            .start();

        sendingText.animate()
            .alpha(0f)
            .setDuration(250)
            .setListener(showErrorListener)
            .start();

    }

    /**
     * Reads the current user on every call, so the result follows the account at that moment; it
     * needs a signed-in user, because a null user would throw here. A null or empty email counts
     * as missing.
     */
    private boolean isEmailMissing(){
        final FirebaseUser user = AuthHelper.getCurrentUser();
        final String email = user.getEmail();
        return email == null || email.isEmpty();
    }

    /**
     * Adds the fragment directly and commits with state loss allowed, so calling this after the
     * activity has saved its state does not throw.
     */
    public static void show(AppCompatActivity activity) {
        final AskForQuoteDialog dialog = new AskForQuoteDialog();
        final FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.add(dialog, "AskForQuoteFragment");
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
    }

    /**
     * Builds the target constraints from the current layout. The form views become INVISIBLE,
     * which keeps their space so the dialog keeps its size. The progress bar and "sending" text
     * become visible at full alpha. The form fades out over 400 ms, then the progress views fade
     * in over 500 ms.
     */
    private void showSendingState(){
        final ConstraintSet toConstraintSet = new ConstraintSet();
        toConstraintSet.clone(contentLayout);

        toConstraintSet.setVisibility(R.id.pb_custom_upgrade, ConstraintSet.VISIBLE);
        toConstraintSet.setAlpha(R.id.pb_custom_upgrade, 1f);

        toConstraintSet.setVisibility(R.id.tv_sending, ConstraintSet.VISIBLE);
        toConstraintSet.setAlpha(R.id.tv_sending, 1f);

        final TransitionSet transitionSet = new TransitionSet();
        final Transition hideFormTransition = new Fade();

        final int[] viewsToHide = isEmailMissing() ? emailFieldIds : nonEmailFieldIds;

        for (int viewToHideId: viewsToHide) {
            toConstraintSet.setVisibility(viewToHideId, ConstraintSet.INVISIBLE);
            hideFormTransition.addTarget(viewToHideId);
        }

        hideFormTransition.setDuration(400);
        transitionSet.addTransition(hideFormTransition);
        final Transition showSendingTextTransition = new Fade();
        showSendingTextTransition.addTarget(R.id.pb_custom_upgrade)
            .addTarget(R.id.tv_sending)
            .setStartDelay(400)
            .setDuration(500);
        transitionSet.addTransition(showSendingTextTransition);
        TransitionManager.beginDelayedTransition(contentLayout, transitionSet);
        toConstraintSet.applyTo(contentLayout);
    }

    /**
     * Follows the same chain as showErrorState, but the progress views become GONE and the success
     * views grow in. Once the success text finishes, the dialog dismisses after 1500 ms;
     * dismissAllowingStateLoss avoids throwing if state was already saved.
     */
    private void showSuccessAndDismiss(){
        final AnimatorListenerAdapter dismissListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissAllowingStateLoss();
                    }
                }, 1500);
            }
        };
        final AnimatorListenerAdapter showSuccessListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressBar.setVisibility(View.GONE);
                sendingText.setVisibility(View.GONE);

                successIcon.setVisibility(View.VISIBLE);
                successText.setVisibility(View.VISIBLE);

                successIcon.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .alpha(1f)
                    .setDuration(800)
                    .start();

                successText.animate()
                    .alpha(1f)
                    .setDuration(800)
                    .setListener(dismissListener)
                    .start();
            }
        };

        progressBar.animate()
            .alpha(0f)
            .setDuration(250)
            .start();

        sendingText.animate()
            .alpha(0f)
            .setDuration(250)
            .setListener(showSuccessListener)
            .start();

    }
}
