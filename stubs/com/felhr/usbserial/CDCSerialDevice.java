/*
 * Stand-in for the USB serial library com.felhr.usbserial.CDCSerialDevice (felHR85 UsbSerial),
 * which is not served: the driver of standard CDC ACM serial devices, over Android's
 * UsbDeviceConnection.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.Arrays;

/**
 * A CDC ACM serial port: line settings go out as SET_LINE_CODING requests, data over the bulk
 * endpoints of the data interface, and DSR changes come in as SERIAL_STATE notifications.
 */
public class CDCSerialDevice extends UsbSerialDevice {

    private static final int CDC_REQTYPE_HOST2DEVICE = 0x21;
    private static final int CDC_SET_LINE_CODING = 0x20;
    private static final int CDC_SET_CONTROL_LINE_STATE = 0x22;
    private static final int CDC_CONTROL_LINE_ON = 0x0003;
    private static final int CDC_CONTROL_LINE_OFF = 0x0000;
    private static final int CDC_NOTIFICATION_SERIAL_STATE = 0x20;
    private static final int SERIAL_STATE_DSR = 0x02;
    private static final int TIMEOUT = 5000;

    /**
     * dwDTERate (little endian), bCharFormat, bParityType, bDataBits: 9600 baud, 8N1.
     */
    private final byte[] lineCoding = {(byte) 0x80, 0x25, 0x00, 0x00, 0x00, 0x00, 0x08};

    private UsbInterface controlInterface;
    private UsbInterface dataInterface;
    private UsbEndpoint notificationEndpoint;
    private volatile boolean opened;
    private volatile UsbReadCallback readCallback;
    private volatile UsbDSRCallback dsrCallback;
    private Thread readThread;
    private Thread notificationThread;

