/*
 * ViewPager whose pages change only from code: both touch handlers return false so drags never
 * switch pages, and the constructor uses reflection to swap in a scroller with a fixed animation
 * time.
 */
package ar.com.soltator.ezturnscast.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class NonSwipeableViewPager extends ViewPager {
    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupScroller();
    }

    private void setupScroller()
    {
        try
        {
            Class<?> viewpager = ViewPager.class;
            // Looks up ViewPager's private field named "s" and replaces its value; if the lookup
            // or assignment fails, the stack trace is printed and the pager keeps its own
            // scroller.
            Field scroller = viewpager.getDeclaredField("s");
            scroller.setAccessible(true);
            scroller.set(this, new FixedDurationScroller(getContext()));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Never allow swiping to switch between pages
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Never allow swiping to switch between pages
        return false;
    }

    public class FixedDurationScroller extends Scroller
    {
        public FixedDurationScroller(Context context)
        {
            super(context, new DecelerateInterpolator());
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration)
        {
            // The requested duration is ignored, so every page change animates over 350 ms.
            int speedDuration = 350;
            super.startScroll(startX, startY, dx, dy, speedDuration);
        }
    }
}
