/*
 * Finds a USB serial printer among the attached USB devices, gets permission to use it and writes
 * bytes to it through EscPosPrinter with stored line settings. Each method scans UsbManager's
 * device list the same way, skipping devices with vendor id 7531 and product id 1, 2 or 3.
 * checkPermissionState reports whether a usable device is present and permitted. requestPermission
 * asks for permission and, through a receiver registered once on the application context, passes
 * the user's answer to the stored callback. printBytes opens the first permitted device and writes
 * the data; the setters choose line settings by index and return the instance for chaining.
 */
package app.printing;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import ar.com.soltator.ezturnscast.R;

import java.util.HashMap;
import java.util.Map;

import markers.AppDialogMarker;
import serial.EscPosPrinter;

public class SerialPrinterHelper implements AppDialogMarker {
    private static SerialPrinterHelper instance;
    //callbacks, events, etc
    private Callback<Boolean> callback = null;
    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Matches the action of the PendingIntent built in registerPermissionReceiver.
            if ("com.android.example.USB_PERMISSION".equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    boolean permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    // Only the first answer reaches the callback because it is cleared here; when
                    // several devices were asked about, later answers are dropped.
                    if (callback != null) {
                        callback.call(permissionGranted);
                        callback = null;
                    }
                    if (!permissionGranted) {
                        new StringBuilder().append("Permission denied for device ").append(device);
                    }
                }
            }
        }
    };
    private PendingIntent permissionIntent;
    /**
     * Defaults of 9600 baud, 8 data bits, parity 0 and 1 stop bit, used by printBytes until a
     * setter changes them.
     */
    private int baudRate = 9600, dataBits = 8, parity = 0, stopBits = 1;
    /**
     * Lookup tables for the setters: setDataBits(1) picks 7 and setStopBits(1) picks 2; an index
     * out of range throws ArrayIndexOutOfBoundsException.
     */
    final int[] dataBitsOptions = new int[]{8, 7, 6, 5},
            parityOptions = new int[]{0, 1, 2, 3, 4},
            stopBitsOptions = new int[]{1, 2, 3};

    private SerialPrinterHelper() {
        if (instance == null) {
            instance = this;
        }
    }

    /**
     * Returns current instance object
     */
    public static SerialPrinterHelper getInstance() {
        if (instance == null) {
            instance = new SerialPrinterHelper();
        }

        return instance;
    }

    private void registerPermissionReceiver(Context context) {
        // Runs its body once: after the first call permissionIntent is set, and the receiver stays
        // registered on the application context, which outlives any activity.
        if (permissionIntent != null) {
            return;
        }
        context = context.getApplicationContext();
        permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
        IntentFilter filter = new IntentFilter("com.android.example.USB_PERMISSION");
        context.registerReceiver(permissionReceiver, filter);
    }

    public int checkPermissionState(Context context) {
        // Result codes: 0 means a permitted device was found, 2 means usable devices exist but
        // none seen was permitted, and 1 means no usable device is attached.
        int errorCode = 1;

        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice usbDevice = null;
        HashMap<String, UsbDevice> usbDeviceList = usbManager != null ? usbManager.getDeviceList() : null;
        if (usbDeviceList != null && !usbDeviceList.isEmpty()) {

            boolean keep = true;
            for (Map.Entry<String, UsbDevice> entry : usbDeviceList.entrySet()) {
                usbDevice = entry.getValue();
                int deviceVID = usbDevice.getVendorId();
                int devicePID = usbDevice.getProductId();

                // Example: with only a device of vendor 7531 and product 2 attached, it is skipped
                // and the result stays 1.
                if (deviceVID == 7531 && (devicePID == 0x01 || devicePID == 0x02 || devicePID == 0x03)) {
                    usbDevice = null;
                } else {
                    if (usbManager.hasPermission(usbDevice)) {
                        errorCode = 0;
                        // Stops at the first permitted device; an unpermitted device seen before
                        // it still leaves the result at 0.
                        keep = false;
                    } else {
                        errorCode = 2;
                    }
                }
                if (!keep) {
                    break;
                }
            }
        } else {
            // There are no USB devices connected
            errorCode = 1;
        }

        return errorCode;
    }

    public void requestPermission(Context context, Callback<Boolean> callback) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Stored before the scan, so when no device needs permission the callback is kept but
        // never called.
        this.callback = callback;
        UsbDevice usbDevice = null;
        HashMap<String, UsbDevice> usbDeviceList = usbManager != null ? usbManager.getDeviceList() : null;
        if (usbDeviceList != null && !usbDeviceList.isEmpty()) {
            for (Map.Entry<String, UsbDevice> entry : usbDeviceList.entrySet()) {
                usbDevice = entry.getValue();
                int deviceVID = usbDevice.getVendorId();
                int devicePID = usbDevice.getProductId();

                if (deviceVID == 7531 && (devicePID == 0x01 || devicePID == 0x02 || devicePID == 0x03)) {
                    usbDevice = null;
                } else {
                    // Asks once for each usable device still lacking permission, so the user may
                    // see several system prompts.
                    if (!usbManager.hasPermission(usbDevice)) {
                        //ask again for permission
                        registerPermissionReceiver(context);
                        usbManager.requestPermission(usbDevice, permissionIntent);
                    }
                }
            }
        }
    }

    /**
     * Send data
     */
    public int printBytes(Context context, byte[] data) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice usbDevice = null;
        HashMap<String, UsbDevice> usbDeviceList = usbManager != null ? usbManager.getDeviceList() : null;
        UsbDeviceConnection connection = null;
        if (usbDeviceList != null && !usbDeviceList.isEmpty()) {

            boolean keep = true;
            for (Map.Entry<String, UsbDevice> entry : usbDeviceList.entrySet()) {
                usbDevice = entry.getValue();
                int deviceVID = usbDevice.getVendorId();
                int devicePID = usbDevice.getProductId();

                if (deviceVID == 7531 && (devicePID == 0x01 || devicePID == 0x02 || devicePID == 0x03)) {
                    usbDevice = null;
                    connection = null;
                } else {
                    // Opens the first permitted device; each unpermitted device met before it gets
                    // a new permission request.
                    if (usbManager.hasPermission(usbDevice)) {
                        connection = usbManager.openDevice(usbDevice);
                        keep = false;
                    } else {
                        //ask again for permission
                        usbManager.requestPermission(usbDevice, permissionIntent);
                    }
                }
                if (!keep) {
                    break;
                }
            }
        }


        // usbDevice may still point at the last unpermitted device, but without a connection
        // nothing is printed.
        if (usbDevice != null && connection != null) {
            try {
                EscPosPrinter printer = EscPosPrinter.create(usbDevice, connection);
                if (printer != null && printer.open()) {
                    printer.setBaudRate(baudRate);
                    printer.setDataBits(dataBits);
                    printer.setStopBits(stopBits);
                    printer.setParity(parity);
                    printer.setFlowControl(0);
                    printer.write(data, 5000);
                    printer.close();
                }
            } finally {
                // Closed in finally, so the connection is released even if creating, opening or
                // writing the printer throws.
                connection.close();
            }
        }

        // 0 on every path, whether or not anything was printed.
        return 0;
    }

    public SerialPrinterHelper setBaudRate(Context context, int index) {
        String[] options = context.getResources().getStringArray(R.array.printer_serial_bauds_array);
        // The index selects from the printer_serial_bauds_array resource, and the chosen string
        // must parse as an integer or this throws NumberFormatException.
        this.baudRate = Integer.parseInt(options[index]);
        return this;
    }

    public SerialPrinterHelper setDataBits(int index) {
        this.dataBits = dataBitsOptions[index];
        return this;
    }

    public SerialPrinterHelper setParity(int index) {
        this.parity = parityOptions[index];
        return this;
    }

    public SerialPrinterHelper setStopBits(int index) {
        this.stopBits = stopBitsOptions[index];
        return this;
    }
}
