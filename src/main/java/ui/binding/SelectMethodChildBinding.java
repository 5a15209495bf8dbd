package ui.binding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import ar.com.soltator.ezturnscast.R;

import com.google.android.material.button.MaterialButton;

/**
 * Handles for the first page of both display wizards, where the user picks how to connect a
 * display. It keeps no root and has no inflate; DisplayWizardBinding and
 * DialogQrDisplayWizardBinding bind it from select_method_child. The title is required but not
 * kept.
 */
public final class SelectMethodChildBinding {
  @NonNull
  public final MaterialButton castButton;

  @NonNull
  public final MaterialButton codeButton;

  @NonNull
  public final MaterialButton continueButton;

  @NonNull
  public final MaterialButton displaySettingsButton;

  @NonNull
  public final ImageButton menuButton;

  private SelectMethodChildBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton castButton, @NonNull MaterialButton codeButton,
      @NonNull MaterialButton continueButton, @NonNull MaterialButton displaySettingsButton,
      @NonNull ImageButton menuButton, @NonNull TextView titleText) {
    this.castButton = castButton;
    this.codeButton = codeButton;
    this.continueButton = continueButton;
    this.displaySettingsButton = displaySettingsButton;
    this.menuButton = menuButton;
  }

  /**
   * All six ids must exist below rootView. The first absent id in this order is the one reported.
   */
  @NonNull
  public static SelectMethodChildBinding bind(@NonNull View rootView) {
    // Any required child that is missing breaks out to the exception below.
    int id;
    missingId: {
      id = R.id.btn_cast;
      MaterialButton castButton = ViewBindings.findChildViewById(rootView, id);
      if (castButton == null) {
        break missingId;
      }

      id = R.id.btn_code;
      MaterialButton codeButton = ViewBindings.findChildViewById(rootView, id);
      if (codeButton == null) {
        break missingId;
      }

      id = R.id.btn_continue;
      MaterialButton continueButton = ViewBindings.findChildViewById(rootView, id);
      if (continueButton == null) {
        break missingId;
      }

      id = R.id.btn_display_settings;
      MaterialButton displaySettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (displaySettingsButton == null) {
        break missingId;
      }

      id = R.id.ib_menu;
      ImageButton menuButton = ViewBindings.findChildViewById(rootView, id);
      if (menuButton == null) {
        break missingId;
      }

      id = R.id.tv_select_method_title;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // Throws ClassCastException if the included layout's root is not a ConstraintLayout.
      return new SelectMethodChildBinding((ConstraintLayout) rootView, castButton, codeButton,
          continueButton, displaySettingsButton, menuButton, titleText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
