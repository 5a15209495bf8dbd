/*
 * Stand-in for the USB serial library com.felhr.usbserial.UsbSerialInterface (felHR85 UsbSerial),
 * which is not served: line settings and the callbacks of a serial port.
 */
package com.felhr.usbserial;

/**
 * A serial port over USB.
 */
public interface UsbSerialInterface {

    int DATA_BITS_5 = 5;
    int DATA_BITS_6 = 6;
    int DATA_BITS_7 = 7;
    int DATA_BITS_8 = 8;

    int STOP_BITS_1 = 1;
    int STOP_BITS_15 = 3;
    int STOP_BITS_2 = 2;

    int PARITY_NONE = 0;
    int PARITY_ODD = 1;
    int PARITY_EVEN = 2;
    int PARITY_MARK = 3;
    int PARITY_SPACE = 4;

    int FLOW_CONTROL_OFF = 0;
    int FLOW_CONTROL_RTS_CTS = 1;
    int FLOW_CONTROL_DSR_DTR = 2;
    int FLOW_CONTROL_XON_XOFF = 3;

    boolean open();

    void write(byte[] buffer);

    int read(UsbReadCallback mCallback);

    void close();

    void setBaudRate(int baudRate);

    void setDataBits(int dataBits);

    void setStopBits(int stopBits);

    void setParity(int parity);

    void setFlowControl(int flowControl);

    void getCTS(UsbCTSCallback ctsCallback);

    void getDSR(UsbDSRCallback dsrCallback);

    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }

    interface UsbCTSCallback {
        void onCTSChanged(boolean state);
    }

    interface UsbDSRCallback {
        void onDSRChanged(boolean state);
    }
}
