package ui.binding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import ar.com.soltator.ezturnscast.R;

import com.google.android.material.button.MaterialButton;

/**
 * Handles for the wizard page that warns that the display is not signed in yet. It keeps no root
 * and has no inflate; DisplayWizardBinding binds it from warning_child. The title is required but
 * not kept.
 */
public final class WarningChildBinding {
  @NonNull
  public final MaterialButton backButton;

  @NonNull
  public final MaterialButton doneButton;

  private WarningChildBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton backButton, @NonNull MaterialButton doneButton,
      @NonNull TextView titleText) {
    this.backButton = backButton;
    this.doneButton = doneButton;
  }

  /**
   * All three ids must exist below rootView. The first absent id in this order is the one
   * reported.
   */
  @NonNull
  public static WarningChildBinding bind(@NonNull View rootView) {
    // Any required child that is missing breaks out to the exception below.
    int id;
    missingId: {
      id = R.id.btn_back;
      MaterialButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.btn_done;
      MaterialButton doneButton = ViewBindings.findChildViewById(rootView, id);
      if (doneButton == null) {
        break missingId;
      }

      id = R.id.tv_warning_title;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // Throws ClassCastException if the included layout's root is not a ConstraintLayout.
      return new WarningChildBinding((ConstraintLayout) rootView, backButton, doneButton,
          titleText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
