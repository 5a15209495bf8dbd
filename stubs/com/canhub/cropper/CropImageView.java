/*
 * Stand-in for the image cropper com.canhub.cropper.CropImageView (CanHub Android-Image-Cropper),
 * which is not served. There is no cropping screen; only the crop result type the app uses is
 * here.
 */
package com.canhub.cropper;

import android.graphics.Rect;
import android.net.Uri;

/**
 * The cropping view; the app uses only its result type.
 */
public class CropImageView {

    private CropImageView() {
    }

    /**
     * The outcome of a crop: the written image, or the error that stopped it.
     */
    public static class CropResult {

        private final Uri originalUri;
        private final Uri uriContent;
        private final Exception error;
        private final Rect cropRect;

        CropResult(Uri originalUri, Uri uriContent, Exception error, Rect cropRect) {
            this.originalUri = originalUri;
            this.uriContent = uriContent;
            this.error = error;
            this.cropRect = cropRect;
        }

        public boolean isSuccessful() {
            return error == null;
        }

        public Uri getOriginalUri() {
            return originalUri;
        }

        /**
         * The cropped image, or null when the crop failed.
         */
        public Uri getUriContent() {
            return uriContent;
        }

        public Exception getError() {
            return error;
        }

        /**
         * The cropped area, in pixels of the upright image.
         */
        public Rect getCropRect() {
            return cropRect;
        }
    }
}
