// Stand-in for Firebase Storage's StorageReference: an object path in the local bucket folder of
// FirebaseStorage. Uploads copy the file there, download URLs are file: URIs, and deleting
// removes the file. Results reach the listeners on the main looper.
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {

    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder p = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                p.append(p.length() > 0 ? "/" : "").append(segment);
            }
        }
        return new StorageReference(storage, p.toString());
    }

    private File file() {
        return new File(storage.getBucketDir(), path);
    }

    /**
     * Copies the content at uri (file: or content:) to this object's file. The copy is done
     * before the call returns; the task completes on the main looper.
     */
    public UploadTask putFile(Uri uri) {
        File target = file();
        Exception error = null;
        try (InputStream in = storage.getContext().getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new FileNotFoundException(String.valueOf(uri));
            }
            File dir = target.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            try (OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
        } catch (IOException | SecurityException e) {
            error = e;
        }
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        // Copy failures surface as the raw IOException or SecurityException, not wrapped in a
        // StorageException as the real SDK does.
        complete(source, new UploadTask.TaskSnapshot(), error);
        return new UploadTask(source.getTask());
    }

    public Task<Uri> getDownloadUrl() {
        File f = file();
        TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        complete(source, Uri.fromFile(f),
                f.isFile() ? null : new FileNotFoundException("Object does not exist at location: " + path));
        return source.getTask();
    }

    public Task<Void> delete() {
        File f = file();
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        complete(source, null,
                f.isFile() && f.delete() ? null : new FileNotFoundException("Object does not exist at location: " + path));
        return source.getTask();
    }

    private static <T> void complete(TaskCompletionSource<T> source, T result, Exception error) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error != null) {
                source.setException(error);
            } else {
                source.setResult(result);
            }
        });
    }

    @Override
    public String toString() {
        return "gs://local/" + path;
    }
}
