/*
 * Checks that a given view, which must be a ConstraintLayout, has a child with id iv_icon. It
 * returns a binding when the child is found and throws naming the id when it is not.
 */
package ui.binding;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import ar.com.soltator.ezturnscast.R;

import androidx.viewbinding.ViewBindings;

public final class IconBinding {
  private IconBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView ivIcon) {
  }

  @NonNull
  public static IconBinding bind(@NonNull View rootView) {
    // Leaves the block when the view is missing; id then holds its resource id.
    int id;
    missingId: {
      id = R.id.iv_icon;
      ImageView ivIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (ivIcon == null) {
        break missingId;
      }

      // The root is cast only after iv_icon is found. A missing icon is therefore reported before
      // a wrong root class can throw ClassCastException.
      return new IconBinding((ConstraintLayout) rootView, ivIcon);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

}
