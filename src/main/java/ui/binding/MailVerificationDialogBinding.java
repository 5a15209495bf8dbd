/*
 * Inflates or binds the mail verification dialog layout. It keeps references to the check-inbox,
 * resend and menu buttons and the message text, plus the root through getRoot. inflate creates the
 * view tree and hands it to bind, which resolves five IDs in a fixed order and throws on the first
 * absent one.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import ar.com.soltator.ezturnscast.R;

import com.google.android.material.button.MaterialButton;

import androidx.viewbinding.ViewBindings;

public final class MailVerificationDialogBinding {
    /**
     * Private, so the layout root is reachable only through getRoot.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final MaterialButton checkInboxButton;

    @NonNull
    public final MaterialButton resendButton;

    @NonNull
    public final ImageButton menuButton;

    @NonNull
    public final TextView messageText;

    private MailVerificationDialogBinding(@NonNull ConstraintLayout rootView,
                                          @NonNull MaterialButton checkInboxButton,
                                          @NonNull MaterialButton resendButton,
                                          @NonNull ImageButton menuButton,
                                          @NonNull TextView messageText,
                                          @NonNull TextView titleText) {
        this.rootView = rootView;
        this.checkInboxButton = checkInboxButton;
        this.resendButton = resendButton;
        this.menuButton = menuButton;
        this.messageText = messageText;
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    /**
     * parent may be null only when attachToParent is false. With attachToParent true and a null
     * parent, addView is called on null and throws.
     */
    @NonNull
    public static MailVerificationDialogBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false lets the inflater use parent to build layout params without attaching the
        // view. Attaching happens below only when requested, so the view is added at most once.
        View view = inflater.inflate(R.layout.dialog_mail_verification, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }

        // bind runs after any attachment, so when bind throws on a missing ID the inflated view
        // has already been added to parent.
        return bind(view);
    }

    /**
     * Lookups run in the order check-inbox, resend, menu, message, title. Each returns null when
     * no child carries the ID, and the first null produces a NullPointerException naming that
     * resource. The root must be a ConstraintLayout for the cast in the final step.
     */
    @NonNull
    public static MailVerificationDialogBinding bind(@NonNull View rootView) {
        MaterialButton checkInboxButton = (MaterialButton) ViewBindings.findChildViewById(rootView, R.id.btn_check_inbox);
        if (checkInboxButton == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.btn_check_inbox));
        } else {
            MaterialButton resendButton = (MaterialButton) ViewBindings.findChildViewById(rootView, R.id.btn_resend);
            if (resendButton == null) {
                throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.btn_resend));
            } else {
                ImageButton menuButton = (ImageButton) ViewBindings.findChildViewById(rootView, R.id.ib_menu);
                if (menuButton == null) {
                    throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.ib_menu));
                } else {
                    TextView messageText = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_message);
                    if (messageText == null) {
                        throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.tv_message));
                    } else {
                        TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_title);
                        if (titleText == null) {
                            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.tv_title));
                        } else {
                            return new MailVerificationDialogBinding((ConstraintLayout) rootView, checkInboxButton, resendButton, menuButton, messageText, titleText);
                        }
                    }
                }
            }
        }
    }
}
