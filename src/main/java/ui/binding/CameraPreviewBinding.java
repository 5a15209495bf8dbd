/*
 * Binds the views of a camera preview screen that the caller has already inflated. bind checks six
 * child ids in a fixed order and throws on the first one absent. Otherwise it stores the two
 * buttons, the camera view, the watermark image, the scan line and the hint text as public fields.
 * There is no inflate or getRoot here, so the caller keeps the root and must pass a
 * ConstraintLayout.
 */
package ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import ar.com.soltator.ezturnscast.R;

import com.google.android.material.button.MaterialButton;
import com.otaliastudios.cameraview.CameraView;

import androidx.viewbinding.ViewBindings;

public final class CameraPreviewBinding {
  @NonNull
  public final MaterialButton btnBack;

  /**
   * Bound from btn_grant_permission under a different name, so search by the id when renaming.
   */
  @NonNull
  public final MaterialButton permissionButton;

  @NonNull
  public final CameraView cameraPreview;

  @NonNull
  public final ImageView ivPreviewWatermark;

  /**
   * Held as a plain View, so scan_line is not cast and any view class fits.
   */
  @NonNull
  public final View scanLine;

  /**
   * Bound from tv_show_url_hint.
   */
  @NonNull
  public final TextView hintText;

  /**
   * The argument order must match bind's call. Here tvShowUrlHint comes before scanLine, unlike
   * the field order above.
   */
  private CameraPreviewBinding(@NonNull ConstraintLayout rootView, @NonNull MaterialButton btnBack,
      @NonNull MaterialButton btnGrantPermission, @NonNull CameraView cvPreview,
      @NonNull ImageView ivPreviewWatermark, @NonNull TextView tvShowUrlHint,
      @NonNull View scanLine) {
    this.btnBack = btnBack;
    this.permissionButton = btnGrantPermission;
    this.cameraPreview = cvPreview;
    this.ivPreviewWatermark = ivPreviewWatermark;
    this.hintText = tvShowUrlHint;
    this.scanLine = scanLine;
  }

  @NonNull
  public static CameraPreviewBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds its resource id.
    int id;
    missingId: {
      id = R.id.btn_back;
      MaterialButton btnBack = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_grant_permission;
      MaterialButton btnGrantPermission = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnGrantPermission == null) {
        break missingId;
      }

      id = R.id.cv_preview;
      CameraView cvPreview = (CameraView) ViewBindings.findChildViewById(rootView, id);
      if (cvPreview == null) {
        break missingId;
      }

      id = R.id.iv_preview_watermark;
      ImageView ivPreviewWatermark = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (ivPreviewWatermark == null) {
        break missingId;
      }

      id = R.id.scan_line;
      View scanLine = ViewBindings.findChildViewById(rootView, id);
      if (scanLine == null) {
        break missingId;
      }

      id = R.id.tv_show_url_hint;
      TextView tvShowUrlHint = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvShowUrlHint == null) {
        break missingId;
      }

      // The root is cast only after all six lookups succeed. A root of the wrong class with every
      // child present therefore throws ClassCastException, not the missing-view error.
      return new CameraPreviewBinding((ConstraintLayout) rootView, btnBack, btnGrantPermission,
          cvPreview, ivPreviewWatermark, tvShowUrlHint, scanLine);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

}
