/*
 * Shows the welcome slides in a ViewPager with a row of dots. Each page change redraws the dots
 * and switches between Next/Start and a visible or hidden Skip. Skip, or Next on the last page,
 * stores the welcome-shown flag and finishes; SplashActivity then resumes and routes onward. If
 * the flag is already set, the activity finishes at once, and Back is ignored.
 */
package ar.com.soltator.ezturnscast;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ar.com.soltator.ezturnscast.utils.Settings;

import markers.AppDialogMarker;

public class WelcomeActivity extends AppCompatActivity implements AppDialogMarker
{
    private Button skipButton;
    private Button nextButton;

    private ViewPager pager;
    private SlidePagerAdapter adapter;

    private int[] slideLayouts;
    private LinearLayout dotsLayout;
    private TextView[] dots;

    private Settings settings;

    final private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
    {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
        }

        @Override
        public void onPageSelected(int position)
        {
            // The last page is index length minus one, so with three slides position 2 shows Start
            // and hides Skip.
            updateDots(position);

            // changing the next button text and the skip button visibility
            if (position == slideLayouts.length - 1)
            {
                // last page
                nextButton.setText(getString(R.string.start));
                skipButton.setVisibility(View.GONE);
            }
            else
            {
                // still pages are left
                nextButton.setText(getString(R.string.next));
                skipButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageScrollStateChanged(int arg0)
        {
        }
    };

    /**
     * Rebuilds every dot on each call. Both color arrays are indexed by the current page, so each
     * needs at least slideLayouts.length entries. On page 1, for example, all dots get
     * inactiveColors[1] and then dot 1 gets activeColors[1].
     */
    private void updateDots(int currentPage)
    {
        dots = new TextView[slideLayouts.length];

        final int[] activeColors = getResources().getIntArray(R.array.array_dot_active);
        final int[] inactiveColors = getResources().getIntArray(R.array.array_dot_inactive);

        dotsLayout.removeAllViews();

        for (int i = 0; i < dots.length; i++)
        {
            dots[i] = new TextView(this);

            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(inactiveColors[currentPage]);

            dotsLayout.addView(dots[i]);
        }

        // Guards against an empty slide list, where currentPage would have no dot to mark.
        if (dots.length > 0)
        {
            dots[currentPage].setTextColor(activeColors[currentPage]);
        }
    }

    private void makeStatusBarTransparent()
    {
        if (Build.VERSION.SDK_INT >= 21)
        {
            final Window window = getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Returns the current index plus offset. For example, on page 2 of 3 with offset 1 it returns
     * 3, which the Next handler treats as past the end.
     */
    private int getItemOffset(int offset)
    {
        return pager.getCurrentItem() + offset;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        settings = new Settings(this);

        // Finishing at once sends control straight back to the splash screen.
        if (settings.isWelcomeShown())
        {
            finish();
        }
        else
        {
            // Lets content draw behind the status bar, which makeStatusBarTransparent then makes
            // see-through.
            if (Build.VERSION.SDK_INT >= 21)
            {
                final View decorView = getWindow().getDecorView();

                // Lay the content out behind the status bar.
                decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }

            setContentView(R.layout.activity_welcome);

            pager = findViewById(R.id.view_pager);
            dotsLayout = findViewById(R.id.layoutDots);
            skipButton = findViewById(R.id.btn_skip);
            nextButton = findViewById(R.id.btn_next);

            // This array sets the number and order of pages; the adapter, the dots and the
            // last-page checks all read its length.
            slideLayouts = new int[]{R.layout.welcome_slide_1, R.layout.welcome_slide_2, R.layout.welcome_slide_3};

            // The initial dots are drawn by hand because no page-selected event fires for page 0.
            updateDots(0);
            makeStatusBarTransparent();

            adapter = new SlidePagerAdapter();

            pager.setAdapter(adapter);
            pager.addOnPageChangeListener(pageChangeListener);

            skipButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Saving the flag before finishing lets the resumed splash screen move on to
                    // sign-in instead of reopening the slides.
                    settings.setWelcomeShown(true);
                    finish();
                }
            });

            nextButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    final int offset = getItemOffset(1);

                    // Moves forward while pages remain. A step past the last page stores the flag
                    // and closes the slides.
                    if (offset < slideLayouts.length)
                    {
                        pager.setCurrentItem(offset);
                    }
                    else
                    {
                        settings.setWelcomeShown(true);
                        finish();
                    }
                }
            });
        }
    }

    // Back navigation is ignored on the welcome screen
    @Override
    public void onBackPressed()
    {
    }

    /**
     * Inflates each page from slideLayouts[position] and adds it to the container. The view itself
     * is the page key, so isViewFromObject compares by identity and destroyItem removes that same
     * view.
     */
    class SlidePagerAdapter extends PagerAdapter
    {
        private LayoutInflater inflater;

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // The inflater is looked up again on every call, so the field only holds the most
            // recent lookup.
            inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final View view = inflater.inflate(slideLayouts[position], container, false);

            container.addView(view);

            return view;
        }

        @Override
        public int getCount()
        {
            return slideLayouts.length;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object obj)
        {
            return arg0 == obj;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            final View view = (View)object;

            container.removeView(view);
        }
    }
}
