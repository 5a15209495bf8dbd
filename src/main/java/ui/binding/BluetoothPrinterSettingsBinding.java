/*
 * Looks up the paired-printer spinner, a device label and a hint text inside a given
 * ConstraintLayout root, and keeps the spinner and hint for callers. bind checks the three IDs in
 * a fixed order and throws on the first one that is missing, so an instance exists only when the
 * layout contains all three.
 */
package ui.binding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.constraintlayout.widget.ConstraintLayout;

import ar.com.soltator.ezturnscast.R;

import androidx.viewbinding.ViewBindings;

public final class BluetoothPrinterSettingsBinding {
    @NonNull
    public final AppCompatSpinner printerSpinner;

    @NonNull
    public final TextView hintText;

    private BluetoothPrinterSettingsBinding(@NonNull ConstraintLayout rootView,
                                            @NonNull AppCompatSpinner devicesSpinner,
                                            @NonNull TextView deviceLabel,
                                            @NonNull TextView hintText) {
        this.printerSpinner = devicesSpinner;
        this.hintText = hintText;
    }

    /**
     * Each lookup uses ViewBindings.findChildViewById, which returns null when no child carries
     * the ID. The exception message then names the missing resource, for example the spinner ID if
     * the layout lacks it. The final cast requires rootView itself to be a ConstraintLayout,
     * otherwise a ClassCastException is thrown.
     */
    @NonNull
    public static BluetoothPrinterSettingsBinding bind(@NonNull View rootView) {
        AppCompatSpinner devicesSpinner = (AppCompatSpinner) ViewBindings.findChildViewById(rootView, R.id.bluetooth_paired_printer_spinner);
        if (devicesSpinner == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.bluetooth_paired_printer_spinner));
        } else {
            TextView deviceLabel = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_device_label);
            if (deviceLabel == null) {
                throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.tv_device_label));
            } else {
                TextView hintText = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_printer_pair_bluetooth_hint);
                if (hintText == null) {
                    throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.tv_printer_pair_bluetooth_hint));
                } else {
                    return new BluetoothPrinterSettingsBinding((ConstraintLayout) rootView, devicesSpinner, deviceLabel, hintText);
                }
            }
        }
    }

}
