/*
 * Stand-in for the image cropper com.canhub.cropper.PickImageContract (CanHub
 * Android-Image-Cropper), which is not served: picks an image with the system's content chooser,
 * with the camera offered too when the input is true.
 */
package com.canhub.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.activity.result.contract.ActivityResultContract;

import java.io.File;

/**
 * Picks an image; the input tells whether the camera is offered, the output is the image's Uri or
 * null when nothing was picked.
 */
public class PickImageContract extends ActivityResultContract<Boolean, Uri> {

    private Uri cameraOutputUri;

    @Override
    public Intent createIntent(Context context, Boolean includeCamera) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        Intent chooser = Intent.createChooser(pick, null);
        cameraOutputUri = null;
        if (Boolean.TRUE.equals(includeCamera)) {
            cameraOutputUri = Uri.fromFile(new File(context.getExternalCacheDir() != null
                    ? context.getExternalCacheDir() : context.getCacheDir(), "pickImageResult.jpeg"));
            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            capture.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{capture});
        }
        return chooser;
    }

    @Override
    public Uri parseResult(int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK) {
            return null;
        }
        if (intent != null && intent.getData() != null) {
            return intent.getData();
        }
        // A camera capture returns no data: the photo is in the output file.
        return cameraOutputUri;
    }
}
