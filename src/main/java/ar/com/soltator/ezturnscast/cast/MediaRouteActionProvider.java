/*
 * Replaces the media route button of the action provider with one that hands clicks to a listener
 * set through setOnClickListener. The provider holds that listener and each button it creates
 * reads it at click time, so a listener set after the button exists still takes effect.
 */
package ar.com.soltator.ezturnscast.cast;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.mediarouter.app.MediaRouteButton;

import ar.com.soltator.ezturnscast.R;

public class MediaRouteActionProvider extends androidx.mediarouter.app.MediaRouteActionProvider {

    /**
     * Null until setOnClickListener is called; read by every button this provider creates.
     */
    private View.OnClickListener mOnClickListener;

    public MediaRouteActionProvider(Context context) {
        super(context);
    }

    @Override
    public MediaRouteButton onCreateMediaRouteButton() {
        // Called by the base provider whenever it needs a button; returning the inner class here
        // is what sends clicks to the listener.
        return new CustomMediaRouteButton(getContext());
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mOnClickListener = listener;
    }

    // Route button whose click is handed to the provider's listener instead of opening the route chooser
    private class CustomMediaRouteButton extends MediaRouteButton {

        public CustomMediaRouteButton(Context context) {
            this(context, null);
        }

        public CustomMediaRouteButton(Context context, AttributeSet attrs) {
            this(context, attrs, R.attr.mediaRouteButtonStyle);
        }

        public CustomMediaRouteButton(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        @Override
        public boolean performClick() {
            if (mOnClickListener != null) {
                // The listener receives the button's root view, not the button itself.
                mOnClickListener.onClick(getRootView());
            }
            // super.performClick is never called, so the default click behaviour is skipped; true
            // is returned even with no listener, so the click still counts as handled.
            return true;
        }

    }
}
