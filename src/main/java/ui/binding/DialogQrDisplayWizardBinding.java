/*
 * Wraps the dialog_qr_display_wizard layout: a ViewFlipper plus seven included pages, each wrapped
 * in its own binding class. bind finds each page's view by id, then immediately binds it with that
 * page's binding, so the wizard holder is built only after every page is bound. Callers flip pages
 * through flipper and reach page contents through the nested bindings. Only the three-argument
 * inflate exists here, so callers must always state parent and attachment.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import ar.com.soltator.ezturnscast.R;

import androidx.viewbinding.ViewBindings;

public final class DialogQrDisplayWizardBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CastDiscoveryChildBinding deviceListPage;

  @NonNull
  public final ErrorChildBinding errorChild;

  @NonNull
  public final CastingStatusBinding progressPage;

  @NonNull
  public final CameraPreviewBinding scanPage;

  @NonNull
  public final SelectMethodChildBinding startPage;

  @NonNull
  public final SuccessChildBinding successChild;

  @NonNull
  public final ViewFlipper flipper;

  @NonNull
  public final DisplayWarningBinding warningChild;

  /**
   * Several fields are renamed from their ids: cast_discovery_child becomes deviceListPage,
   * progress_child becomes progressPage, scan_qr_child becomes scanPage and select_method_child
   * becomes startPage. The other pages keep names close to their ids.
   */
  private DialogQrDisplayWizardBinding(@NonNull ConstraintLayout rootView,
      @NonNull CastDiscoveryChildBinding castDiscoveryChild,
      @NonNull ErrorChildBinding errorChild, @NonNull CastingStatusBinding progressChild,
      @NonNull CameraPreviewBinding scanQrChild, @NonNull SelectMethodChildBinding selectMethodChild,
      @NonNull SuccessChildBinding successChild, @NonNull ViewFlipper viewFlipper,
      @NonNull DisplayWarningBinding warningChild) {
    this.rootView = rootView;
    this.deviceListPage = castDiscoveryChild;
    this.errorChild = errorChild;
    this.progressPage = progressChild;
    this.scanPage = scanQrChild;
    this.startPage = selectMethodChild;
    this.successChild = successChild;
    this.flipper = viewFlipper;
    this.warningChild = warningChild;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogQrDisplayWizardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets parent for layout params only. With attachToParent true, parent must be
    // non-null, since addView is called on it directly.
    View root = inflater.inflate(R.layout.dialog_qr_display_wizard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogQrDisplayWizardBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Pages are checked in this order, and each one is bound before the next id is searched. If
      // a page's own bind throws, that exception leaves this method and the later pages are never
      // looked up.
      id = R.id.cast_discovery_child;
      View castDiscoveryChild = ViewBindings.findChildViewById(rootView, id);
      if (castDiscoveryChild == null) {
        break missingId;
      }
      // Binding happens right after the null check, so the nested binding receives the page's root
      // view, not the wizard root.
      CastDiscoveryChildBinding binding_castDiscoveryChild = CastDiscoveryChildBinding.bind(castDiscoveryChild);

      id = R.id.error_child;
      View errorChild = ViewBindings.findChildViewById(rootView, id);
      if (errorChild == null) {
        break missingId;
      }
      ErrorChildBinding binding_errorChild = ErrorChildBinding.bind(errorChild);

      id = R.id.progress_child;
      View progressChild = ViewBindings.findChildViewById(rootView, id);
      if (progressChild == null) {
        break missingId;
      }
      CastingStatusBinding binding_progressChild = CastingStatusBinding.bind(progressChild);

      id = R.id.scan_qr_child;
      View scanQrChild = ViewBindings.findChildViewById(rootView, id);
      if (scanQrChild == null) {
        break missingId;
      }
      CameraPreviewBinding binding_scanQrChild = CameraPreviewBinding.bind(scanQrChild);

      id = R.id.select_method_child;
      View selectMethodChild = ViewBindings.findChildViewById(rootView, id);
      if (selectMethodChild == null) {
        break missingId;
      }
      SelectMethodChildBinding binding_selectMethodChild = SelectMethodChildBinding.bind(selectMethodChild);

      id = R.id.success_child;
      View successChild = ViewBindings.findChildViewById(rootView, id);
      if (successChild == null) {
        break missingId;
      }
      SuccessChildBinding binding_successChild = SuccessChildBinding.bind(successChild);

      id = R.id.view_flipper;
      // The flipper is the one direct view here; it is cast straight to ViewFlipper instead of
      // being wrapped in a binding.
      ViewFlipper viewFlipper = (ViewFlipper) ViewBindings.findChildViewById(rootView, id);
      if (viewFlipper == null) {
        break missingId;
      }

      id = R.id.warning_child;
      View warningChild = ViewBindings.findChildViewById(rootView, id);
      if (warningChild == null) {
        break missingId;
      }
      DisplayWarningBinding binding_warningChild = DisplayWarningBinding.bind(warningChild);

      // The final cast requires the wizard root to be a ConstraintLayout, and it is reached only
      // after all eight ids have been found.
      return new DialogQrDisplayWizardBinding((ConstraintLayout) rootView, binding_castDiscoveryChild,
          binding_errorChild, binding_progressChild, binding_scanQrChild, binding_selectMethodChild,
          binding_successChild, viewFlipper, binding_warningChild);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
