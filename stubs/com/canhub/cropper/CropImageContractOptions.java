/*
 * Stand-in for the image cropper com.canhub.cropper.CropImageContractOptions (CanHub
 * Android-Image-Cropper), which is not served: the input of CropImageContract.
 */
package com.canhub.cropper;

import android.net.Uri;

/**
 * The image to crop and the options to crop it with.
 */
public class CropImageContractOptions {

    private final Uri uri;
    private final CropImageOptions options;

    public CropImageContractOptions(Uri uri, CropImageOptions options) {
        this.uri = uri;
        this.options = options;
    }

    public Uri getUri() {
        return uri;
    }

    public CropImageOptions getOptions() {
        return options;
    }
}
