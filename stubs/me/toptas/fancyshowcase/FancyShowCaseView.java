/*
 * Stand-in for the showcase overlay library FancyShowCaseView (me.toptas.fancyshowcase), which is
 * not served: a plain overlay over the activity that dims the screen, leaves a hole over the
 * focused view, shows the app's custom layout and reports its dismissal.
 */
package me.toptas.fancyshowcase;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import me.toptas.fancyshowcase.listener.DismissListener;
import me.toptas.fancyshowcase.listener.OnViewInflateListener;

/**
 * The overlay; made with {@link Builder}, put on screen with show() and taken off with hide().
 */
public class FancyShowCaseView extends FrameLayout {

    private static final int DEFAULT_BACKGROUND_COLOR = 0xB2000000;

    private final Activity activity;
    private final View focusView;
    private final FocusShape focusShape;
    private final int roundRectRadius;
    private final boolean closeOnTouch;
    private final DismissListener dismissListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF focusRect = new RectF();
    private final int[] location = new int[2];

    private FancyShowCaseView(Builder builder) {
        super(builder.activity);
        activity = builder.activity;
        focusView = builder.focusView;
        focusShape = builder.focusShape;
        roundRectRadius = builder.roundRectRadius;
        closeOnTouch = builder.closeOnTouch;
        dismissListener = builder.dismissListener;
        paint.setColor(builder.backgroundColor);
        paint.setStyle(Paint.Style.FILL);
        setWillNotDraw(false);
        setClickable(true);
        if (builder.customViewRes != 0) {
            View custom = LayoutInflater.from(activity).inflate(builder.customViewRes, this, true);
            if (builder.viewInflateListener != null) {
                builder.viewInflateListener.onViewInflated(custom);
            }
        }
    }

    /**
     * Puts the overlay over the whole activity window.
     */
    public void show() {
        if (getParent() != null) {
            return;
        }
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        // The overlay appears at once with no enter animation, unlike the library, which by
        // default reveals the showcase with an animation when it is shown.
        root.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Takes the overlay off the screen and tells the dismiss listener.
     */
    public void hide() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent == null) {
            return;
        }
        // The overlay is removed at once with no exit animation, unlike the library, which by
        // default animates the showcase away before it removes the view and calls the dismiss
        // listener.
        parent.removeView(this);
        if (dismissListener != null) {
            dismissListener.onDismiss(null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        path.reset();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (focusView != null && focusView.getWidth() > 0) {
            getLocationInWindow(location);
            int left = -location[0];
            int top = -location[1];
            focusView.getLocationInWindow(location);
            left += location[0];
            top += location[1];
            focusRect.set(left, top, left + focusView.getWidth(), top + focusView.getHeight());
            if (focusShape == FocusShape.CIRCLE) {
                float radius = (float) Math.hypot(focusRect.width(), focusRect.height()) / 2f;
                path.addCircle(focusRect.centerX(), focusRect.centerY(), radius, Path.Direction.CCW);
            } else {
                path.addRoundRect(focusRect, roundRectRadius, roundRectRadius, Path.Direction.CCW);
            }
        }
        canvas.drawPath(path, paint);
        super.onDraw(canvas);
    }

    /**
     * Touches do not reach the views below; with closeOnTouch they dismiss the overlay.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (closeOnTouch && event.getActionMasked() == MotionEvent.ACTION_UP) {
            hide();
        }
        return true;
    }

    /**
     * Collects the overlay's settings.
     */
    public static class Builder {

        private final Activity activity;
        private View focusView;
        private FocusShape focusShape = FocusShape.CIRCLE;
        private int roundRectRadius;
        private int backgroundColor = DEFAULT_BACKGROUND_COLOR;
        private int customViewRes;
        private OnViewInflateListener viewInflateListener;
        private boolean closeOnTouch = true;
        private DismissListener dismissListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder focusOn(View view) {
            focusView = view;
            return this;
        }

        public Builder focusShape(FocusShape shape) {
            focusShape = shape;
            return this;
        }

        public Builder roundRectRadius(int radius) {
            roundRectRadius = radius;
            return this;
        }

        public Builder backgroundColor(int color) {
            backgroundColor = color;
            return this;
        }

        public Builder customView(int layoutResource, OnViewInflateListener listener) {
            customViewRes = layoutResource;
            viewInflateListener = listener;
            return this;
        }

        public Builder closeOnTouch(boolean close) {
            closeOnTouch = close;
            return this;
        }

        public Builder dismissListener(DismissListener listener) {
            dismissListener = listener;
            return this;
        }

        public FancyShowCaseView build() {
            return new FancyShowCaseView(this);
        }
    }
}
