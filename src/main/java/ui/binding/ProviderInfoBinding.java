/*
 * Binds a provider information screen that the caller has already inflated. bind requires five
 * child ids in order, throws naming the first missing one, and otherwise exposes the back button,
 * the provider image, the hint text and the sign-in id text. The display code label must be
 * present but has no field. The root must be a ConstraintLayout.
 */
package ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import ar.com.soltator.ezturnscast.R;

import com.google.android.material.button.MaterialButton;

import androidx.viewbinding.ViewBindings;

public final class ProviderInfoBinding {
  @NonNull
  public final MaterialButton btnBack;

  /**
   * Bound from iv_provider under a different name.
   */
  @NonNull
  public final ImageView providerIcon;

  @NonNull
  public final TextView hintText;

  @NonNull
  public final TextView tvSignInId;

  /**
   * tvDisplayCodeLabel, showUrlHint and tvSignInId are all TextViews, so their order must match
   * bind's call. A swap would compile and put the wrong view into hintText or tvSignInId.
   */
  private ProviderInfoBinding(@NonNull ConstraintLayout rootView, @NonNull MaterialButton btnBack,
                              @NonNull ImageView ivProvider, @NonNull TextView tvDisplayCodeLabel,
                              @NonNull TextView showUrlHint, @NonNull TextView tvSignInId) {
    this.btnBack = btnBack;
    this.providerIcon = ivProvider;
    this.hintText = showUrlHint;
    this.tvSignInId = tvSignInId;
  }

  @NonNull
  public static ProviderInfoBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds its resource id.
    int id;
    missingId: {
      id = R.id.btn_back;
      MaterialButton btnBack = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.iv_provider;
      ImageView ivProvider = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (ivProvider == null) {
        break missingId;
      }

      id = R.id.tv_display_code_label;
      TextView tvDisplayCodeLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvDisplayCodeLabel == null) {
        break missingId;
      }

      id = R.id.tv_show_url_hint;
      // The field hintText maps to the id tv_show_url_hint. Because the names differ, search by
      // id when renaming.
      TextView showUrlHint = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (showUrlHint == null) {
        break missingId;
      }

      id = R.id.tv_sign_in_id;
      TextView tvSignInId = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvSignInId == null) {
        break missingId;
      }

      // The root is cast after all five lookups. A root of another class throws ClassCastException
      // rather than the missing-view error.
      return new ProviderInfoBinding((ConstraintLayout) rootView, btnBack, ivProvider,
          tvDisplayCodeLabel, showUrlHint, tvSignInId);
    }
    // Only the first absent id in lookup order is named. For example, if both iv_provider and
    // tv_sign_in_id are missing, the message names iv_provider.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

}
