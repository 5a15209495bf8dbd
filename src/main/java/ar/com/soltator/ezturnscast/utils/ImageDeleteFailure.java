/*
 * When deleting the stored image fails, calls the deleter's callback with null, the same value it
 * gets for every other failure.
 */
package ar.com.soltator.ezturnscast.utils;

import com.google.android.gms.tasks.OnFailureListener;

class ImageDeleteFailure implements OnFailureListener {

    final ImageDeleter deleter;

    ImageDeleteFailure(ImageDeleter deleter) {
        this.deleter = deleter;
    }

    @Override
    public void onFailure(Exception exception) {
        if (deleter.callback != null)
            deleter.callback.call(null);
    }
}
