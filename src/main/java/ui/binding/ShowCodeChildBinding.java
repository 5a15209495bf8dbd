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
 * Handles for the wizard page that shows the code to type on the display, with a spinner and a
 * loading text while the code is created. It keeps no root and has no inflate; DisplayWizardBinding
 * binds it from show_code_child.
 */
public final class ShowCodeChildBinding {
  @NonNull
  public final MaterialButton backButton;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView codeText;

  @NonNull
  public final TextView codeHint;

  @NonNull
  public final TextView codeTitle;

  @NonNull
  public final TextView loadingText;

  private ShowCodeChildBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton backButton, @NonNull ProgressBar progressBar,
      @NonNull TextView codeText, @NonNull TextView codeHint, @NonNull TextView codeTitle,
      @NonNull TextView loadingText) {
    this.backButton = backButton;
    this.progressBar = progressBar;
    this.codeText = codeText;
    this.codeHint = codeHint;
    this.codeTitle = codeTitle;
    this.loadingText = loadingText;
  }

  /**
   * All six ids must exist below rootView. The first absent id in this order is the one reported.
   */
  @NonNull
  public static ShowCodeChildBinding bind(@NonNull View rootView) {
    // Any required child that is missing breaks out to the exception below.
    int id;
    missingId: {
      id = R.id.btn_back;
      MaterialButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.pb_code;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tv_code;
      TextView codeText = ViewBindings.findChildViewById(rootView, id);
      if (codeText == null) {
        break missingId;
      }

      id = R.id.tv_code_hint;
      TextView codeHint = ViewBindings.findChildViewById(rootView, id);
      if (codeHint == null) {
        break missingId;
      }

      id = R.id.tv_code_title;
      TextView codeTitle = ViewBindings.findChildViewById(rootView, id);
      if (codeTitle == null) {
        break missingId;
      }

      id = R.id.tv_loading;
      TextView loadingText = ViewBindings.findChildViewById(rootView, id);
      if (loadingText == null) {
        break missingId;
      }

      // Throws ClassCastException if the included layout's root is not a ConstraintLayout.
      return new ShowCodeChildBinding((ConstraintLayout) rootView, backButton, progressBar,
          codeText, codeHint, codeTitle, loadingText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
