/*
 * Binds R.layout.dialog_button_visibility, exposing its close and OK buttons and its services
 * RecyclerView. inflate creates the tree and calls bind, which requires six ids in turn and throws
 * on the first one absent. The root must be a ConstraintLayout, because bind casts it.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.soltator.ezturnscast.R;

import com.google.android.material.button.MaterialButton;

import androidx.viewbinding.ViewBindings;

public final class ButtonVisibilityDialogBinding {
  private final ConstraintLayout rootView;

  public final ImageButton closeButton;

  public final MaterialButton okButton;

  public final RecyclerView servicesList;

  /**
   * The scroll view, hint and title are required by bind but not kept, so only three child views
   * are reachable after construction.
   */
  private ButtonVisibilityDialogBinding(ConstraintLayout rootView,
      ImageButton closeButton, MaterialButton okButton,
      RecyclerView servicesList, ScrollView servicesScroll,
      TextView hintText, TextView titleText) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.okButton = okButton;
    this.servicesList = servicesList;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static ButtonVisibilityDialogBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflated unattached, then added by hand; attachToParent true needs a non-null parent, or
    // addView throws NullPointerException.
    View root = inflater.inflate(R.layout.dialog_button_visibility, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ButtonVisibilityDialogBinding bind(View rootView) {
    int id;
    // id always holds the last id tried, so a break lands at the throw naming that view. For
    // example, if rv_services_list is absent, btn_close and btn_ok were already found and the
    // message names rv_services_list.
    missingId: {
      id = R.id.btn_close;
      ImageButton closeButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.btn_ok;
      MaterialButton okButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (okButton == null) {
        break missingId;
      }

      id = R.id.rv_services_list;
      RecyclerView servicesList = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (servicesList == null) {
        break missingId;
      }

      id = R.id.sv_services_list;
      ScrollView servicesScroll = (ScrollView) ViewBindings.findChildViewById(rootView, id);
      if (servicesScroll == null) {
        break missingId;
      }

      id = R.id.tv_hint;
      TextView hintText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (hintText == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      return new ButtonVisibilityDialogBinding((ConstraintLayout) rootView, closeButton, okButton,
          servicesList, servicesScroll, hintText, titleText);
    }
    // Resolves the failing id to its resource name for the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
