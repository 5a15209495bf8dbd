/*
 * Creates and binds one plan tier row. Either inflate overload builds the row from its layout and
 * passes it to bind. bind requires the radio button and three text views, throws naming the first
 * absent id, and exposes them as public fields, with the ConstraintLayout root returned by
 * getRootView.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import ar.com.soltator.ezturnscast.R;

import androidx.viewbinding.ViewBindings;

public final class PlanTierItemBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Bound from rb_selected under a different name, so search by the id when renaming.
   */
  @NonNull
  public final RadioButton selectedRadio;

  @NonNull
  public final TextView tvCaption;

  @NonNull
  public final TextView tvDetails;

  @NonNull
  public final TextView tvTitle;

  /**
   * Three TextView arguments share a type. Their order must match bind's call exactly, or texts
   * land in the wrong fields without any compile error.
   */
  private PlanTierItemBinding(@NonNull ConstraintLayout rootView, @NonNull RadioButton rbSelected,
      @NonNull TextView tvCaption, @NonNull TextView tvDetails, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.selectedRadio = rbSelected;
    this.tvCaption = tvCaption;
    this.tvDetails = tvDetails;
    this.tvTitle = tvTitle;
  }

  /**
   * This class is not a View, so this method does not override View.getRootView. It returns the
   * root of this row.
   */
  @NonNull
  public ConstraintLayout getRootView() {
    return rootView;
  }

  @NonNull
  public static PlanTierItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no parent to build layout params from, so the root
    // starts without them. Nothing is added anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlanTierItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_plan_tier, parent, false);
    // attachToParent true requires a non-null parent, or addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlanTierItemBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds its resource id.
    int id;
    missingId: {
      id = R.id.rb_selected;
      RadioButton rbSelected = (RadioButton) ViewBindings.findChildViewById(rootView, id);
      if (rbSelected == null) {
        break missingId;
      }

      id = R.id.tv_caption;
      TextView tvCaption = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvCaption == null) {
        break missingId;
      }

      id = R.id.tv_details;
      TextView tvDetails = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvDetails == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root is cast only after all four children are found. A root of another class then
      // throws ClassCastException.
      return new PlanTierItemBinding((ConstraintLayout) rootView, rbSelected, tvCaption, tvDetails,
          tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
