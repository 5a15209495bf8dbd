/*
 * Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage (com.google.mlkit:vision-common),
 * whose detectors are native code that does not load on the JVM. It holds the image for the
 * stand-in BarcodeScanner, which decodes it with ZXing.
 */
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * An image handed to a detector: a bitmap, or NV21/YV12 frame bytes, with the clockwise rotation
 * that makes it upright.
 */
public class InputImage {

    public static final int IMAGE_FORMAT_BITMAP = -1;
    public static final int IMAGE_FORMAT_NV21 = 17;
    public static final int IMAGE_FORMAT_YV12 = 842094169;

    private final Bitmap bitmap;
    private final ByteBuffer byteBuffer;
    private final int width;
    private final int height;
    private final int rotationDegrees;
    private final int format;

    private InputImage(Bitmap bitmap, ByteBuffer byteBuffer, int width, int height, int rotationDegrees, int format) {
        if (rotationDegrees != 0 && rotationDegrees != 90 && rotationDegrees != 180 && rotationDegrees != 270) {
            throw new IllegalArgumentException("Invalid rotation. Only 0, 90, 180, 270 are supported currently.");
        }
        this.bitmap = bitmap;
        this.byteBuffer = byteBuffer;
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
        this.format = format;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap, null, bitmap.getWidth(), bitmap.getHeight(), rotationDegrees, IMAGE_FORMAT_BITMAP);
    }

    public static InputImage fromByteArray(byte[] byteArray, int width, int height, int rotationDegrees, int format) {
        return fromByteBuffer(ByteBuffer.wrap(byteArray), width, height, rotationDegrees, format);
    }

    public static InputImage fromByteBuffer(ByteBuffer byteBuffer, int width, int height, int rotationDegrees, int format) {
        if (format != IMAGE_FORMAT_NV21 && format != IMAGE_FORMAT_YV12) {
            throw new IllegalArgumentException("Only NV21 and YV12 are supported currently.");
        }
        if (byteBuffer.remaining() < width * height) {
            throw new IllegalArgumentException("Image dimension, ByteBuffer size and format don't match.");
        }
        return new InputImage(null, byteBuffer, width, height, rotationDegrees, format);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }

    public int getFormat() {
        return format;
    }

    /**
     * The bitmap of an image made by fromBitmap, else null.
     */
    public Bitmap getBitmapInternal() {
        return bitmap;
    }

    /**
     * The frame bytes of an NV21 or YV12 image, else null. Both formats start with the
     * width * height luminance plane.
     */
    public ByteBuffer getByteBuffer() {
        return byteBuffer;
    }
}
