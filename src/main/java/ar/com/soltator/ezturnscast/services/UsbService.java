/*
 * Keeps a USB serial connection for the app. On creation it listens for USB permission, attach and
 * detach broadcasts, looks for a connected device outside a fixed set of vendor and product ids,
 * and asks for permission to use it. When permission arrives, the receiver opens the device and
 * UsbConnectThread sets it up as a serial port. Incoming data and modem-line changes are then
 * forwarded as Handler messages. Each stage reports its outcome by broadcasting an action string,
 * and the device, connection, serial port and connected flag are shared by the receiver, the
 * connect thread and the lifecycle methods.
 */
package ar.com.soltator.ezturnscast.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.felhr.usbserial.CDCSerialDevice;
import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class UsbService extends Service {
    //region Bindeable service

    public class LocalBinder extends Binder {
    }

    /**
     * Binding returns this same binder for every intent, and the binder class declares no methods
     * of its own.
     */
    private final IBinder binder = new LocalBinder();

    public UsbService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    //endregion

    //region UsbService

    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    private Context context;
    private Handler handler;
    private UsbManager usbManager;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbSerialDevice serialPort;
    /**
     * Set true only after the serial port opened; both close calls check it first.
     */
    private boolean connected;


    /*
     *  Read data received in String
     */
    private final UsbSerialInterface.UsbReadCallback readListener = new UsbSerialInterface.UsbReadCallback() {
        @Override
        public void onReceivedData(byte[] bytes) {
            // Each received chunk is decoded on its own as UTF-8 and posted to the handler as
            // message 0, with the text as its object. When no handler is set, the data is dropped.
            try {
                String data = new String(bytes, "UTF-8");
                if (handler != null) {
                    handler.obtainMessage(0, data).sendToTarget();
                }
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    };

    /*
     *  CTS modem control line changes
     */
    private final UsbSerialInterface.UsbCTSCallback ctsListener = new UsbSerialInterface.UsbCTSCallback() {
        @Override
        public void onCTSChanged(boolean b) {
            // Posts message 1 with no payload, so the new CTS state is not passed on.
            if (handler != null) {
                handler.obtainMessage(1).sendToTarget();
            }
        }
    };

    /*
     *  DSR modem control line changes
     */
    private final UsbSerialInterface.UsbDSRCallback dsrListener = new UsbSerialInterface.UsbDSRCallback() {
        @Override
        public void onDSRChanged(boolean b) {
            // Posts message 2 with no payload, so the new DSR state is not passed on.
            if (handler != null) {
                handler.obtainMessage(2).sendToTarget();
            }
        }
    };

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // This action comes back from the PendingIntent built in requestPermission and carries
            // the user's answer.
            if (intent.getAction().equals(ACTION_USB_PERMISSION)) {
                boolean granted = intent.getExtras().getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED);
                if (granted) {  // User accepted our USB connection. Try to open the device as a serial port
                    Intent arg1 = new Intent("com.felhr.usbservice.USB_PERMISSION_GRANTED");
                    context.sendBroadcast(arg1);
                    // device is the one chosen by findDevice. The connection is opened here, and
                    // the serial setup then runs on a separate thread rather than in the receiver.
                    connection = usbManager.openDevice(device);
                    new UsbConnectThread().start();
                }
                else {  // User did not accept our USB connection. Send an intent
                    Intent arg1 = new Intent("com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED");
                    context.sendBroadcast(arg1);
                }
            }
            else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                // Skipped while a port is open, so plugging in a second device does not replace
                // the current one.
                if (!connected) {
                    findDevice();
                }
            }
            else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                // Usb device was disconnected. Send an intent
                Intent arg1 = new Intent("com.felhr.usbservice.USB_DISCONNECTED");
                context.sendBroadcast(arg1);
                if (connected) {
                    serialPort.close();
                }
                // Clearing the flag lets a later attach run findDevice again.
                connected = false;
            }
        }
    };

    private class UsbConnectThread extends Thread {
        @Override
        public void run() {
            // Returns null when the library has no driver for the device, which leads to the
            // not-supported broadcast below.
            serialPort = UsbSerialDevice.createUsbSerialDevice(device, connection);
            if (serialPort != null) {
                if (serialPort.open()) {
                    connected = true;
                    // Fixed line settings of 9600 baud, 8 data bits and 1 stop bit. The read and
                    // modem-line callbacks are attached only after the port opened.
                    serialPort.setBaudRate(9600);
                    serialPort.setDataBits(8);
                    serialPort.setStopBits(1);
                    serialPort.setParity(0);
                    serialPort.setFlowControl(0);
                    serialPort.read(readListener);
                    serialPort.getCTS(ctsListener);
                    serialPort.getDSR(dsrListener);
                    Intent arg1 = new Intent("com.felhr.connectivityservices.USB_READY");
                    context.sendBroadcast(arg1);
                }
                else {
                    // A CDC device that fails to open gets its own broadcast, separate from other
                    // device types.
                    if (serialPort instanceof CDCSerialDevice) {
                        Intent intent = new Intent("com.felhr.connectivityservices.ACTION_CDC_DRIVER_NOT_WORKING");
                        context.sendBroadcast(intent);
                    }
                    else {
                        Intent intent = new Intent("com.felhr.connectivityservices.ACTION_USB_DEVICE_NOT_WORKING");
                        context.sendBroadcast(intent);
                    }
                }
            }
            else {
                // No driver for given device
                Intent intent = new Intent("com.felhr.usbservice.USB_NOT_SUPPORTED");
                context.sendBroadcast(intent);
            }
        }
    }

    @Override
    public void onCreate() {
        this.context = this;
        connected = false;
        // The receiver is registered before findDevice, so the permission reply requested there is
        // caught.
        registerUsbReceiver();
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        findDevice();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(usbReceiver);
        // Only an opened port is closed; serialPort may be null or unopened when connected is
        // false.
        if (connected) {
            serialPort.close();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system will not recreate the service after killing it. All setup happens in
        // onCreate, whether the service is started or bound.
        return Service.START_NOT_STICKY;
    }

    /**
     * Takes the first listed device that passes the id filter and requests permission for it,
     * leaving device set for the permission receiver and the connect thread. A rejected device
     * clears device and connection before the next one is tried. An empty list and a list with no
     * match both broadcast NO_USB.
     */
    private void findDevice() {
        HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
        if (!usbDevices.isEmpty()) {
            boolean deviceFound = false;
            for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet()) {
                device = entry.getValue();
                int deviceVID = device.getVendorId();
                int devicePID = device.getProductId();
                // All five comparisons must hold, so the product id must differ from every listed
                // value whatever the vendor is. For example, vendor 0x1234 with product 0x0002 is
                // skipped.
                if (deviceVID != 0x1D6B
                        && (devicePID != 0x0001
                        && devicePID != 0x0002
                        && devicePID != 0x0003)
                        && deviceVID != 0x5C6
                        && devicePID != 0x904C) {
                    // A device outside the excluded vendor/product ids is connected - request permission to access it.
                    requestPermission();
                    deviceFound = true;
                    break;
                }
                else {
                    connection = null;
                    device = null;
                }
            }
            if (!deviceFound) {
                // No usable USB device connected (but usb devices were listed). Send an intent.
                Intent intent = new Intent("com.felhr.usbservice.NO_USB");
                sendBroadcast(intent);
            }
        }
        else {
            // There are no USB devices connected. Send an intent
            Intent intent = new Intent("com.felhr.usbservice.NO_USB");
            sendBroadcast(intent);
        }
    }

    private void requestPermission() {
        // The broadcast carries ACTION_USB_PERMISSION, which usbReceiver matches, and the system
        // adds EXTRA_PERMISSION_GRANTED with the answer.
        PendingIntent intent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
        usbManager.requestPermission(device, intent);
    }

    private void registerUsbReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // Registered once in onCreate and unregistered in onDestroy.
        registerReceiver(usbReceiver, filter);
    }

    //endregion
}
