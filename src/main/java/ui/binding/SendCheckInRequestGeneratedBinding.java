/*
 * Checks that a check-in request layout contains all its expected views: four buttons, two
 * guidelines, a QR image, an enable switch and a URL text. The returned object keeps no references
 * to them, so a successful bind only tells the caller that the structure is complete. It is used
 * by DialogShareCheckInInvitationBinding.bind on its send_check_in_request_generated child.
 */
package ui.binding;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import ar.com.soltator.ezturnscast.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textview.MaterialTextView;

import androidx.viewbinding.ViewBindings;

public final class SendCheckInRequestGeneratedBinding {
  /**
   * The constructor body is empty. None of the eleven arguments is stored, and the class has no
   * fields or getRoot.
   */
  private SendCheckInRequestGeneratedBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnCopyCheckInLink,
      @NonNull MaterialButton btnDeleteCheckInRequest,
      @NonNull MaterialButton btnShareCheckInLink,
      @NonNull MaterialButton btnShareCheckInQrCode, @NonNull ConstraintLayout rootLayout,
      @NonNull Guideline glDialogForwardEnd, @NonNull Guideline glDialogForwardStart,
      @NonNull ImageView ivQrCode, @NonNull SwitchMaterial swcCheckInInvitationEnabled,
      @NonNull MaterialTextView tvCheckInUrl) {
  }

  @NonNull
  public static SendCheckInRequestGeneratedBinding bind(@NonNull View rootView) {
    int id;
    // Ten ids are checked in order, and the first null lookup ends the block with id pointing at
    // the missing view.
    missingId: {
      id = R.id.btn_copy_check_in_link;
      MaterialButton btnCopyCheckInLink = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnCopyCheckInLink == null) {
        break missingId;
      }

      id = R.id.btn_delete_check_in_request;
      MaterialButton btnDeleteCheckInRequest = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteCheckInRequest == null) {
        break missingId;
      }

      id = R.id.btn_share_check_in_link;
      MaterialButton btnShareCheckInLink = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnShareCheckInLink == null) {
        break missingId;
      }

      id = R.id.btn_share_check_in_qr_code;
      MaterialButton btnShareCheckInQrCode = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnShareCheckInQrCode == null) {
        break missingId;
      }

      // The root is cast after the four button lookups. A root that is not a ConstraintLayout
      // fails with ClassCastException before the guidelines are searched.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      id = R.id.gl_dialog_forward_end;
      Guideline glDialogForwardEnd = (Guideline) ViewBindings.findChildViewById(rootView, id);
      if (glDialogForwardEnd == null) {
        break missingId;
      }

      id = R.id.gl_dialog_forward_start;
      Guideline glDialogForwardStart = (Guideline) ViewBindings.findChildViewById(rootView, id);
      if (glDialogForwardStart == null) {
        break missingId;
      }

      id = R.id.iv_qr_code;
      ImageView ivQrCode = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (ivQrCode == null) {
        break missingId;
      }

      id = R.id.swc_check_in_invitation_enabled;
      SwitchMaterial swcCheckInInvitationEnabled = (SwitchMaterial) ViewBindings.findChildViewById(rootView, id);
      if (swcCheckInInvitationEnabled == null) {
        break missingId;
      }

      id = R.id.tv_check_in_url;
      MaterialTextView tvCheckInUrl = (MaterialTextView) ViewBindings.findChildViewById(rootView, id);
      if (tvCheckInUrl == null) {
        break missingId;
      }

      // This line is reached only when all ten views exist and the root is a ConstraintLayout.
      return new SendCheckInRequestGeneratedBinding((ConstraintLayout) rootView,
          btnCopyCheckInLink, btnDeleteCheckInRequest, btnShareCheckInLink,
          btnShareCheckInQrCode, rootLayout, glDialogForwardEnd, glDialogForwardStart,
          ivQrCode, swcCheckInInvitationEnabled, tvCheckInUrl);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