    public CDCSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection);
    }

    /**
     * Any interface of class COMM or CDC data makes a device count as CDC here, and it is the only
     * check the factory makes. The library's factory first matches the vendor and product IDs of
     * the other chips it drives (FTDI, CP210x and others) and gives each its own driver.
     */
    static boolean isCdcDevice(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            int interfaceClass = device.getInterface(i).getInterfaceClass();
            if (interfaceClass == UsbConstants.USB_CLASS_CDC_DATA || interfaceClass == UsbConstants.USB_CLASS_COMM) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean open() {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && controlInterface == null) {
                controlInterface = usbInterface;
            } else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA && dataInterface == null) {
                dataInterface = usbInterface;
            }
        }
        if (dataInterface == null) {
            return false;
        }
        if (controlInterface != null && !connection.claimInterface(controlInterface, true)) {
            return false;
        }
        if (!connection.claimInterface(dataInterface, true)) {
            return false;
        }
        for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = dataInterface.getEndpoint(i);
            if (isBulkIn(endpoint)) {
                inEndpoint = endpoint;
            } else if (isBulkOut(endpoint)) {
                outEndpoint = endpoint;
            }
        }
        if (controlInterface != null) {
            for (int i = 0; i < controlInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = controlInterface.getEndpoint(i);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT
                        && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    notificationEndpoint = endpoint;
                }
            }
        }
        if (inEndpoint == null || outEndpoint == null) {
            return false;
        }
        if (sendLineCoding() < 0) {
            return false;
        }
        controlTransfer(CDC_SET_CONTROL_LINE_STATE, CDC_CONTROL_LINE_ON, null);
        opened = true;
        return true;
    }

    @Override
    public void close() {
        opened = false;
        joinQuietly(readThread);
        joinQuietly(notificationThread);
        readThread = null;
        notificationThread = null;
        if (dataInterface != null) {
            controlTransfer(CDC_SET_CONTROL_LINE_STATE, CDC_CONTROL_LINE_OFF, null);
            connection.releaseInterface(dataInterface);
        }
        if (controlInterface != null) {
            connection.releaseInterface(controlInterface);
        }
        connection.close();
    }

    /**
     * Hands every chunk that arrives on the port to the callback, on a reader thread, until the
     * port is closed. Returns 0, or -1 when the port is not open.
     */
    @Override
    public int read(UsbReadCallback callback) {
        if (!opened) {
            return -1;
        }
        readCallback = callback;
        if (readThread == null) {
            readThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    byte[] buffer = new byte[Math.max(64, inEndpoint.getMaxPacketSize())];
                    while (opened) {
                        int length = connection.bulkTransfer(inEndpoint, buffer, buffer.length, 200);
                        UsbReadCallback target = readCallback;
                        if (length > 0 && target != null) {
                            target.onReceivedData(Arrays.copyOf(buffer, length));
                        }
                    }
                }
            }, "cdc-read");
            readThread.start();
        }
        return 0;
    }

    @Override
    public void setBaudRate(int baudRate) {
        lineCoding[0] = (byte) (baudRate & 0xff);
        lineCoding[1] = (byte) ((baudRate >> 8) & 0xff);
        lineCoding[2] = (byte) ((baudRate >> 16) & 0xff);
        lineCoding[3] = (byte) ((baudRate >> 24) & 0xff);
        updateLineCoding();
    }

    @Override
    public void setDataBits(int dataBits) {
        lineCoding[6] = (byte) dataBits;
        updateLineCoding();
    }

    @Override
    public void setStopBits(int stopBits) {
        // CDC bCharFormat: 0 = 1 stop bit, 1 = 1.5, 2 = 2.
        lineCoding[4] = (byte) (stopBits == STOP_BITS_15 ? 1 : stopBits == STOP_BITS_2 ? 2 : 0);
        updateLineCoding();
    }

    @Override
    public void setParity(int parity) {
        // The library's parity values are the CDC bParityType values.
        lineCoding[5] = (byte) parity;
        updateLineCoding();
    }

    /**
     * CDC ACM has no request for flow control: the device keeps its own, whatever is asked.
     */
    @Override
    public void setFlowControl(int flowControl) {
    }

    /**
     * CDC ACM devices report no CTS line (SERIAL_STATE carries DCD, DSR, break, ring and errors),
     * so the callback is never called.
     */
    @Override
    public void getCTS(UsbCTSCallback ctsCallback) {
    }

    /**
     * Reports each change of DSR the device notifies with SERIAL_STATE, on a notification thread,
     * until the port is closed.
     */
    @Override
    public void getDSR(UsbDSRCallback callback) {
        dsrCallback = callback;
        if (!opened || notificationEndpoint == null || notificationThread != null) {
            return;
        }
        notificationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[Math.max(16, notificationEndpoint.getMaxPacketSize())];
                boolean dsr = false;
                while (opened) {
                    int length = connection.bulkTransfer(notificationEndpoint, buffer, buffer.length, 200);
                    if (length >= 10 && (buffer[1] & 0xff) == CDC_NOTIFICATION_SERIAL_STATE) {
                        boolean state = (buffer[8] & SERIAL_STATE_DSR) != 0;
                        UsbDSRCallback target = dsrCallback;
                        if (state != dsr && target != null) {
                            target.onDSRChanged(state);
                        }
                        dsr = state;
                    }
                }
            }
        }, "cdc-notify");
        notificationThread.start();
    }

    private void updateLineCoding() {
        if (opened) {
            sendLineCoding();
        }
    }

    private int sendLineCoding() {
        return controlTransfer(CDC_SET_LINE_CODING, 0, lineCoding);
    }

    private int controlTransfer(int request, int value, byte[] data) {
        int index = controlInterface != null ? controlInterface.getId() : 0;
        return connection.controlTransfer(CDC_REQTYPE_HOST2DEVICE, request, value, index,
                data, data != null ? data.length : 0, TIMEOUT);
    }

    private static void joinQuietly(Thread thread) {
        if (thread != null) {
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
