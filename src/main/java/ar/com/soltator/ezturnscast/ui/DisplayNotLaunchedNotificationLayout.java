/*
 * Banner shown while the display has not been started, with a launch button whose click listener
 * comes from the host and a method that flashes the background. Visibility is set by
 * visibilityListener, which is registered with the shared UserDataStore instance while the view is
 * attached, removed when it is detached, and also called directly at the start of startBlinking.
 * The banner is visible only when the display is not started and either no Settings instance
 * exists or it is in demo mode.
 */
package ar.com.soltator.ezturnscast.ui;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import ar.com.soltator.ezturnscast.R;
import ar.com.soltator.ezturnscast.utils.Settings;
import ar.com.soltator.ezturnscast.utils.UserDataStore;

import app.printing.Callback;

import ui.binding.CustomDisplayNotLaunchedNotificationBinding;

import compat.DrawableUtils;

public class DisplayNotLaunchedNotificationLayout extends ConstraintLayout {
    private CustomDisplayNotLaunchedNotificationBinding binding;

    public DisplayNotLaunchedNotificationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateBinding();
    }

    private void inflateBinding() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Passing true attaches the inflated layout directly under this view.
        binding = CustomDisplayNotLaunchedNotificationBinding.inflate(inflater, this, true);
    }

    /**
     * Stops the loop and puts back the first color as a plain background, so the banner ends on
     * its resting color.
     */
    private void resetBackground(AnimationDrawable layer, ColorDrawable layer0) {
        layer.stop();
        binding.getRootView().setBackground(layer0);
    }

    public void startBlinking() {
        // Refreshes visibility from the current display state before blinking, so a banner that
        // should be hidden is hidden first.
        if (UserDataStore.instance != null)
            visibilityListener.call(UserDataStore.instance.isDisplayStarted());

        //get colors
        int color1 = DrawableUtils.getColor(getResources(), R.color.LightGoldenrodYellow, null);
        int color2 = DrawableUtils.getColor(getResources(), R.color.YellowGreen, null);

        ColorDrawable layer0 = new ColorDrawable(color1);
        ColorDrawable layer1 = new ColorDrawable(color2);

        // Two 125 ms frames make a 250 ms cycle; setOneShot(false) loops until resetBackground
        // stops it, so about eight cycles run in the 2000 ms window.
        AnimationDrawable background = new AnimationDrawable();
        background.addFrame(layer0, 125);
        background.addFrame(layer1, 125);
        background.setOneShot(false);
        binding.getRootView().setBackground(background);
        background.start();

        // Stop the animation, and return to initial color of the background after some seconds
        Handler handler = new Handler();
        handler.postDelayed(() -> resetBackground(background, layer0), 2000);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is paired with removal in onDetachedFromWindow, so the store stops calling
        // into a view that has left the window.
        if (UserDataStore.instance != null)
            UserDataStore.instance.addDisplayStatusCallback(visibilityListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (UserDataStore.instance != null)
            UserDataStore.instance.removeDisplayStatusCallback(visibilityListener);
        super.onDetachedFromWindow();
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // Clicks set on this layout go to the launch button only, not to the banner as a whole.
        binding.launchDisplayButton.setOnClickListener(listener);
    }

    private final Callback<Boolean> visibilityListener = new Callback<Boolean>() {
        @Override
        public void call(Boolean displayStarted) {
            // Show notification only if the display was not started and there are no settings or it is on demo mode
            if (!displayStarted && (Settings.instance == null || Settings.instance.isDisplayDemo()))
                DisplayNotLaunchedNotificationLayout.this.setVisibility(View.VISIBLE);
            else
                DisplayNotLaunchedNotificationLayout.this.setVisibility(View.GONE);
        }
    };
}
