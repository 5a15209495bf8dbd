/*
 * Stand-in for the image cropper com.canhub.cropper.CropImageOptions (CanHub Android-Image-Cropper),
 * which is not served. Holds the options the stand-in CropImage applies; the defaults are the
 * library's.
 */
package com.canhub.cropper;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;

/**
 * How a picked image is cropped and saved.
 */
public class CropImageOptions {

    /**
     * The crop window, in pixels of the upright image; null for the default window.
     */
    public Rect initialCropWindowRectangle = null;

    /**
     * The default window leaves this fraction of the image's width and height free on each side.
     */
    public float initialCropWindowPaddingRatio = 0.1f;

    public boolean fixAspectRatio = false;
    public int aspectRatioX = 1;
    public int aspectRatioY = 1;

    /**
     * Clockwise degrees to turn the image before cropping; -1 turns it as its EXIF data says.
     */
    public int initialRotation = -1;

    public Bitmap.CompressFormat outputCompressFormat = Bitmap.CompressFormat.JPEG;
    public int outputCompressQuality = 90;

    /**
     * Where the cropped image is written; null for a new file in the cache directory.
     */
    public Uri customOutputUri = null;
}
