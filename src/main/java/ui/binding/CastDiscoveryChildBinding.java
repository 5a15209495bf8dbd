/*
 * Binds the child views of a discovery panel whose root view has already been found. bind looks up
 * six ids below the given root in a fixed order. It stops at the first id that is absent and
 * throws with that id's resource name. Otherwise it builds an instance whose public final fields
 * hold five of the found views. Nothing here inflates a layout: DisplayWizardBinding calls bind on
 * the view it finds under cast_discovery_child, so a failure here surfaces through that outer
 * bind.
 */
package ui.binding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import ar.com.soltator.ezturnscast.R;

import com.google.android.material.button.MaterialButton;

public final class CastDiscoveryChildBinding {
  @NonNull
  public final MaterialButton backButton;

  @NonNull
  public final AppCompatImageView noDevicesIcon;

  @NonNull
  public final RecyclerView deviceList;

  @NonNull
  public final TextView noDevicesText;

  @NonNull
  public final TextView noDevicesTitle;

  /**
   * The cast happens in bind, so when this runs rootView is already known to be a ConstraintLayout
   * and every argument is non-null.
   */
  private CastDiscoveryChildBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton backButton,
      @NonNull AppCompatImageView noDevicesIcon, @NonNull RecyclerView devicesList,
      @NonNull TextView castToHintText, @NonNull TextView noDevicesText,
      @NonNull TextView noDevicesTitle) {
    this.backButton = backButton;
    this.noDevicesIcon = noDevicesIcon;
    this.deviceList = devicesList;
    this.noDevicesText = noDevicesText;
    this.noDevicesTitle = noDevicesTitle;
  }

  @NonNull
  public static CastDiscoveryChildBinding bind(@NonNull View rootView) {
    // Any required child that is missing breaks out to the exception below.
    int id;
    missingId: {
      id = R.id.btn_cast_devices_back;
      MaterialButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.iv_no_devices;
      AppCompatImageView noDevicesIcon = ViewBindings.findChildViewById(rootView, id);
      if (noDevicesIcon == null) {
        break missingId;
      }

      id = R.id.rv_available_cast_to;
      RecyclerView devicesList = ViewBindings.findChildViewById(rootView, id);
      if (devicesList == null) {
        break missingId;
      }

      id = R.id.tv_cast_to_hint;
      TextView castToHintText = ViewBindings.findChildViewById(rootView, id);
      if (castToHintText == null) {
        break missingId;
      }

      id = R.id.tv_no_devices;
      TextView noDevicesText = ViewBindings.findChildViewById(rootView, id);
      if (noDevicesText == null) {
        break missingId;
      }

      id = R.id.tv_no_devices_title;
      TextView noDevicesTitle = ViewBindings.findChildViewById(rootView, id);
      if (noDevicesTitle == null) {
        break missingId;
      }

      // The cast requires the root to be a ConstraintLayout. Any other root type throws
      // ClassCastException here, after all six lookups have passed, not the missing-view error.
      return new CastDiscoveryChildBinding((ConstraintLayout) rootView, backButton, noDevicesIcon,
          devicesList, castToHintText, noDevicesText, noDevicesTitle);
    }
    // Reached only by a break, with id still set to the last id tried. If btn_cast_devices_back
    // resolves but iv_no_devices does not, the message names iv_no_devices. When several are
    // missing, only the first in this order is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
