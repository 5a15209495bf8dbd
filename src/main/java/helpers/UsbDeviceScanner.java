package helpers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.printing.Callback;

/**
 * Finds USB printers by vendor and product id, asks the user for access and sends raw bytes to
 * them over a bulk OUT endpoint. The permission answer arrives as a broadcast with the action
 * "com.android.example.USB_PERMISSION"; callers register permissionReceiver for it before calling
 * requestPermission.
 */
public class UsbDeviceScanner {

    static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    /**
     * Milliseconds allowed for each bulk transfer.
     */
    private static final int TRANSFER_TIMEOUT = 5000;

    /**
     * Set by setPermissionCallback; called once with the user's answer and then cleared.
     */
    private static Callback<Boolean> permissionCallback;

    /**
     * Delivers the answer of the permission request to the callback set by
     * setPermissionCallback, then unregisters itself.
     */
    public static final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                Callback<Boolean> callback;
                synchronized (UsbDeviceScanner.class) {
                    callback = permissionCallback;
                    permissionCallback = null;
                }
                try {
                    context.unregisterReceiver(this);
                } catch (IllegalArgumentException ignore) {
                    // not registered on this context
                }
                if (callback != null) {
                    callback.call(granted);
                }
            }
        }
    };

    private UsbDeviceScanner() {
    }

    private static UsbManager getManager(Context context) {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Every attached USB device, in no particular order. Empty when USB host mode is missing.
     */
    public static List<UsbDevice> listDevices(Context context) {
        List<UsbDevice> devices = new ArrayList<>();
        UsbManager manager = getManager(context);
        HashMap<String, UsbDevice> deviceList = manager != null ? manager.getDeviceList() : null;
        if (deviceList != null) {
            devices.addAll(deviceList.values());
        }
        return devices;
    }

    /**
     * The attached device with this vendor and product id, or null when there is none or an id is
     * null.
     */
    public static UsbDevice findDevice(Integer vendorId, Integer productId, Context context) {
        if (vendorId == null || productId == null) {
            return null;
        }
        for (UsbDevice device : listDevices(context)) {
            if (device.getVendorId() == vendorId && device.getProductId() == productId) {
                return device;
            }
        }
        return null;
    }

    public static boolean hasPermission(UsbDevice device, Context context) {
        UsbManager manager = getManager(context);
        return manager != null && manager.hasPermission(device);
    }

    public static void setPermissionCallback(Callback<Boolean> callback) {
        synchronized (UsbDeviceScanner.class) {
            permissionCallback = callback;
        }
    }

    /**
     * Shows the system dialog that asks for access to the device. The answer is broadcast to
     * permissionReceiver.
     */
    public static void requestPermission(UsbDevice device, Context context) {
        UsbManager manager = getManager(context);
        if (manager != null) {
            Intent intent = new Intent(ACTION_USB_PERMISSION);
            intent.setPackage(context.getPackageName());
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
            PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, intent, flags);
            manager.requestPermission(device, permissionIntent);
        }
    }

    /**
     * Sends data to the device with the given (vendor id, product id), using the first bulk OUT
     * endpoint of its interfaces. Returns false when the device is missing, has no permission, has
     * no such endpoint, or a transfer fails.
     */
    public static boolean write(Context context, Pair<Integer, Integer> vidPid, byte[] data) {
        if (vidPid == null || data == null) {
            return false;
        }
        UsbDevice device = findDevice(vidPid.first, vidPid.second, context);
        if (device == null || !hasPermission(device, context)) {
            return false;
        }

        UsbInterface usbInterface = null;
        UsbEndpoint endpoint = null;
        for (int i = 0; i < device.getInterfaceCount() && endpoint == null; i++) {
            UsbInterface candidate = device.getInterface(i);
            for (int e = 0; e < candidate.getEndpointCount(); e++) {
                UsbEndpoint ep = candidate.getEndpoint(e);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    usbInterface = candidate;
                    endpoint = ep;
                    break;
                }
            }
        }
        if (endpoint == null) {
            return false;
        }

        UsbDeviceConnection connection = getManager(context).openDevice(device);
        if (connection == null) {
            return false;
        }
        boolean sent = false;
        try {
            if (connection.claimInterface(usbInterface, true)) {
                // Sent in chunks of at most 16 KB, the largest bulk transfer older releases take.
                int chunk = Math.max(endpoint.getMaxPacketSize(), 16 * 1024);
                int offset = 0;
                sent = true;
                while (offset < data.length) {
                    int length = Math.min(chunk, data.length - offset);
                    int done = connection.bulkTransfer(endpoint, data, offset, length, TRANSFER_TIMEOUT);
                    if (done <= 0) {
                        sent = false;
                        break;
                    }
                    offset += done;
                }
                connection.releaseInterface(usbInterface);
            }
        } finally {
            connection.close();
        }
        return sent;
    }
}
