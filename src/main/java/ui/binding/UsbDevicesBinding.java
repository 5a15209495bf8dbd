/*
 * Wraps a small layout whose only required child is the spn_usb_devices spinner, exposed as
 * usbSpinner. bind looks up that one id and throws a NullPointerException naming it when it is
 * absent. The root is cast to ConstraintLayout but not kept.
 */
package ui.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.constraintlayout.widget.ConstraintLayout;

import ar.com.soltator.ezturnscast.R;

import androidx.viewbinding.ViewBindings;

public final class UsbDevicesBinding {
  @NonNull
  public final AppCompatSpinner usbSpinner;

  private UsbDevicesBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatSpinner usbDevicesSpinner) {
    this.usbSpinner = usbDevicesSpinner;
  }

  @NonNull
  public static UsbDevicesBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.spn_usb_devices;
      AppCompatSpinner usbDevicesSpinner = (AppCompatSpinner) ViewBindings.findChildViewById(rootView, id);
      if (usbDevicesSpinner == null) {
        break missingId;
      }

      // The ConstraintLayout cast runs after the spinner is found, so a root of another type
      // throws ClassCastException here.
      return new UsbDevicesBinding((ConstraintLayout) rootView, usbDevicesSpinner);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
