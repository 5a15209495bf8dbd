/*
 * Stand-in for ML Kit's com.google.mlkit.vision.barcode.Barcode
 * (com.google.mlkit:barcode-scanning 16.x): a code decoded by the stand-in BarcodeScanner.
 */
package com.google.mlkit.vision.barcode;

/**
 * A decoded barcode: its text, its symbology and the kind of value the text holds.
 */
public class Barcode {

    public static final int FORMAT_UNKNOWN = -1;
    public static final int FORMAT_CODE_128 = 1;
    public static final int FORMAT_CODE_39 = 2;
    public static final int FORMAT_CODE_93 = 4;
    public static final int FORMAT_CODABAR = 8;
    public static final int FORMAT_DATA_MATRIX = 16;
    public static final int FORMAT_EAN_13 = 32;
    public static final int FORMAT_EAN_8 = 64;
    public static final int FORMAT_ITF = 128;
    public static final int FORMAT_QR_CODE = 256;
    public static final int FORMAT_UPC_A = 512;
    public static final int FORMAT_UPC_E = 1024;
    public static final int FORMAT_PDF417 = 2048;
    public static final int FORMAT_AZTEC = 4096;

    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_CONTACT_INFO = 1;
    public static final int TYPE_EMAIL = 2;
    public static final int TYPE_ISBN = 3;
    public static final int TYPE_PHONE = 4;
    public static final int TYPE_PRODUCT = 5;
    public static final int TYPE_SMS = 6;
    public static final int TYPE_TEXT = 7;
    public static final int TYPE_URL = 8;
    public static final int TYPE_WIFI = 9;
    public static final int TYPE_GEO = 10;
    public static final int TYPE_CALENDAR_EVENT = 11;
    public static final int TYPE_DRIVER_LICENSE = 12;

    /**
     * Only the raw text, format and value type are kept; the real Barcode also gives display
     * value, raw bytes, bounds, corner points and parsed details such as URL or Wi-Fi.
     */
    private final String rawValue;
    private final int format;
    private final int valueType;

    Barcode(String rawValue, int format, int valueType) {
        this.rawValue = rawValue;
        this.format = format;
        this.valueType = valueType;
    }

    public String getRawValue() {
        return rawValue;
    }

    public int getFormat() {
        return format;
    }

    public int getValueType() {
        return valueType;
    }
}
