package serial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import com.felhr.usbserial.UsbSerialDevice;

/**
 * A printer behind a USB serial adapter. The port is used synchronously: open, apply the line
 * settings, write with a timeout, close.
 */
public class EscPosPrinter {

    private final UsbSerialDevice port;

    private EscPosPrinter(UsbSerialDevice port) {
        this.port = port;
    }

    /**
     * Returns null when no serial driver supports the device.
     */
    public static EscPosPrinter create(UsbDevice device, UsbDeviceConnection connection) {
        UsbSerialDevice port = UsbSerialDevice.createUsbSerialDevice(device, connection);
        return port != null ? new EscPosPrinter(port) : null;
    }

    /**
     * Returns false when the port could not be opened.
     */
    public boolean open() {
        return port.syncOpen();
    }

    public void close() {
        port.syncClose();
    }

    public void setBaudRate(int baudRate) {
        port.setBaudRate(baudRate);
    }

    public void setDataBits(int dataBits) {
        port.setDataBits(dataBits);
    }

    public void setStopBits(int stopBits) {
        port.setStopBits(stopBits);
    }

    public void setParity(int parity) {
        port.setParity(parity);
    }

    public void setFlowControl(int flowControl) {
        port.setFlowControl(flowControl);
    }

    /**
     * Blocks until the data is sent or timeout milliseconds pass. Returns the number of bytes
     * sent, or a negative value on failure.
     */
    public int write(byte[] data, int timeout) {
        return port.syncWrite(data, timeout);
    }
}
