/*
 * Handles a finished announcement-file upload by asking Firebase Storage for the stored file's
 * download URL. It passes itself to ResourceUrlListener, which reads the callback and unique name
 * kept here. UploadResourceService.uploadAnnouncementFile creates it with the reference the file
 * was uploaded to.
 */
package ar.com.soltator.ezturnscast.services;

import app.printing.Callback;
import common.Triple;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

class ResourceUploadListener implements OnSuccessListener<UploadTask.TaskSnapshot> {
    ResourceUploadListener(UploadResourceService service, StorageReference imgRef, Callback<Triple<String, String, String>> callback, String uniqueFilename) {
        this.reference = imgRef;
        this.callback = callback;
        this.uniqueName = uniqueFilename;
    }

    final StorageReference reference;
    final Callback<Triple<String, String, String>> callback;
    final String uniqueName;

    @Override
    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
        // The download URL is requested only after the upload has succeeded, and only a success
        // listener is attached to that request.
        reference
                .getDownloadUrl()
                .addOnSuccessListener(
                        new ResourceUrlListener(this)
                );
    }
}
