/*
 * Uploads a local file to Firebase Storage for a user and reports the download URL and stored name
 * through a ResultReceiver taken from the starting intent. onHandleIntent picks an upload routine
 * by the "upload_type" extra: 0 for images, 1 for announcement files. Each routine stores the file
 * under a random UUID name. Its success path goes through an upload listener and then a URL
 * listener before the callback fires. A null Triple means failure and becomes result code 0;
 * success sends code 1 with "download_url" and "unique_filename".
 */
package ar.com.soltator.ezturnscast.services;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import ar.com.soltator.ezturnscast.utils.AppUtils;

import app.printing.Callback;
import common.Triple;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.util.UUID;

import markers.AppDialogMarker;

public class UploadResourceService extends IntentService implements AppDialogMarker {
    //region Implementation

    public UploadResourceService() {
        super(UploadResourceService.class.getName());
    }

    //endregion

    //region UploadServiceResource
    private FirebaseStorage storage;

    /**
     * Stores the image at img/<userId>/<uuid>.<extension>, with the extension taken by
     * AppUtils.getFileExtension from the file's last path segment, so repeated uploads of the same
     * file get distinct names. The upload is asynchronous, so the callback runs later from a
     * Storage listener, not before this method returns.
     */
    private void uploadImage(String filePath, String userId, final Callback<Triple<String, String, String>> callback) {
        StorageReference ref = storage.getReference("img/" + userId);
        Uri uri = Uri.fromFile(new File(filePath));
        String lastPathSegment = uri.getLastPathSegment();
        final String uniqueFilename = UUID.randomUUID().toString() + "." + AppUtils.getFileExtension(lastPathSegment);
        StorageReference imgRef = ref.child(uniqueFilename);
        // The file URI goes through AppUtils.resolveFileUri before upload. A null result ends the
        // upload at once with a null callback, which the caller reports as code 0.
        Uri fixed = AppUtils.resolveFileUri(this, uri);

        if (fixed == null) {
            if (callback != null) {
                callback.call(null);
            }
            return;
        }

        UploadTask uploadTask = imgRef.putFile(fixed);

        // Register observers to listen for when the upload is done or if it fails
        uploadTask
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        if (callback != null) {
                            callback.call(null);
                        }
                    }
                })
                .addOnSuccessListener(new ImageUploadListener(this, imgRef, callback, uniqueFilename))
        ;
    }

    /**
     * Same flow as uploadImage, but the file goes under users/<userId>/announcements and the raw
     * file URI is uploaded without being resolved first, so there is no early null return.
     */
    private void uploadAnnouncementFile(String filePath, String userId, final Callback<Triple<String, String, String>> callback) {
        StorageReference ref = storage.getReference("users/" + userId + "/announcements");
        Uri uri = Uri.fromFile(new File(filePath));
        String lastPathSegment = uri.getLastPathSegment();
        final String uniqueFilename = UUID.randomUUID().toString() + "." + AppUtils.getFileExtension(lastPathSegment);
        StorageReference imgRef = ref.child(uniqueFilename);
        UploadTask uploadTask = imgRef.putFile(uri);

        // Register observers to listen for when the upload is done or if it fails
        uploadTask
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        if (callback != null) {
                            callback.call(null);
                        }
                    }
                })
                .addOnSuccessListener(new ResourceUploadListener(this, imgRef, callback, uniqueFilename))
        ;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final ResultReceiver receiver = intent.getParcelableExtra("receiver");
            final String filePath = intent.getStringExtra("filepath");
            final String userId = intent.getStringExtra("userid");
            // Defaults to -1 when absent. Any type other than 0 or 1 falls through the switch, and
            // no reply is sent.
            int type = intent.getIntExtra("upload_type", -1);
            // All three extras are required; if any is missing, no upload starts and the receiver
            // is never called.
            if ((filePath != null) && (userId != null) && (receiver != null)) {
                storage = FirebaseStorage.getInstance();
                switch (type) {
                    case 0:
                        // Turns the Triple into the receiver's bundle; the third element is not
                        // used.
                        uploadImage(filePath, userId, new Callback<Triple<String, String, String>>() {
                            @Override
                            public void call(Triple<String, String, String> data) {
                                Bundle bundle = new Bundle();
                                if (data == null) {
                                    receiver.send(0, Bundle.EMPTY);
                                } else {
                                    bundle.putString("download_url", data.first);
                                    bundle.putString("unique_filename", data.second);
                                    receiver.send(1, bundle);
                                }
                            }
                        });
                        break;
                    case 1:
                        // Same reply format as the image case.
                        uploadAnnouncementFile(filePath, userId, new Callback<Triple<String, String, String>>() {
                            @Override
                            public void call(Triple<String, String, String> data) {
                                Bundle bundle = new Bundle();
                                if (data == null) {
                                    receiver.send(0, Bundle.EMPTY);
                                } else {
                                    bundle.putString("download_url", data.first);
                                    bundle.putString("unique_filename", data.second);
                                    receiver.send(1, bundle);
                                }
                            }
                        });
                        break;
                }
            }
        }
    }

    //endregion
}
