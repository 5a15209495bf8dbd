/*
 * Creates and binds the gallery screen. inflate builds it from its layout and delegates to bind,
 * which checks nine child ids in order, binds the included sub-layout through IncludeBinding, and
 * throws naming the first absent id. The floating action menu, its two menu buttons and the delay
 * label must exist, but they are not exposed as fields. getRoot returns the ConstraintLayout root.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import ar.com.soltator.ezturnscast.R;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import androidx.viewbinding.ViewBindings;

public final class GalleryFragmentBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * This is the Material FloatingActionButton from the import. The menu buttons in bind share that
   * simple name but come from another library, so they are written fully qualified.
   */
  @NonNull
  public final FloatingActionButton fabAddPicture;

  /**
   * A child binding for the view with id include, built by IncludeBinding.bind on that view.
   */
  @NonNull
  public final IncludeBinding include;

  @NonNull
  public final ProgressBar pbGallery;

  @NonNull
  public final Spinner spnSlidesDelay;

  /**
   * A plain View bound from vw_gallery_overlay, with no cast.
   */
  @NonNull
  public final View vwGalleryOverlay;

  /**
   * The order must match bind's call. The root appears both first and as constraintLayout, and two
   * arguments are the same fully qualified button type, so a swap would still compile.
   */
  private GalleryFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull FloatingActionsMenu addFAB,
      @NonNull com.getbase.floatingactionbutton.FloatingActionButton addFromGalleryFAB,
      @NonNull FloatingActionButton fabAddPicture, @NonNull IncludeBinding include,
      @NonNull ProgressBar pbGallery, @NonNull ConstraintLayout constraintLayout,
      @NonNull Spinner spnSlidesDelay,
      @NonNull com.getbase.floatingactionbutton.FloatingActionButton takePictureFAB,
      @NonNull TextView tvSlidesDelayLabel, @NonNull View vwGalleryOverlay) {
    this.rootView = rootView;
    this.fabAddPicture = fabAddPicture;
    this.include = include;
    this.pbGallery = pbGallery;
    this.spnSlidesDelay = spnSlidesDelay;
    this.vwGalleryOverlay = vwGalleryOverlay;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GalleryFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with false lets the inflater build layout params for the root without
    // attaching it. The root is then added by hand only on request.
    View root = inflater.inflate(R.layout.fragment_gallery, parent, false);
    // attachToParent true requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GalleryFragmentBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds its resource id.
    int id;
    missingId: {
      id = R.id.addFAB;
      FloatingActionsMenu addFAB = (FloatingActionsMenu) ViewBindings.findChildViewById(rootView, id);
      if (addFAB == null) {
        break missingId;
      }

      id = R.id.addFromGalleryFAB;
      com.getbase.floatingactionbutton.FloatingActionButton addFromGalleryFAB =
          (com.getbase.floatingactionbutton.FloatingActionButton) ViewBindings.findChildViewById(rootView, id);
      if (addFromGalleryFAB == null) {
        break missingId;
      }

      id = R.id.fab_add_picture;
      FloatingActionButton fabAddPicture = (FloatingActionButton) ViewBindings.findChildViewById(rootView, id);
      if (fabAddPicture == null) {
        break missingId;
      }

      id = R.id.include;
      // The include is first found as a plain View. A missing include therefore reports its own id
      // before IncludeBinding.bind is ever reached.
      View include = ViewBindings.findChildViewById(rootView, id);
      if (include == null) {
        break missingId;
      }
      // This runs before pb_gallery and the later ids are checked. Any exception from
      // IncludeBinding.bind surfaces ahead of a later missing-view error.
      IncludeBinding binding_include = IncludeBinding.bind(include);

      id = R.id.pb_gallery;
      ProgressBar pbGallery = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (pbGallery == null) {
        break missingId;
      }

      // The root is cast after five lookups. A root of another class that has those children
      // throws ClassCastException here.
      ConstraintLayout constraintLayout = (ConstraintLayout) rootView;

      id = R.id.spn_slides_delay;
      Spinner spnSlidesDelay = (Spinner) ViewBindings.findChildViewById(rootView, id);
      if (spnSlidesDelay == null) {
        break missingId;
      }

      id = R.id.takePictureFAB;
      com.getbase.floatingactionbutton.FloatingActionButton takePictureFAB =
          (com.getbase.floatingactionbutton.FloatingActionButton) ViewBindings.findChildViewById(rootView, id);
      if (takePictureFAB == null) {
        break missingId;
      }

      id = R.id.tv_slides_delay_label;
      TextView tvSlidesDelayLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvSlidesDelayLabel == null) {
        break missingId;
      }

      id = R.id.vw_gallery_overlay;
      View vwGalleryOverlay = ViewBindings.findChildViewById(rootView, id);
      if (vwGalleryOverlay == null) {
        break missingId;
      }

      return new GalleryFragmentBinding(constraintLayout, addFAB, addFromGalleryFAB,
          fabAddPicture, binding_include, pbGallery, constraintLayout, spnSlidesDelay,
          takePictureFAB, tvSlidesDelayLabel, vwGalleryOverlay);
    }
    // Ids here keep their mixed case, so a missing menu reports a name ending in ":id/addFAB".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
