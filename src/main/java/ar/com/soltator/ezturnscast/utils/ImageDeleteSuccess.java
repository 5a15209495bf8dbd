/*
 * After the stored image is deleted, passes the deleter's original values map to its callback, the
 * only path that signals success.
 */
package ar.com.soltator.ezturnscast.utils;

import com.google.android.gms.tasks.OnSuccessListener;

class ImageDeleteSuccess implements OnSuccessListener<Void> {

    final ImageDeleter deleter;

    ImageDeleteSuccess(ImageDeleter deleter) {
        this.deleter = deleter;
    }

    @Override
    public void onSuccess(Void aVoid) {
        if (deleter.callback != null)
            deleter.callback.call(deleter.values);
    }
}
