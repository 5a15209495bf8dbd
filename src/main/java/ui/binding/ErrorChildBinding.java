/*
 * Binds the error panel that DisplayWizardBinding finds under error_child. bind requires two
 * guidelines, a warning image and an error title under the given root, and throws naming the first
 * that is absent. Otherwise it keeps only the title, in errorTitle.
 */
package ui.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBindings;

import ar.com.soltator.ezturnscast.R;

public final class ErrorChildBinding {
  @NonNull
  public final AppCompatTextView errorTitle;

  private ErrorChildBinding(@NonNull ConstraintLayout rootView, @NonNull Guideline glEnd,
      @NonNull Guideline glStart, @NonNull AppCompatImageView ivDisplayWarning,
      @NonNull AppCompatTextView errorTitle) {
    this.errorTitle = errorTitle;
  }

  @NonNull
  public static ErrorChildBinding bind(@NonNull View rootView) {
    // Any required child that is missing breaks out to the exception below.
    int id;
    missingId: {
      // The guidelines are checked first, so a layout lacking gl_end is reported as gl_end even if
      // the title is missing too.
      id = R.id.gl_end;
      Guideline glEnd = ViewBindings.findChildViewById(rootView, id);
      if (glEnd == null) {
        break missingId;
      }

      id = R.id.gl_start;
      Guideline glStart = ViewBindings.findChildViewById(rootView, id);
      if (glStart == null) {
        break missingId;
      }

      id = R.id.iv_display_warning;
      AppCompatImageView ivDisplayWarning = ViewBindings.findChildViewById(rootView, id);
      if (ivDisplayWarning == null) {
        break missingId;
      }

      id = R.id.tv_display_error_title;
      AppCompatTextView errorTitle = ViewBindings.findChildViewById(rootView, id);
      if (errorTitle == null) {
        break missingId;
      }

      // Casting the root to ConstraintLayout throws ClassCastException for any other root type,
      // after all four lookups have succeeded.
      return new ErrorChildBinding((ConstraintLayout) rootView, glEnd, glStart, ivDisplayWarning,
          errorTitle);
    }
    // getResourceName turns the failed id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
