/*
 * Launches every activity in the app's manifest, disabled ones included, after a sign-in, and
 * checks that each stays open and shows laid-out content with some text. intentFor builds the
 * intent each screen is normally started with and adds the extras some screens need, such as the
 * first service's prefix. The splash screen is only checked for starting the main screen, since
 * with a session it goes straight on.
 */
package ar.com.soltator.ezturnscast;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import ar.com.soltator.ezturnscast.utils.UserDataStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every screen of the manifest opens from the intent it is started with and shows its content.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
    @Test
    public void everyManifestScreenOpensFromItsIntentWithItsContent() throws Exception
    {
        AppDriver driver = new AppDriver();
        driver.signInToMain();
        // The prefix of the first service the user has, passed to the settings screen as its
        // extra.
        String prefix = UserDataStore.instance.getServicesData().keySet().iterator().next();

        ActivityInfo[] screens = driver.app.getPackageManager().getPackageInfo(driver.app.getPackageName(),
                PackageManager.GET_ACTIVITIES | PackageManager.MATCH_DISABLED_COMPONENTS).activities;
        for (ActivityInfo screen : screens) {
            if (!screen.name.startsWith(driver.app.getPackageName())) continue; // the sign-in stand-in
            // An activity-alias names its real class in targetActivity, and that class is the one
            // launched.
            String cls = screen.targetActivity != null ? screen.targetActivity : screen.name;
            Intent intent = intentFor(driver, screen, prefix);
            while (shadowOf(driver.app).getNextStartedActivity() != null) ; // what earlier screens started
            Activity activity = driver.launch(Class.forName(cls).asSubclass(Activity.class), intent);
            driver.idle(2000);

            if (activity instanceof SplashActivity) {
                // With a session the splash goes straight on to the main screen.
                assertEquals(MainActivity.class.getName(), shadowOf(driver.app).getNextStartedActivity().getComponent().getClassName());
                continue;
            }
            assertFalse(screen.name + " closed", activity.isFinishing());
            ViewGroup content = activity.findViewById(android.R.id.content);
            // The first child of the content must be visible with a positive width and height.
            assertTrue(screen.name + " shows nothing", content.getChildCount() > 0 && shown(content.getChildAt(0)));
            assertFalse(screen.name + " has no text", AppDriver.texts(content).isEmpty());
        }
    }

    /** The intent each screen is started with: by the launcher, the Home key, or the app's own calls. */
    private static Intent intentFor(AppDriver driver, ActivityInfo screen, String prefix)
    {
        Intent intent;
        // The splash gets the launcher's intent, aliases get a Home intent and every other screen
        // an explicit one.
        if (screen.name.equals(SplashActivity.class.getName()))
            intent = driver.app.getPackageManager().getLaunchIntentForPackage(driver.app.getPackageName());
        else if (screen.targetActivity != null)
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setClassName(driver.app, screen.name);
        else
            intent = new Intent().setClassName(driver.app, screen.name);
        if (screen.name.equals(ServicePreferencesActivity.class.getName())) intent.putExtra("service_prefix_key", prefix);
        if (screen.name.equals(KioskModeActivity.class.getName())) intent.putExtra("parent", "main_activity");
        return intent;
    }

    private static boolean shown(View view)
    {
        return view.getVisibility() == View.VISIBLE && view.getWidth() > 0 && view.getHeight() > 0;
    }
}
