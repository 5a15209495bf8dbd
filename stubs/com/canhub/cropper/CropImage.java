/*
 * Stand-in for the image cropper com.canhub.cropper.CropImage (CanHub Android-Image-Cropper), which
 * is not served. There is no cropping screen: crop() cuts the picked image at once as the options
 * ask (the window the library would first show), writes it out and returns the result; a result
 * travels in an Intent as the library's does and getActivityResult reads it back.
 */
package com.canhub.cropper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops images and reads crop results from Intents.
 */
public final class CropImage {

    public static final String CROP_IMAGE_EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    public static final String CROP_IMAGE_EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";
    public static final String CROP_IMAGE_EXTRA_ERROR = "CROP_IMAGE_EXTRA_ERROR";
    public static final String CROP_IMAGE_EXTRA_RECT = "CROP_IMAGE_EXTRA_RECT";

    private CropImage() {
    }

    /**
     * Reads the crop result an Intent carries, or null when it carries none.
     */
    public static CropImageView.CropResult getActivityResult(Intent data) {
        if (data == null || !data.hasExtra(CROP_IMAGE_EXTRA_SOURCE)) {
            return null;
        }
        return new CropImageView.CropResult(
                data.getParcelableExtra(CROP_IMAGE_EXTRA_SOURCE),
                data.getParcelableExtra(CROP_IMAGE_EXTRA_RESULT),
                (Exception) data.getSerializableExtra(CROP_IMAGE_EXTRA_ERROR),
                data.getParcelableExtra(CROP_IMAGE_EXTRA_RECT));
    }

    static Intent toIntent(CropImageView.CropResult result) {
        Intent intent = new Intent();
        intent.putExtra(CROP_IMAGE_EXTRA_SOURCE, result.getOriginalUri());
        intent.putExtra(CROP_IMAGE_EXTRA_RESULT, result.getUriContent());
        intent.putExtra(CROP_IMAGE_EXTRA_ERROR, result.getError());
        intent.putExtra(CROP_IMAGE_EXTRA_RECT, result.getCropRect());
        return intent;
    }

    /**
     * Loads the image, turns it upright, cuts the crop window out of it and writes it to the
     * options' output Uri (a new cache file by default).
     */
    static CropImageView.CropResult crop(Context context, CropImageContractOptions contractOptions) {
        Uri source = contractOptions.getUri();
        CropImageOptions options = contractOptions.getOptions() != null ? contractOptions.getOptions() : new CropImageOptions();
        try {
            Bitmap bitmap;
            try (InputStream in = open(context, source)) {
                bitmap = BitmapFactory.decodeStream(in);
            }
            if (bitmap == null) {
                throw new IOException("Failed to decode the image " + source);
            }
            int degrees = options.initialRotation;
            if (degrees < 0) {
                degrees = 0;
                try (InputStream in = open(context, source)) {
                    degrees = new ExifInterface(in).getRotationDegrees();
                } catch (IOException ignored) {
                    // No readable EXIF data: the image is taken as upright.
                }
            }
            if (degrees % 360 != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }

            Rect rect = cropWindow(bitmap.getWidth(), bitmap.getHeight(), options);
            Bitmap cropped = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());

            Uri output = options.customOutputUri;
            if (output == null) {
                String extension = options.outputCompressFormat == Bitmap.CompressFormat.PNG ? ".png"
                        : options.outputCompressFormat == Bitmap.CompressFormat.JPEG ? ".jpg" : ".webp";
                output = Uri.fromFile(File.createTempFile("cropped", extension, context.getCacheDir()));
            }
            try (OutputStream out = "file".equals(output.getScheme())
                    ? new FileOutputStream(output.getPath())
                    : context.getContentResolver().openOutputStream(output)) {
                if (!cropped.compress(options.outputCompressFormat, options.outputCompressQuality, out)) {
                    throw new IOException("Failed to write the cropped image to " + output);
                }
            }
            return new CropImageView.CropResult(source, output, null, rect);
        } catch (IOException | RuntimeException e) {
            return new CropImageView.CropResult(source, null, e, null);
        }
    }

    private static InputStream open(Context context, Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return new FileInputStream(uri.getPath());
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        return in;
    }

    /**
     * The window the library first shows: the given rectangle, or the image less the padding
     * ratio on each side, narrowed to the fixed aspect ratio around its centre when one is asked.
     */
    private static Rect cropWindow(int width, int height, CropImageOptions options) {
        Rect rect;
        if (options.initialCropWindowRectangle != null) {
            rect = new Rect(options.initialCropWindowRectangle);
            if (!rect.intersect(0, 0, width, height)) {
                throw new IllegalArgumentException("The crop window lies outside the image");
            }
            return rect;
        }
        float padX = width * options.initialCropWindowPaddingRatio;
        float padY = height * options.initialCropWindowPaddingRatio;
        float left = padX;
        float top = padY;
        float right = width - padX;
        float bottom = height - padY;
        if (options.fixAspectRatio) {
            float ratio = (float) options.aspectRatioX / options.aspectRatioY;
            float w = right - left;
            float h = bottom - top;
            if (w / h > ratio) {
                float newWidth = h * ratio;
                left += (w - newWidth) / 2f;
                right = left + newWidth;
            } else {
                float newHeight = w / ratio;
                top += (h - newHeight) / 2f;
                bottom = top + newHeight;
            }
        }
        rect = new Rect(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
        if (rect.width() <= 0 || rect.height() <= 0) {
            rect.set(0, 0, width, height);
        }
        return rect;
    }
}
