package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import ar.com.soltator.ezturnscast.R;

import ui.binding.ReceiptBinding;
import ui.binding.WelcomeBinding;

/**
 * Holds the views of activity_kiosk: a flipper with the service grid (welcome), the visitor-ID form
 * (register) and a closing message, under an overlay that holds the ticket preview (receipt) and
 * the closed-kiosk notice (statusView). The closing message is required by bind but not kept.
 */
public final class ActivityKioskBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout overlayContainer;

  @NonNull
  public final ReceiptBinding receipt;

  @NonNull
  public final ActivityKioskChildRegisterBinding register;

  @NonNull
  public final TextView statusView;

  @NonNull
  public final ViewFlipper viewFlipper;

  @NonNull
  public final WelcomeBinding welcome;

  private ActivityKioskBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout overlayContainer, @NonNull ReceiptBinding receipt,
      @NonNull ActivityKioskChildRegisterBinding register, @NonNull TextView statusView,
      @NonNull TextView thanksText, @NonNull ViewFlipper viewFlipper,
      @NonNull WelcomeBinding welcome) {
    this.rootView = rootView;
    this.overlayContainer = overlayContainer;
    this.receipt = receipt;
    this.register = register;
    this.statusView = statusView;
    this.viewFlipper = viewFlipper;
    this.welcome = welcome;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityKioskBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityKioskBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so bind receives the layout's own root; parent must be non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_kiosk, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityKioskBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds its resource id.
    int id;
    missingId: {
      id = R.id.overlay_container;
      FrameLayout overlayContainer = ViewBindings.findChildViewById(rootView, id);
      if (overlayContainer == null) {
        break missingId;
      }

      id = R.id.receipt;
      View receipt = ViewBindings.findChildViewById(rootView, id);
      if (receipt == null) {
        break missingId;
      }
      ReceiptBinding binding_receipt = ReceiptBinding.bind(receipt);

      id = R.id.register;
      View register = ViewBindings.findChildViewById(rootView, id);
      if (register == null) {
        break missingId;
      }
      ActivityKioskChildRegisterBinding binding_register = ActivityKioskChildRegisterBinding.bind(register);

      id = R.id.status_view;
      TextView statusView = ViewBindings.findChildViewById(rootView, id);
      if (statusView == null) {
        break missingId;
      }

      id = R.id.tv_thanks;
      TextView thanksText = ViewBindings.findChildViewById(rootView, id);
      if (thanksText == null) {
        break missingId;
      }

      id = R.id.view_flipper;
      ViewFlipper viewFlipper = ViewBindings.findChildViewById(rootView, id);
      if (viewFlipper == null) {
        break missingId;
      }

      id = R.id.welcome;
      View welcome = ViewBindings.findChildViewById(rootView, id);
      if (welcome == null) {
        break missingId;
      }
      WelcomeBinding binding_welcome = WelcomeBinding.bind(welcome);

      // Throws ClassCastException if the layout's root is not a FrameLayout.
      return new ActivityKioskBinding((FrameLayout) rootView, overlayContainer, binding_receipt,
          binding_register, statusView, thanksText, viewFlipper, binding_welcome);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
