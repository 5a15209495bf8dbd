/*
 * Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScanning
 * (com.google.mlkit:barcode-scanning 16.x): hands out the ZXing-backed stand-in BarcodeScanner.
 */
package com.google.mlkit.vision.barcode;

/**
 * Entry point of barcode scanning.
 */
public class BarcodeScanning {

    private BarcodeScanning() {
    }

    /**
     * A scanner for every supported format.
     */
    public static BarcodeScanner getClient() {
        return new BarcodeScanner();
    }
}
