/*
 * Wraps a serial-printer settings layout and exposes its four spinners: baud rate, data bits,
 * parity and stop bits. bind requires ten views, including two barriers and four label texts that
 * are not exposed. It builds the holder only when all ten are found. No root is kept, so callers
 * must hold the view they passed in.
 */
package ui.binding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.R;

import androidx.viewbinding.ViewBindings;

/**
 * baudSpinner is filled from the serial_printer_bauds_spinner lookup, whose parameter name ends in
 * bauds.
 */
public final class SerialPrinterSettingsBinding {
  @NonNull
  public final AppCompatSpinner baudSpinner;

  @NonNull
  public final AppCompatSpinner bitsSpinner;

  @NonNull
  public final AppCompatSpinner paritySpinner;

  @NonNull
  public final AppCompatSpinner stopBitsSpinner;

  /**
   * Only the four spinners are stored. The barriers and labels passed in are checked for presence
   * by bind but are not kept.
   */
  private SerialPrinterSettingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull Barrier barrier, @NonNull Barrier barrier2,
      @NonNull AppCompatSpinner baudsSpinner, @NonNull AppCompatSpinner bitsSpinner,
      @NonNull AppCompatSpinner paritySpinner, @NonNull AppCompatSpinner stopBitsSpinner,
      @NonNull TextView tvBaudRateLabel, @NonNull TextView tvBitsLabel,
      @NonNull TextView tvParityLabel, @NonNull TextView tvStopBitsLabel) {
    this.baudSpinner = baudsSpinner;
    this.bitsSpinner = bitsSpinner;
    this.paritySpinner = paritySpinner;
    this.stopBitsSpinner = stopBitsSpinner;
  }

  @NonNull
  public static SerialPrinterSettingsBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets id before its lookup. On a break, id still holds the first id for which findChildViewById
    // returned null, and later ids are never looked up.
    missingId: {
      // This id is read from the imported R, which in this file is the Material Components
      // library's R. Every later id names the app's R class by its full name.
      id = R.id.barrier;
      Barrier barrier = (Barrier) ViewBindings.findChildViewById(rootView, id);
      if (barrier == null) {
        break missingId;
      }

      // From here on each id comes from the app package's R.
      id = ar.com.soltator.ezturnscast.R.id.barrier2;
      Barrier barrier2 = (Barrier) ViewBindings.findChildViewById(rootView, id);
      if (barrier2 == null) {
        break missingId;
      }

      id = ar.com.soltator.ezturnscast.R.id.serial_printer_bauds_spinner;
      AppCompatSpinner baudsSpinner = (AppCompatSpinner) ViewBindings.findChildViewById(rootView, id);
      if (baudsSpinner == null) {
        break missingId;
      }

      id = ar.com.soltator.ezturnscast.R.id.serial_printer_bits_spinner;
      AppCompatSpinner bitsSpinner = (AppCompatSpinner) ViewBindings.findChildViewById(rootView, id);
      if (bitsSpinner == null) {
        break missingId;
      }

      id = ar.com.soltator.ezturnscast.R.id.serial_printer_parity_spinner;
      AppCompatSpinner paritySpinner = (AppCompatSpinner) ViewBindings.findChildViewById(rootView, id);
      if (paritySpinner == null) {
        break missingId;
      }

      id = ar.com.soltator.ezturnscast.R.id.serial_printer_stop_bits_spinner;
      AppCompatSpinner stopBitsSpinner = (AppCompatSpinner) ViewBindings.findChildViewById(rootView, id);
      if (stopBitsSpinner == null) {
        break missingId;
      }

      id = ar.com.soltator.ezturnscast.R.id.tv_baud_rate_label;
      TextView tvBaudRateLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvBaudRateLabel == null) {
        break missingId;
      }

      id = ar.com.soltator.ezturnscast.R.id.tv_bits_label;
      TextView tvBitsLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvBitsLabel == null) {
        break missingId;
      }

      id = ar.com.soltator.ezturnscast.R.id.tv_parity_label;
      TextView tvParityLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvParityLabel == null) {
        break missingId;
      }

      id = ar.com.soltator.ezturnscast.R.id.tv_stop_bits_label;
      TextView tvStopBitsLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvStopBitsLabel == null) {
        break missingId;
      }

      // The root cast to ConstraintLayout runs only after all ten lookups succeed, so a missing
      // view is always reported first.
      return new SerialPrinterSettingsBinding((ConstraintLayout) rootView, barrier, barrier2,
          baudsSpinner, bitsSpinner, paritySpinner, stopBitsSpinner, tvBaudRateLabel,
          tvBitsLabel, tvParityLabel, tvStopBitsLabel);
    }
    // The message takes the name of whichever id was current at the break, including the barrier
    // id resolved through the library R.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
