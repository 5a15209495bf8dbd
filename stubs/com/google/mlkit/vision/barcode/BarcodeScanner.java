/*
 * Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScanner
 * (com.google.mlkit:barcode-scanning 16.x), whose native detector does not load on the JVM. The
 * image is decoded by ZXing (com.google.zxing:core) on a background thread; the value type of each
 * code is taken from ZXing's own parse of its text.
 */
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Finds and decodes the barcodes in an image.
 */
public class BarcodeScanner {

    private static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "barcode-scanner");
        thread.setDaemon(true);
        return thread;
    });

    BarcodeScanner() {
    }

    /**
     * Decodes every barcode found in the image. The task succeeds with an empty list when there
     * is none; its listeners run on the main thread.
     */
    public Task<List<Barcode>> process(final InputImage image) {
        return Tasks.call(executor, new Callable<List<Barcode>>() {
            @Override
            public List<Barcode> call() {
                return decode(image);
            }
        });
    }

    /**
     * Nothing native is held here, and the decoding thread is shared by every scanner.
     */
    public void close() {
    }

    private static List<Barcode> decode(InputImage image) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(luminance(image)));
        Result[] results;
        try {
            results = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(binaryBitmap, hints);
        } catch (NotFoundException e) {
            results = new Result[0];
        }
        List<Barcode> barcodes = new ArrayList<>();
        for (Result result : results) {
            // Each Barcode is made from ZXing's text, format and value type alone. ZXing's result
            // points are not passed on, whereas ML Kit's detector also reports where the code lies
            // in the image, with a bounding box and corner points.
            barcodes.add(new Barcode(result.getText(), format(result.getBarcodeFormat()), valueType(result)));
        }
        return barcodes;
    }

    /**
     * The luminance of the image, turned upright by its rotation.
     */
    private static LuminanceSource luminance(InputImage image) {
        LuminanceSource source;
        Bitmap bitmap = image.getBitmapInternal();
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            source = new RGBLuminanceSource(width, height, pixels);
        } else {
            // NV21 and YV12 both begin with the full-size luminance plane.
            ByteBuffer buffer = image.getByteBuffer().duplicate();
            byte[] plane = new byte[image.getWidth() * image.getHeight()];
            buffer.get(plane);
            source = new PlanarYUVLuminanceSource(plane, image.getWidth(), image.getHeight(),
                    0, 0, image.getWidth(), image.getHeight(), false);
        }
        int rotation = image.getRotationDegrees();
        if (rotation == 0) {
            return source;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        byte[] matrix = source.getMatrix();
        boolean swap = rotation == 90 || rotation == 270;
        int newWidth = swap ? height : width;
        int newHeight = swap ? width : height;
        byte[] rotated = new byte[matrix.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int nx;
                int ny;
                if (rotation == 90) {
                    nx = height - 1 - y;
                    ny = x;
                } else if (rotation == 180) {
                    nx = width - 1 - x;
                    ny = height - 1 - y;
                } else {
                    nx = y;
                    ny = width - 1 - x;
                }
                rotated[ny * newWidth + nx] = matrix[y * width + x];
            }
        }
        return new PlanarYUVLuminanceSource(rotated, newWidth, newHeight, 0, 0, newWidth, newHeight, false);
    }

    private static int format(BarcodeFormat format) {
        switch (format) {
            case CODE_128: return Barcode.FORMAT_CODE_128;
            case CODE_39: return Barcode.FORMAT_CODE_39;
            case CODE_93: return Barcode.FORMAT_CODE_93;
            case CODABAR: return Barcode.FORMAT_CODABAR;
            case DATA_MATRIX: return Barcode.FORMAT_DATA_MATRIX;
            case EAN_13: return Barcode.FORMAT_EAN_13;
            case EAN_8: return Barcode.FORMAT_EAN_8;
            case ITF: return Barcode.FORMAT_ITF;
            case QR_CODE: return Barcode.FORMAT_QR_CODE;
            case UPC_A: return Barcode.FORMAT_UPC_A;
            case UPC_E: return Barcode.FORMAT_UPC_E;
            case PDF_417: return Barcode.FORMAT_PDF417;
            case AZTEC: return Barcode.FORMAT_AZTEC;
            // ZXing also decodes codes that ML Kit does not list, such as GS1 DataBar (RSS_14,
            // RSS_EXPANDED). These are returned here as FORMAT_UNKNOWN, where ML Kit would not
            // find them at all.
            default: return Barcode.FORMAT_UNKNOWN;
        }
    }

    private static int valueType(Result result) {
        ParsedResultType type = ResultParser.parseResult(result).getType();
        switch (type) {
            case ADDRESSBOOK: return Barcode.TYPE_CONTACT_INFO;
            case EMAIL_ADDRESS: return Barcode.TYPE_EMAIL;
            case ISBN: return Barcode.TYPE_ISBN;
            case TEL: return Barcode.TYPE_PHONE;
            case PRODUCT: return Barcode.TYPE_PRODUCT;
            case SMS: return Barcode.TYPE_SMS;
            case URI: return Barcode.TYPE_URL;
            case WIFI: return Barcode.TYPE_WIFI;
            case GEO: return Barcode.TYPE_GEO;
            case CALENDAR: return Barcode.TYPE_CALENDAR_EVENT;
            // The type comes from ZXing's parse of the text, which has no driver licence result.
            // So a licence PDF417 that ML Kit reports as TYPE_DRIVER_LICENSE comes out here as
            // TYPE_TEXT.
            default: return Barcode.TYPE_TEXT;
        }
    }
}
