package ui.binding;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import ar.com.soltator.ezturnscast.R;

import com.google.android.material.button.MaterialButton;

/**
 * Keeps only retryButton. The progress bar and title must still exist or bind throws. It checks
 * the same three ids as CastingStatusBinding, so one layout shape satisfies both.
 */
public final class CastingChildBinding {
  @NonNull
  public final MaterialButton retryButton;

  private CastingChildBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton cancelButton,
      @NonNull ProgressBar progressBar, @NonNull TextView warningTitle) {
    this.retryButton = cancelButton;
  }

  @NonNull
  public static CastingChildBinding bind(@NonNull View rootView) {
    // Any required child that is missing breaks out to the exception below.
    int id;
    // When several views are missing, btn_cancel is reported first, then pb_casting, then
    // tv_display_warning_title.
    missingId: {
      id = R.id.btn_cancel;
      MaterialButton cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.pb_casting;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tv_display_warning_title;
      TextView warningTitle = ViewBindings.findChildViewById(rootView, id);
      if (warningTitle == null) {
        break missingId;
      }

      return new CastingChildBinding((ConstraintLayout) rootView, cancelButton, progressBar,
          warningTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
