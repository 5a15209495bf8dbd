/*
 * Binds the casting-status panel. bind looks up the cancel button, the progress bar and the
 * warning title under the given root, in that order. It throws naming the first absent id, or
 * returns an instance holding the button and the title.
 */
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
 * Checks the same three ids as CastingChildBinding, but exposes warningTitle as well as
 * helpButton.
 */
public final class CastingStatusBinding {
  @NonNull
  public final MaterialButton helpButton;

  @NonNull
  public final TextView warningTitle;

  private CastingStatusBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton cancelButton,
      @NonNull ProgressBar progressBar, @NonNull TextView warningTitle) {
    // helpButton holds whatever view sits under R.id.btn_cancel; no separate id is looked up for
    // it.
    this.helpButton = cancelButton;
    this.warningTitle = warningTitle;
  }

  @NonNull
  public static CastingStatusBinding bind(@NonNull View rootView) {
    // Any required child that is missing breaks out to the exception below.
    int id;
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

      // The root must be a ConstraintLayout, or the cast throws ClassCastException after all three
      // lookups have passed.
      return new CastingStatusBinding((ConstraintLayout) rootView, cancelButton, progressBar,
          warningTitle);
    }
    // id is still set to the lookup that returned null. For example, it is pb_casting when the
    // button is found but the progress bar is not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
