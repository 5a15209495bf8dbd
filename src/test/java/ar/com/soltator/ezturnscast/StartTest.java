package ar.com.soltator.ezturnscast;

import android.app.Activity;
import android.util.TypedValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The launcher tap: the splash opens under the app's theme and, on a first run, leads to the
 * welcome slides.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void launcherOpensWelcomeSlidesUnderAppTheme()
    {
        AppDriver driver = new AppDriver();
        Activity top = driver.start();

        assertEquals(WelcomeActivity.class, top.getClass());
        TypedValue primary = new TypedValue();
        assertTrue(top.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true));
        assertEquals(top.getColor(R.color.primary), primary.data);
    }
}
