/*
 * Inflates and binds the volume popup layout. inflate builds the tree from popup_volume,
 * optionally adds it to the given parent and hands it to bind. bind requires the down icon, the up
 * icon and the slider, in that order, and keeps the root and the slider.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import ar.com.soltator.ezturnscast.R;

import com.google.android.material.slider.Slider;

public final class VolumePopupBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Slider slider;

  private VolumePopupBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView volumeDownIcon, @NonNull ImageView volumeUpIcon,
      @NonNull Slider slider) {
    this.rootView = rootView;
    this.slider = slider;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * This is the only inflate overload. Pass a null parent with false to get a detached tree;
   * attachToParent true needs a non-null parent.
   */
  @NonNull
  public static VolumePopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that the addView below is the single place where the root is
    // attached.
    View root = inflater.inflate(R.layout.popup_volume, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VolumePopupBinding bind(@NonNull View rootView) {
    // Any required child that is missing breaks out to the exception below.
    int id;
    missingId: {
      id = R.id.iv_volume_down;
      ImageView volumeDownIcon = ViewBindings.findChildViewById(rootView, id);
      if (volumeDownIcon == null) {
        break missingId;
      }

      id = R.id.iv_volume_up;
      ImageView volumeUpIcon = ViewBindings.findChildViewById(rootView, id);
      if (volumeUpIcon == null) {
        break missingId;
      }

      id = R.id.sld_volume;
      Slider slider = ViewBindings.findChildViewById(rootView, id);
      if (slider == null) {
        break missingId;
      }

      // All three ids must resolve and the root must be a ConstraintLayout, or the cast throws
      // ClassCastException.
      return new VolumePopupBinding((ConstraintLayout) rootView, volumeDownIcon, volumeUpIcon,
          slider);
    }
    // id holds the lookup that returned null. For example, it is sld_volume when both icons exist
    // but the slider does not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
