/*
 * Builds and binds one announcement history row. inflate creates the row from its layout and hands
 * the root to bind. bind looks up each required child by id, stops at the first one that is
 * absent, and otherwise keeps the play button and two text views as public fields. The card itself
 * is the root and is returned by getRoot.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import ar.com.soltator.ezturnscast.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textview.MaterialTextView;

import androidx.viewbinding.ViewBindings;

public final class AnnouncementItemBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton btnPlay;

  /**
   * Bound from the id tv_description. The field name differs from the id, so search by the id when
   * renaming in the layout.
   */
  @NonNull
  public final MaterialTextView descriptionText;

  @NonNull
  public final MaterialTextView tvTimestamp;

  /**
   * The argument order must match the call in bind. Both text views are MaterialTextView, so
   * swapping them would still compile and put each text in the other's field.
   */
  private AnnouncementItemBinding(@NonNull MaterialCardView rootView, @NonNull
                                  MaterialButton btnPlay, @NonNull
                                  AppCompatImageView ivRequestIcon, @NonNull
                                  MaterialCardView mcvItem, @NonNull
                                  MaterialTextView tvDescription, @NonNull
                                  MaterialTextView tvTimestamp) {
    this.rootView = rootView;
    this.btnPlay = btnPlay;
    this.descriptionText = tvDescription;
    this.tvTimestamp = tvTimestamp;
  }

  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static AnnouncementItemBinding inflate(@NonNull LayoutInflater inflater,
                                                @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with false lets the inflater build layout params from the parent without
    // adding the view. Adding is then done by hand below, so bind gets the same root either way.
    View root = inflater.inflate(R.layout.item_announcement_history, parent, false);
    // When attachToParent is true the parent must be non-null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AnnouncementItemBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds its resource id.
    int id;
    missingId: {
      id = R.id.btn_play;
      // findChildViewById returns null when nothing matches, and casting null is allowed. A view
      // of another class throws ClassCastException here instead of the missing-view error.
      MaterialButton btnPlay = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnPlay == null) {
        break missingId;
      }

      id = R.id.iv_request_icon;
      AppCompatImageView ivRequestIcon = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
      if (ivRequestIcon == null) {
        break missingId;
      }

      // The root is cast, not looked up. A root that is not a MaterialCardView throws
      // ClassCastException here, but only after the first two lookups have succeeded.
      MaterialCardView mcvItem = (MaterialCardView) rootView;

      id = R.id.tv_description;
      MaterialTextView tvDescription = (MaterialTextView) ViewBindings.findChildViewById(rootView, id);
      if (tvDescription == null) {
        break missingId;
      }

      id = R.id.tv_timestamp;
      MaterialTextView tvTimestamp = (MaterialTextView) ViewBindings.findChildViewById(rootView, id);
      if (tvTimestamp == null) {
        break missingId;
      }

      return new AnnouncementItemBinding((MaterialCardView) rootView, btnPlay, ivRequestIcon, mcvItem,
          tvDescription, tvTimestamp);
    }
    // getResourceName gives the package:type/entry form. For example, a missing play button yields
    // a message ending in ":id/btn_play".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
