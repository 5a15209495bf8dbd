package ui.binding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import ar.com.soltator.ezturnscast.R;

import com.google.android.material.button.MaterialButton;

/**
 * Handles for the wizard page shown once a display is connected. It keeps no root and has no
 * inflate; DisplayWizardBinding and DialogQrDisplayWizardBinding bind it from success_child. The
 * title is required but not kept.
 */
public final class SuccessChildBinding {
  @NonNull
  public final MaterialButton closeButton;

  @NonNull
  public final MaterialButton displaySettingsButton;

  private SuccessChildBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton closeButton, @NonNull MaterialButton displaySettingsButton,
      @NonNull TextView titleText) {
    this.closeButton = closeButton;
    this.displaySettingsButton = displaySettingsButton;
  }

  /**
   * All three ids must exist below rootView. The first absent id in this order is the one
   * reported.
   */
  @NonNull
  public static SuccessChildBinding bind(@NonNull View rootView) {
    // Any required child that is missing breaks out to the exception below.
    int id;
    missingId: {
      id = R.id.btn_close;
      MaterialButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.btn_display_settings;
      MaterialButton displaySettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (displaySettingsButton == null) {
        break missingId;
      }

      id = R.id.tv_success_title;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // Throws ClassCastException if the included layout's root is not a ConstraintLayout.
      return new SuccessChildBinding((ConstraintLayout) rootView, closeButton,
          displaySettingsButton, titleText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
