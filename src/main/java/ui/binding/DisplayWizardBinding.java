/*
 * Inflates and binds the display wizard layout, a ConstraintLayout holding a ViewFlipper and seven
 * panels. bind finds each panel by id and at once passes it to that panel binding's own bind. The
 * panels are therefore checked one after another in the listed order, and a missing view inside a
 * panel stops the whole bind with that nested binding's exception. The result keeps the root, the
 * flipper and the seven nested bindings in public final fields, and both inflate overloads end in
 * bind.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import ar.com.soltator.ezturnscast.R;

public final class DisplayWizardBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CastDiscoveryChildBinding castDiscoveryChild;

  @NonNull
  public final CastingChildBinding castingChild;

  @NonNull
  public final ErrorChildBinding errorChild;

  @NonNull
  public final SelectMethodChildBinding selectMethodChild;

  @NonNull
  public final ShowCodeChildBinding showCodeChild;

  @NonNull
  public final SuccessChildBinding successChild;

  /**
   * Found directly, not through a nested binding, so only its presence is checked.
   */
  @NonNull
  public final ViewFlipper viewFlipper;

  @NonNull
  public final WarningChildBinding warningChild;

  private DisplayWizardBinding(@NonNull ConstraintLayout rootView,
      @NonNull CastDiscoveryChildBinding castDiscoveryChild,
      @NonNull CastingChildBinding castingChild, @NonNull ErrorChildBinding errorChild,
      @NonNull SelectMethodChildBinding selectMethodChild,
      @NonNull ShowCodeChildBinding showCodeChild, @NonNull SuccessChildBinding successChild,
      @NonNull ViewFlipper viewFlipper, @NonNull WarningChildBinding warningChild) {
    this.rootView = rootView;
    this.castDiscoveryChild = castDiscoveryChild;
    this.castingChild = castingChild;
    this.errorChild = errorChild;
    this.selectMethodChild = selectMethodChild;
    this.showCodeChild = showCodeChild;
    this.successChild = successChild;
    this.viewFlipper = viewFlipper;
    this.warningChild = warningChild;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DisplayWizardBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached tree; layout attributes on the root are ignored because no parent is
    // given.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DisplayWizardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attachToRoot false gives the root parent-derived LayoutParams
    // without adding it. attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.dialog_display_wizard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DisplayWizardBinding bind(@NonNull View rootView) {
    // Any required child that is missing breaks out to the exception below.
    int id;
    missingId: {
      id = R.id.cast_discovery_child;
      View castDiscoveryChild = ViewBindings.findChildViewById(rootView, id);
      if (castDiscoveryChild == null) {
        break missingId;
      }
      // Binding right away means a missing view inside this panel, such as btn_cast_devices_back,
      // throws from CastDiscoveryChildBinding.bind before casting_child is even looked up. That
      // exception names the inner id, not cast_discovery_child.
      CastDiscoveryChildBinding binding_castDiscoveryChild = CastDiscoveryChildBinding.bind(castDiscoveryChild);

      id = R.id.casting_child;
      View castingChild = ViewBindings.findChildViewById(rootView, id);
      if (castingChild == null) {
        break missingId;
      }
      // CastingChildBinding requires btn_cancel, pb_casting and tv_display_warning_title inside
      // this panel.
      CastingChildBinding binding_castingChild = CastingChildBinding.bind(castingChild);

      id = R.id.error_child;
      View errorChild = ViewBindings.findChildViewById(rootView, id);
      if (errorChild == null) {
        break missingId;
      }
      // ErrorChildBinding requires both guidelines, the warning image and the error title inside
      // this panel.
      ErrorChildBinding binding_errorChild = ErrorChildBinding.bind(errorChild);

      id = R.id.select_method_child;
      View selectMethodChild = ViewBindings.findChildViewById(rootView, id);
      if (selectMethodChild == null) {
        break missingId;
      }
      SelectMethodChildBinding binding_selectMethodChild = SelectMethodChildBinding.bind(selectMethodChild);

      id = R.id.show_code_child;
      View showCodeChild = ViewBindings.findChildViewById(rootView, id);
      if (showCodeChild == null) {
        break missingId;
      }
      ShowCodeChildBinding binding_showCodeChild = ShowCodeChildBinding.bind(showCodeChild);

      id = R.id.success_child;
      View successChild = ViewBindings.findChildViewById(rootView, id);
      if (successChild == null) {
        break missingId;
      }
      SuccessChildBinding binding_successChild = SuccessChildBinding.bind(successChild);

      // Looked up after six panels, so a missing flipper is reported only once every earlier panel
      // has bound.
      id = R.id.view_flipper;
      ViewFlipper viewFlipper = ViewBindings.findChildViewById(rootView, id);
      if (viewFlipper == null) {
        break missingId;
      }

      id = R.id.warning_child;
      View warningChild = ViewBindings.findChildViewById(rootView, id);
      if (warningChild == null) {
        break missingId;
      }
      WarningChildBinding binding_warningChild = WarningChildBinding.bind(warningChild);

      return new DisplayWizardBinding((ConstraintLayout) rootView, binding_castDiscoveryChild,
          binding_castingChild, binding_errorChild, binding_selectMethodChild,
          binding_showCodeChild, binding_successChild, viewFlipper, binding_warningChild);
    }
    // Only an outer id reaches this point, for example warning_child when the flipper exists but
    // that panel does not. Failures inside a panel throw from that panel's own bind instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
