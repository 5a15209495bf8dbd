/*
 * Binds a slides panel rooted at a RelativeLayout and exposes the slide list RecyclerView and an
 * add-slide message container. bind requires four views (the message, an image, the list and a
 * title text) and throws a NullPointerException naming the first one that is absent.
 */
package ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.soltator.ezturnscast.R;

import androidx.viewbinding.ViewBindings;

public final class SlidesBinding {
    /**
     * RelativeLayout found under add_slide_message; a nested container rather than the root.
     */
    @NonNull
    public final RelativeLayout addSlideMessage;

    @NonNull
    public final RecyclerView slidesList;

    private SlidesBinding(@NonNull RelativeLayout rootView,
                          @NonNull RelativeLayout addSlideMessage,
                          @NonNull ImageView slideImage,
                          @NonNull RecyclerView slidesList,
                          @NonNull TextView titleText) {
        this.addSlideMessage = addSlideMessage;
        this.slidesList = slidesList;
    }

    /**
     * Unlike the dialog and panel bindings alongside it, the root cast here is to RelativeLayout,
     * so the layout's root must be one or the final step throws ClassCastException.
     */
    @NonNull
    public static SlidesBinding bind(@NonNull View rootView) {
        RelativeLayout addSlideMessage = (RelativeLayout) ViewBindings.findChildViewById(rootView, R.id.add_slide_message);
        if (addSlideMessage == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.add_slide_message));
        } else {
            // Looked up under the generic ID imageView. findChildViewById returns the first match
            // among the root's children, so another view with that ID under rootView could be
            // found instead.
            ImageView slideImage = (ImageView) ViewBindings.findChildViewById(rootView, R.id.imageView);
            if (slideImage == null) {
                throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.imageView));
            } else {
                RecyclerView slidesList = (RecyclerView) ViewBindings.findChildViewById(rootView, R.id.rv_slides);
                if (slidesList == null) {
                    throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.rv_slides));
                } else {
                    TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, R.id.textView);
                    if (titleText == null) {
                        throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.textView));
                    } else {
                        return new SlidesBinding((RelativeLayout) rootView, addSlideMessage, slideImage, slidesList, titleText);
                    }
                }
            }
        }
    }
}
