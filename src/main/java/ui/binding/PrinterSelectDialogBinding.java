/*
 * Inflates and binds the printer selection dialog. It groups a connection-type spinner, OK and
 * cancel buttons, and a ViewFlipper holding one settings panel per connection kind: Bluetooth,
 * network, serial, USB, and a panel with no settings. bind resolves each panel container by ID and
 * delegates to that panel's binding class, so callers can reach panel fields such as
 * networkPrinterSettings.portEdit directly. Lookups are strictly sequential, and the first absent
 * ID or failing nested bind aborts construction with that exception.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;

import ar.com.soltator.ezturnscast.R;

import androidx.viewbinding.ViewBindings;

public final class PrinterSelectDialogBinding {
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Nested binding rooted at the view with ID bluetooth_printer_settings_container; its spinner
     * and hint are resolved inside that container.
     */
    @NonNull
    public final BluetoothPrinterSettingsBinding bluetoothPrinterSettings;

    @NonNull
    public final Button cancelButton;

    @NonNull
    public final Button okButton;

    @NonNull
    public final NetworkPrinterSettingsBinding networkPrinterSettings;

    /**
     * Looked up under the ID printer_settings_container. The panel containers are separate lookups
     * from the dialog root, so this binding does not itself check that they are children of the
     * flipper.
     */
    @NonNull
    public final ViewFlipper printerSettingsFlipper;

    @NonNull
    public final SerialPrinterSettingsBinding serialPrinterSettings;

    /**
     * Spinner found under spinner_printer_connection; this class sets no adapter or listener on
     * it.
     */
    @NonNull
    public final AppCompatSpinner printerConnectionSpinner;

    /**
     * Bound through UsbDevicesBinding on the view with ID usb_printer_settings_container.
     */
    @NonNull
    public final UsbDevicesBinding usbPrinterSettings;

    private PrinterSelectDialogBinding(@NonNull ConstraintLayout rootView,
                                       @NonNull BluetoothPrinterSettingsBinding bluetoothPrinterSettings,
                                       @NonNull Barrier bottomButtons,
                                       @NonNull Button cancelButton,
                                       @NonNull Button okButton,
                                       @NonNull NetworkPrinterSettingsBinding networkPrinterSettings,
                                       @NonNull NoPrinterSettingsBinding noPrinterSettings,
                                       @NonNull ViewFlipper printerSettingsFlipper,
                                       @NonNull SerialPrinterSettingsBinding serialPrinterSettings,
                                       @NonNull AppCompatSpinner printerConnectionSpinner,
                                       @NonNull TextView printerConnectionLabel,
                                       @NonNull UsbDevicesBinding usbPrinterSettings) {
        this.rootView = rootView;
        this.bluetoothPrinterSettings = bluetoothPrinterSettings;
        this.cancelButton = cancelButton;
        this.okButton = okButton;
        this.networkPrinterSettings = networkPrinterSettings;
        this.printerSettingsFlipper = printerSettingsFlipper;
        this.serialPrinterSettings = serialPrinterSettings;
        this.printerConnectionSpinner = printerConnectionSpinner;
        this.usbPrinterSettings = usbPrinterSettings;
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    @NonNull
    public static PrinterSelectDialogBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * With attachToParent true, a non-null parent is required, since addView is called on it
     * directly. The one-argument overload passes null and false.
     */
    @NonNull
    public static PrinterSelectDialogBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot false makes inflate return the dialog root itself, which bind requires as
        // rootView, while parent still supplies layout params.
        View view = inflater.inflate(R.layout.dialog_printer_select, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }

        return bind(view);
    }

    /**
     * Lookup order: Bluetooth container, bottom barrier, cancel, OK, network container, no-printer
     * container, flipper, serial container, connection spinner, connection label, USB container. A
     * nested bind runs right after its container is found, so a missing spinner inside the
     * Bluetooth panel throws before the barrier is even checked.
     */
    @NonNull
    public static PrinterSelectDialogBinding bind(@NonNull View rootView) {
        // viewBinding is reused for every included container and reassigned before each null
        // check, so each check tests the most recent lookup.
        View viewBinding = ViewBindings.findChildViewById(rootView, R.id.bluetooth_printer_settings_container);
        if (viewBinding == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.bluetooth_printer_settings_container));
        } else {
            // BluetoothPrinterSettingsBinding.bind also casts the container to ConstraintLayout,
            // so the included panel's root must be one.
            BluetoothPrinterSettingsBinding bluetoothPrinterSettings = BluetoothPrinterSettingsBinding.bind(viewBinding);
            // The barrier is a ConstraintLayout helper with no content of its own, yet it is still
            // required; removing it from the layout makes bind throw.
            Barrier bottomButtons = (Barrier) ViewBindings.findChildViewById(rootView, R.id.br_bottom_buttons);
            if (bottomButtons == null) {
                throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.br_bottom_buttons));
            } else {
                Button cancelButton = (Button) ViewBindings.findChildViewById(rootView, R.id.btn_printer_settings_cancel);
                if (cancelButton == null) {
                    throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.btn_printer_settings_cancel));
                } else {
                    Button okButton = (Button) ViewBindings.findChildViewById(rootView, R.id.btn_printer_settings_ok);
                    if (okButton == null) {
                        throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.btn_printer_settings_ok));
                    } else {
                        viewBinding = ViewBindings.findChildViewById(rootView, R.id.network_printer_settings_container);
                        if (viewBinding == null) {
                            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.network_printer_settings_container));
                        } else {
                            // Requires the IP and port edit texts and both TextInputLayouts within
                            // this container.
                            NetworkPrinterSettingsBinding networkPrinterSettings = NetworkPrinterSettingsBinding.bind(viewBinding);
                            viewBinding = ViewBindings.findChildViewById(rootView, R.id.no_printer_settings_container);
                            if (viewBinding == null) {
                                throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.no_printer_settings_container));
                            } else {
                                // NoPrinterSettingsBinding.bind only checks for null and casts to
                                // ConstraintLayout, so this container just needs to be of that
                                // type.
                                NoPrinterSettingsBinding noPrinterSettings = NoPrinterSettingsBinding.bind(viewBinding);
                                // The flipper is looked up after the network and no-printer
                                // panels. Its ID differs from the container IDs, so the flipper
                                // and the panels are resolved independently.
                                ViewFlipper printerSettingsFlipper = (ViewFlipper) ViewBindings.findChildViewById(rootView, R.id.printer_settings_container);
                                if (printerSettingsFlipper == null) {
                                    throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.printer_settings_container));
                                } else {
                                    // The serial panel is bound by
                                    // SerialPrinterSettingsBinding.bind on this container; any
                                    // exception from it propagates.
                                    viewBinding = ViewBindings.findChildViewById(rootView, R.id.serial_printer_settings_container);
                                    if (viewBinding == null) {
                                        throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.serial_printer_settings_container));
                                    } else {
                                        SerialPrinterSettingsBinding serialPrinterSettings = SerialPrinterSettingsBinding.bind(viewBinding);
                                        AppCompatSpinner printerConnectionSpinner = (AppCompatSpinner) ViewBindings.findChildViewById(rootView, R.id.spinner_printer_connection);
                                        if (printerConnectionSpinner == null) {
                                            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.spinner_printer_connection));
                                        } else {
                                            // The label is required for the binding to succeed.
                                            TextView printerConnectionLabel = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_printer_connection_label);
                                            if (printerConnectionLabel == null) {
                                                throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.tv_printer_connection_label));
                                            } else {
                                                viewBinding = ViewBindings.findChildViewById(rootView, R.id.usb_printer_settings_container);
                                                if (viewBinding == null) {
                                                    throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.usb_printer_settings_container));
                                                } else {
                                                    // Last nested binding; once it returns, every lookup
                                                    // has passed.
                                                    UsbDevicesBinding usbPrinterSettings = UsbDevicesBinding.bind(viewBinding);
                                                    // The root must be a ConstraintLayout; the
                                                    // constructor receives all twelve resolved objects.
                                                    return new PrinterSelectDialogBinding((ConstraintLayout) rootView, bluetoothPrinterSettings, bottomButtons, cancelButton, okButton, networkPrinterSettings, noPrinterSettings, printerSettingsFlipper, serialPrinterSettings, printerConnectionSpinner, printerConnectionLabel, usbPrinterSettings);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
