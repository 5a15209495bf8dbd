/*
 * Receives the download URL found by ResourceUploadListener and gives the caller a Triple of that
 * URL, the stored file's unique name and an empty string.
 */
package ar.com.soltator.ezturnscast.services;

import android.net.Uri;

import common.Triple;

import com.google.android.gms.tasks.OnSuccessListener;

class ResourceUrlListener implements OnSuccessListener<Uri> {
    ResourceUrlListener(ResourceUploadListener resourceUploadListener) {
        this.listener = resourceUploadListener;
    }

    final ResourceUploadListener listener;

    @Override
    public void onSuccess(Uri uri) {
        new StringBuilder().append("URL: ").append(uri);

        // The callback may be null, in which case the URL is dropped.
        if (listener.callback != null) {
            listener.callback.call(new Triple<>(uri.toString(), listener.uniqueName, ""));
        }
    }
}
