/*
 * Stand-in for the image cropper com.canhub.cropper.CropImageContract (CanHub
 * Android-Image-Cropper), which is not served. With no cropping screen the crop is done at launch
 * (see CropImage.crop) and its result is handed back at once as a synchronous result.
 */
package com.canhub.cropper;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

/**
 * Crops an image and returns the result.
 */
public class CropImageContract extends ActivityResultContract<CropImageContractOptions, CropImageView.CropResult> {

    @Override
    public SynchronousResult<CropImageView.CropResult> getSynchronousResult(Context context, CropImageContractOptions input) {
        return new SynchronousResult<>(CropImage.crop(context, input));
    }

    /**
     * Only reached when the result is not taken synchronously: the Intent carries the crop result.
     */
    @Override
    public Intent createIntent(Context context, CropImageContractOptions input) {
        return CropImage.toIntent(CropImage.crop(context, input));
    }

    @Override
    public CropImageView.CropResult parseResult(int resultCode, Intent intent) {
        return CropImage.getActivityResult(intent);
    }
}
