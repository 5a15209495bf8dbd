/*
 * Wraps the dialog_share_check_in_invitation layout, which holds a title area, a close button, an
 * invitation selector frame and a ViewFlipper of two child screens. bind requires seven ids,
 * binding the two included screens with their own binding classes as it goes. Only the selector
 * frame, the new-invitation child binding and the flipper are kept as fields, but the other views
 * must still be present for bind to succeed.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;

import ar.com.soltator.ezturnscast.R;

import androidx.viewbinding.ViewBindings;

public final class DialogShareCheckInInvitationBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout invitationSelector;

  @NonNull
  public final CheckInDialogBinding shareInvitationNewChild;

  @NonNull
  public final ViewFlipper childrenFlipper;

  /**
   * All nine arguments must be non-null for bind to reach this point, but only three are stored.
   * Callers have no access to the close button, title text, barrier or the generated-request
   * binding through this holder.
   */
  private DialogShareCheckInInvitationBinding(@NonNull ConstraintLayout rootView,
      @NonNull Barrier title, @NonNull ConstraintLayout rootLayout,
      @NonNull FrameLayout invitationSelector, @NonNull ImageButton ibCloseSendCheckInRequest,
      @NonNull SendCheckInRequestGeneratedBinding sendCheckInRequestGenerated,
      @NonNull CheckInDialogBinding shareInvitationNewChild,
      @NonNull TextView tvDialogSendCheckInRequestTitle,
      @NonNull ViewFlipper childrenFlipper) {
    this.rootView = rootView;
    this.invitationSelector = invitationSelector;
    this.shareInvitationNewChild = shareInvitationNewChild;
    this.childrenFlipper = childrenFlipper;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogShareCheckInInvitationBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogShareCheckInInvitationBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true, parent must be non-null, because it is used directly in addView
    // after inflation.
    View root = inflater.inflate(R.layout.dialog_share_check_in_invitation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogShareCheckInInvitationBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The br_title barrier is checked first, so a layout missing both it and later views reports
      // br_title.
      id = R.id.br_title;
      Barrier title = (Barrier) ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // rootLayout is the same object as rootView. The cast runs after the barrier lookup succeeds
      // and before the other ids are searched.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      id = R.id.frm_invitation_selector;
      FrameLayout invitationSelector = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (invitationSelector == null) {
        break missingId;
      }

      id = R.id.ib_close_send_check_in_request;
      ImageButton ibCloseSendCheckInRequest = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (ibCloseSendCheckInRequest == null) {
        break missingId;
      }

      id = R.id.send_check_in_request_generated;
      View sendCheckInRequestGenerated = ViewBindings.findChildViewById(rootView, id);
      if (sendCheckInRequestGenerated == null) {
        break missingId;
      }
      // SendCheckInRequestGeneratedBinding.bind checks ten ids of its own and throws naming the
      // first one missing. A gap inside that child surfaces from here before
      // share_check_in_invitation_new_child is searched.
      SendCheckInRequestGeneratedBinding binding_sendCheckInRequestGenerated = SendCheckInRequestGeneratedBinding.bind(sendCheckInRequestGenerated);

      id = R.id.share_check_in_invitation_new_child;
      View shareInvitationNewChild = ViewBindings.findChildViewById(rootView, id);
      if (shareInvitationNewChild == null) {
        break missingId;
      }
      CheckInDialogBinding binding_shareInvitationNewChild = CheckInDialogBinding.bind(shareInvitationNewChild);

      id = R.id.tv_dialog_send_check_in_request_title;
      TextView tvDialogSendCheckInRequestTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvDialogSendCheckInRequestTitle == null) {
        break missingId;
      }

      id = R.id.vf_children;
      ViewFlipper childrenFlipper = (ViewFlipper) ViewBindings.findChildViewById(rootView, id);
      if (childrenFlipper == null) {
        break missingId;
      }

      // Reaching this line means all seven ids were found and both child bindings succeeded.
      return new DialogShareCheckInInvitationBinding((ConstraintLayout) rootView, title,
          rootLayout, invitationSelector, ibCloseSendCheckInRequest,
          binding_sendCheckInRequestGenerated, binding_shareInvitationNewChild,
          tvDialogSendCheckInRequestTitle, childrenFlipper);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
