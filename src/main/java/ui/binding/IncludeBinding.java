package ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import ar.com.soltator.ezturnscast.R;

/**
 * Keeps no fields and has no getRoot. GalleryFragmentBinding binds it from its include, the slides
 * layout, so that bind fails when the slides list, its empty-state message or their children are
 * missing or have another type.
 */
public final class IncludeBinding {
  private IncludeBinding(@NonNull RelativeLayout rootView, @NonNull RelativeLayout addSlideMessage,
      @NonNull ImageView slideImage, @NonNull RecyclerView slidesList,
      @NonNull TextView titleText) {
  }

  /**
   * Requires add_slide_message, imageView, rv_slides and textView in that order, below a
   * RelativeLayout root. The first absent id is the one reported.
   */
  @NonNull
  public static IncludeBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds its resource id.
    int id;
    missingId: {
      id = R.id.add_slide_message;
      RelativeLayout addSlideMessage = ViewBindings.findChildViewById(rootView, id);
      if (addSlideMessage == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView slideImage = ViewBindings.findChildViewById(rootView, id);
      if (slideImage == null) {
        break missingId;
      }

      id = R.id.rv_slides;
      RecyclerView slidesList = ViewBindings.findChildViewById(rootView, id);
      if (slidesList == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // Throws ClassCastException if the included layout's root is not a RelativeLayout.
      return new IncludeBinding((RelativeLayout) rootView, addSlideMessage, slideImage,
          slidesList, titleText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
