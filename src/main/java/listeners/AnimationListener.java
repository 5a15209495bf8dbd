package listeners;

import android.view.animation.Animation;

/**
 * Animation listener with empty callbacks, so subclasses override only the events they need.
 */
public abstract class AnimationListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
