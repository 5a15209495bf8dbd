package imaging;

import com.squareup.picasso.Callback;

/**
 * Result of an image load into a view: onSuccess once the image is shown, onError with the cause
 * otherwise.
 */
public interface ImageLoadCallback extends Callback {
}
