/*
 * Stand-in for the USB serial library com.felhr.usbserial.UsbSerialDevice (felHR85 UsbSerial),
 * which is not served. It drives ports over Android's UsbDeviceConnection; of the library's
 * drivers only the standard CDC ACM one is here (see CDCSerialDevice), so other chips are
 * reported unsupported.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

/**
 * A serial port on a USB device, with the synchronous writes a printer uses.
 */
public abstract class UsbSerialDevice implements UsbSerialInterface {

    protected final UsbDevice device;
    protected final UsbDeviceConnection connection;
    protected UsbEndpoint inEndpoint;
    protected UsbEndpoint outEndpoint;

    protected UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    /**
     * Returns the driver for the device, or null when no driver supports it.
     */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        if (device == null || connection == null) {
            return null;
        }
        if (CDCSerialDevice.isCdcDevice(device)) {
            return new CDCSerialDevice(device, connection);
        }
        return null;
    }

    /**
     * Opens the port for synchronous writes; the same as open().
     */
    public boolean syncOpen() {
        return open();
    }

    public void syncClose() {
        close();
    }

    /**
     * Writes the whole buffer to the port; returns the bytes written, or -1 when a transfer fails
     * or the port is not open.
     */
    public int syncWrite(byte[] buffer, int timeout) {
        if (outEndpoint == null) {
            return -1;
        }
        int max = outEndpoint.getMaxPacketSize() > 0 ? outEndpoint.getMaxPacketSize() * 64 : 16384;
        int written = 0;
        while (written < buffer.length) {
            int length = Math.min(max, buffer.length - written);
            int sent = connection.bulkTransfer(outEndpoint, buffer, written, length, timeout);
            if (sent < 0) {
                return -1;
            }
            written += sent;
        }
        return written;
    }

    @Override
    public void write(byte[] buffer) {
        syncWrite(buffer, 0);
    }

    static boolean isBulkIn(UsbEndpoint endpoint) {
        return endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                && endpoint.getDirection() == UsbConstants.USB_DIR_IN;
    }

    static boolean isBulkOut(UsbEndpoint endpoint) {
        return endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                && endpoint.getDirection() == UsbConstants.USB_DIR_OUT;
    }
}
