/*
 * Wraps an already inflated visitor-ID form and gives typed, non-null access to its nine child
 * views. bind is the only way to get an instance: it looks up each view by id in a fixed order,
 * then hands them all to the private constructor together with the root. Any id lookup that finds
 * nothing stops the whole bind with a NullPointerException, so a binding never exists with some
 * fields unset. All fields are final, so they keep pointing at the same views for the life of the
 * binding.
 */
package databinding;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import ar.com.soltator.ezturnscast.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.otaliastudios.cameraview.CameraView;

/**
 * Holds the views of the kiosk visitor-ID form, activity_kiosk_child_register. It has no inflate;
 * ActivityKioskBinding binds it from its register include. The with_scan and only_scan variants
 * carry the same ids and only lend their constraints.
 */
public final class ActivityKioskChildRegisterBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnScanPermission;

  @NonNull
  public final MaterialButton btnSend;

  @NonNull
  public final CameraView cameraView;

  @NonNull
  public final TextInputEditText etVisitorId;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final View scanLine;

  @NonNull
  public final TextInputLayout tilVisitorId;

  @NonNull
  public final TextView tvIdMessage;

  /**
   * Private, so every argument has already passed the null checks in bind before it is stored.
   */
  private ActivityKioskChildRegisterBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnCancel, @NonNull MaterialButton btnScanPermission,
      @NonNull MaterialButton btnSend, @NonNull CameraView cameraView,
      @NonNull TextInputEditText etVisitorId, @NonNull ProgressBar progressBar,
      @NonNull View scanLine, @NonNull TextInputLayout tilVisitorId,
      @NonNull TextView tvIdMessage) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnScanPermission = btnScanPermission;
    this.btnSend = btnSend;
    this.cameraView = cameraView;
    this.etVisitorId = etVisitorId;
    this.progressBar = progressBar;
    this.scanLine = scanLine;
    this.tilVisitorId = tilVisitorId;
    this.tvIdMessage = tvIdMessage;
  }

  /**
   * Returns the same view that was passed to bind, cast to ConstraintLayout, so callers can show,
   * hide or measure the whole form through it.
   */
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityKioskChildRegisterBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds its resource id.
    int id;
    // The checks run in the order written, so only the first missing view is reported. For
    // example, if both btn_send and tv_id_message are absent, the exception names btn_send and the
    // later lookups never run.
    missingId: {
      id = R.id.btn_cancel;
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_scan_permission;
      MaterialButton btnScanPermission = ViewBindings.findChildViewById(rootView, id);
      if (btnScanPermission == null) {
        break missingId;
      }

      id = R.id.btn_send;
      MaterialButton btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      // findChildViewById is generic, so a view that has this id but is not a CameraView fails at
      // this assignment with a ClassCastException rather than at the null check.
      id = R.id.camera_view;
      CameraView cameraView = ViewBindings.findChildViewById(rootView, id);
      if (cameraView == null) {
        break missingId;
      }

      id = R.id.et_visitor_id;
      TextInputEditText etVisitorId = ViewBindings.findChildViewById(rootView, id);
      if (etVisitorId == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.scan_line;
      View scanLine = ViewBindings.findChildViewById(rootView, id);
      if (scanLine == null) {
        break missingId;
      }

      id = R.id.til_visitor_id;
      TextInputLayout tilVisitorId = ViewBindings.findChildViewById(rootView, id);
      if (tilVisitorId == null) {
        break missingId;
      }

      id = R.id.tv_id_message;
      TextView tvIdMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvIdMessage == null) {
        break missingId;
      }

      // Throws ClassCastException if the included layout's root is not a ConstraintLayout.
      return new ActivityKioskChildRegisterBinding((ConstraintLayout) rootView, btnCancel,
          btnScanPermission, btnSend, cameraView, etVisitorId, progressBar, scanLine,
          tilVisitorId, tvIdMessage);
    }
    // The message carries the full resource name of the id that was missing, in package:id/entry
    // form, which is easier to trace than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
