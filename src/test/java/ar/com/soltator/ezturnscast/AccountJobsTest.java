/*
 * Robolectric tests that drive the app's account flows end to end through one AppDriver, then
 * check the screens, the next started intent, the signed-in user, UserDataStore and the values
 * stored in the database. A test starts or launches a screen, taps views found by id or visible
 * text, and calls driver.idle to let delayed work and animations run. Stored values are read back
 * with driver.read on a path built by driver.user, and most tests begin with driver.signInToMain.
 * The private helpers at the end find dialog buttons, settings rows and popup items by their text,
 * and each waits after its tap so that the next assertion sees the result.
 */
package ar.com.soltator.ezturnscast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.provider.Settings.Secure;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.dialogs.VerifyEmailDialog;
import app.printing.RandomStrings;

import ar.com.soltator.ezturnscast.utils.Settings;
import ar.com.soltator.ezturnscast.utils.UserDataStore;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs, from the launcher: start and routing, sign-in, first login, the database
 * version check, email verification, the first-run tutorial, device registration, sign-out and
 * account deletion.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest
{
    /**
     * JUnit creates a new test instance for every test method, so each test gets its own driver.
     */
    private final AppDriver driver = new AppDriver();

    // Start

    @Test
    public void firstRunPlaysTheSplashShowsThreeSlidesThenSignsIn()
    {
        // On a first run the launcher ends on the welcome slides, and the first recorded screen's
        // logo must already be fully opaque.
        Activity welcome = driver.start();
        assertEquals(WelcomeActivity.class, welcome.getClass());
        assertEquals(1f, driver.screens.get(0).get().findViewById(R.id.logo_iv).getAlpha(), 0f);
        Button next = welcome.findViewById(R.id.btn_next);
        // Two taps reach the third and last slide, where the next button reads Start and skip is
        // hidden.
        next.performClick();
        next.performClick();
        assertEquals("Start", next.getText().toString());
        assertEquals(View.GONE, welcome.findViewById(R.id.btn_skip).getVisibility());
        // The third tap leaves the slides; the stored welcome flag is what makes later launches
        // skip them.
        next.performClick();

        assertTrue(welcome.isFinishing());
        assertTrue(new Settings(driver.app).isWelcomeShown());
        assertEquals(MainActivity.class, driver.follow().getClass());
    }

    @Test
    public void skipEndsTheSlidesAndALaterLauncherTapGoesStraightToMain()
    {
        Activity welcome = driver.start();
        welcome.findViewById(R.id.btn_skip).performClick();
        assertTrue(welcome.isFinishing());
        assertEquals(MainActivity.class, driver.follow().getClass());

        // A second launcher start, with the welcome flag set and a session open, goes straight
        // from the splash to Main and finishes the splash.
        Activity splash = driver.launch(SplashActivity.class, launchIntent());
        Intent next = shadowOf(driver.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aScreenOpenedWithoutSessionGoesBackToTheSplash()
    {
        // Opening settings directly, with nobody signed in, must send the user back to the splash.
        Activity settings = driver.launch(SettingsActivity.class, new Intent(driver.app, SettingsActivity.class));

        Intent next = shadowOf(driver.app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        // CLEAR_TOP is checked so that screens stacked above the splash are removed, not kept
        // behind it.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(settings.isFinishing());
    }

    // Sign in

    @Test
    public void typedEmailSignsInLoadsTheStoreAndOpensMain()
    {
        // After a typed-email sign-in the store holds the signed-in user and the demo service A,
        // and Main shows the email in its user field.
        MainActivity main = driver.signInToMain();

        assertEquals(driver.email, UserDataStore.instance.getCurrentUser().getEmail());
        assertTrue(UserDataStore.instance.getServicesData().containsKey("A"));
        assertEquals(driver.email, ((TextView) main.findViewById(R.id.txt_uid)).getText().toString());
    }

    @Test
    public void offlineTheSplashDoesNothingFurther()
    {
        // With no active network, and the slides already marked as shown, the splash must stay put
        // with its signing-in text and never create a user.
        ConnectivityManager connectivity = (ConnectivityManager) driver.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        new Settings(driver.app).setWelcomeShown(true);

        Activity top = driver.start();

        assertEquals(SplashActivity.class, top.getClass());
        assertFalse(top.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(AppDriver.texts(top.getWindow().getDecorView()).contains(top.getString(R.string.signing_in)));
    }

    // First login

    @Test
    public void firstLoginWritesTheDemoDataAndShowsIt() throws ReflectiveOperationException
    {
        // Another user already holds the first short code the generator gives.
        Field random = RandomStrings.class.getDeclaredField("random");
        // The generator's private static random field is replaced by reflection to make its codes
        // predictable.
        random.setAccessible(true);
        random.set(null, new Random(7));
        // Drawing once with seed 7 and then reseeding makes the app's first draw during sign-in
        // equal this taken code.
        String taken = RandomStrings.generate(6);
        random.set(null, new Random(7));
        FirebaseDatabase.getInstance().getReference("users/someone/shortUID").setValue(taken);
        MainActivity main = driver.signInToMain();
        // An unseeded generator is restored so that later draws in this run are not predictable.
        random.set(null, new Random());

        // The stored code keeps six characters but differs from the taken one, so the app drew
        // again after finding the clash.
        assertEquals(6, ((String) driver.read(driver.user("shortUID"))).length());
        assertNotEquals(taken, driver.read(driver.user("shortUID")));

        // Each of these demo values is written on the first login, along with dbVersion 1 and the
        // first-login flag set to false.
        assertEquals("Reception", driver.read(driver.user("services/A/name")));
        assertEquals(-1L, driver.read(driver.user("run/services/A")));
        assertEquals("", driver.read(driver.user("windows/1/_data")));
        assertEquals("Window", driver.read(driver.user("config/options/windowLabel")));
        assertEquals(1L, driver.read(driver.user("dbVersion")));
        assertEquals(false, driver.read(driver.user("config/firstLogin")));
        String shown = AppDriver.texts(main.getWindow().getDecorView());
        // Main lists the demo service in capitals, and its text starts with window number 1.
        assertTrue(shown, shown.contains("RECEPTION\n"));
        assertTrue(shown, shown.startsWith("1\n"));
    }

    // Database version

    @Test
    public void olderDatabaseIsMigratedOnConsent()
    {
        driver.signInToMain();
        // One day in milliseconds: 24 × 3,600,000 = 86,400,000.
        long day = 24 * 3600_000L;
        Map<String, Object> legacy = new HashMap<>();
        // Rebuilds the version 0 layout: service names and colors under config, no services node,
        // and one visit for each service, one day old for B and thirty days old for C.
        legacy.put("dbVersion", 0);
        legacy.put("services", null);
        legacy.put("config/services/B", "Cashier");
        legacy.put("config/options/serviceColors/B", "#FF0000");
        legacy.put("config/services/C", "Returns");
        legacy.put("events/customers/v1", visitor("B", System.currentTimeMillis() - day));
        legacy.put("events/customers/v2", visitor("C", System.currentTimeMillis() - 30 * day));
        // In an updateChildren map a null value deletes its path, so the current services node is
        // removed.
        FirebaseDatabase.getInstance().getReference(driver.user("")).updateChildren(legacy);

        Activity splash = driver.launch(SplashActivity.class, launchIntent());
        driver.idle(500);
        // The consent dialog must name the signed-in email before OK is pressed.
        Dialog upgrade = ShadowDialog.getLatestDialog();
        assertTrue(texts(upgrade), texts(upgrade).contains(driver.email));
        press(upgrade, "OK");

        // B, the service with the one-day-old visit, is migrated with the window check-in method,
        // and C, with the thirty-day-old visit, is migrated with check-in off.
        assertEquals("Cashier", driver.read(driver.user("services/B/name")));
        assertEquals("#FF0000", driver.read(driver.user("services/B/color")));
        assertEquals(UserDataStore.checkInWindow, driver.read(driver.user("services/B/checkInMethod")));
        assertEquals(UserDataStore.checkInOff, driver.read(driver.user("services/C/checkInMethod")));
        // The old config/services node is gone and the version is raised to 1.
        assertNull(driver.read(driver.user("config/services")));
        assertEquals(1L, driver.read(driver.user("dbVersion")));
        assertTrue(splash.isFinishing());
        assertEquals(MainActivity.class, driver.follow().getClass());
    }

    @Test
    public void decliningTheMigrationExitsAndANewerDatabaseAsksForAnUpgrade()
    {
        driver.signInToMain();
        // Cancelling the migration finishes the splash and leaves the stored version at 0.
        FirebaseDatabase.getInstance().getReference(driver.user("dbVersion")).setValue(0);
        Activity splash = driver.launch(SplashActivity.class, launchIntent());
        driver.idle(500);
        press(ShadowDialog.getLatestDialog(), "Cancel");
        assertTrue(splash.isFinishing());
        assertEquals(0L, driver.read(driver.user("dbVersion")));

        // A version above the 1 that the first login writes makes the app ask to be upgraded
        // instead.
        FirebaseDatabase.getInstance().getReference(driver.user("dbVersion")).setValue(2);
        splash = driver.launch(SplashActivity.class, launchIntent());
        driver.idle(500);
        Dialog tooOld = ShadowDialog.getLatestDialog();
        assertTrue(texts(tooOld).contains(splash.getString(R.string.upgrade_app_message)));
        press(tooOld, "Upgrade");
        // Upgrade opens the store page for this package and leaves the splash running.
        assertEquals("market://details?id=" + driver.app.getPackageName(), shadowOf(driver.app).getNextStartedActivity().getDataString());
        assertFalse(splash.isFinishing());
    }

    // Email verification

    @Test
    public void unverifiedPasswordAccountWaitsForTheVerifiedEmail()
    {
        // With leaveUnverified set, the password account stays unverified after sign-in, so the
        // verify-email dialog opens over Main.
        driver.leaveUnverified = true;
        MainActivity main = driver.signInToMain();
        DialogFragment verify = driver.fragment(VerifyEmailDialog.TAG, DialogFragment.class);
        View view = verify.getDialog().getWindow().getDecorView();
        assertTrue(AppDriver.texts(view).contains(driver.email));
        // The tutorial must not start while verification is pending.
        assertNull(AppDriver.first(main.getWindow().getDecorView(), Button.class, "Got it"));

        Button resend = view.findViewById(R.id.btn_resend);
        // Resend starts disabled, is enabled after twenty seconds of idle time, and is disabled
        // again by a tap.
        assertFalse(resend.isEnabled());
        driver.idle(20000);
        assertTrue(resend.isEnabled());
        resend.performClick();
        assertFalse(resend.isEnabled());
        view.findViewById(R.id.btn_check_inbox).performClick();
        // Check inbox starts an intent whose selector asks for an email app.
        assertTrue(shadowOf(driver.app).getNextStartedActivity().getSelector().hasCategory(Intent.CATEGORY_APP_EMAIL));

        // After three seconds the dialog is still open; once the user is marked verified it closes
        // within a further three and a half seconds.
        driver.idle(3000);
        assertTrue(verify.isAdded());
        FirebaseAuth.getInstance().signInLocalUser(driver.email, true); // the link in the mail was opened
        driver.idle(3500);
        assertFalse(verify.isAdded());
        driver.idle(1000);
        // The tutorial's Got it button appears only after the dialog has closed.
        assertNotNull(AppDriver.first(main.getWindow().getDecorView(), Button.class, "Got it"));
    }

    // Tutorial

    @Test
    public void firstRunTutorialEndsInTheDisplayWizardAndLaterRunsBlinkTheBanner()
    {
        MainActivity main = driver.signInToMain();
        // The tutorial has three steps, each shown after a second of idle time and dismissed with
        // Got it; after the last one the display wizard opens.
        for (String step : new String[]{"windows", "services", "display mode"}) {
            driver.idle(1000);
            Button gotIt = AppDriver.first(main.getWindow().getDecorView(), Button.class, "Got it");
            assertNotNull(step, gotIt);
            gotIt.performClick();
        }
        assertNotNull(driver.fragment("DisplayWizardDialog", DialogFragment.class));

        // A later start of Main shows the arrival banner with an animated background and no
        // tutorial.
        Activity later = driver.launch(MainActivity.class, new Intent(driver.app, MainActivity.class));
        driver.idle(1000);
        ViewGroup banner = later.findViewById(R.id.display_notification_in_arrival);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getChildAt(0).getBackground() instanceof AnimationDrawable);
        assertNull(AppDriver.first(later.getWindow().getDecorView(), Button.class, "Got it"));
    }

    // Device registration

    @Test
    public void theDeviceIsRegisteredUnderItsId()
    {
        // A fixed device id, so that the device record can be read under a known key.
        Secure.putString(driver.app.getContentResolver(), Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        driver.signInToMain();

        Map<?, ?> device = (Map<?, ?>) driver.read(driver.user("devices/a1b2c3d4e5f60718"));
        // The name and SDK values are the ones the test environment reports for its device.
        assertEquals("robolectric", device.get("name"));
        assertEquals("35", ((Map<?, ?>) device.get("systemInfo")).get("versionSDK"));
    }

    // Sign out

    @Test
    public void signOutFromSettingsEndsTheSession()
    {
        MainActivity main = driver.signInToMain();
        Activity settings = openSettings(main);
        // The sign-out row must be confirmed in a dialog; after it, the user and the store
        // instance are both null and Main is finishing.
        clickPreference(settings, settings.getString(R.string.signout));
        press(ShadowDialog.getLatestDialog(), "Sign out");
        driver.follow();

        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(UserDataStore.instance);
        assertTrue(main.isFinishing());
    }

    @Test
    public void signOutFromTheVerifyEmailMenu()
    {
        driver.leaveUnverified = true;
        MainActivity main = driver.signInToMain();
        DialogFragment verify = driver.fragment(VerifyEmailDialog.TAG, DialogFragment.class);
        // Here sign-out comes from the menu button of the verify-email dialog and its popup, with
        // two seconds for the session to close.
        verify.getDialog().getWindow().getDecorView().findViewById(R.id.ib_menu).performClick();
        driver.idle(100);
        clickPopupItem("Sign out");
        driver.idle(2000);

        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(UserDataStore.instance);
        assertTrue(main.isFinishing());
    }

    // Delete account

    @Test
    public void deleteAccountSignsInAgainThenDeletesAndSignsOut()
    {
        MainActivity main = driver.signInToMain();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        Activity settings = openSettings(main);
        String email = driver.email;
        clickPreference(settings, settings.getString(R.string.delete_account));
        // Deleting asks for a fresh sign-in; answering with another email must only show the
        // refusal dialog and keep the session's user.
        press(ShadowDialog.getLatestDialog(), "Delete");
        driver.email = "otra.persona@example.com";
        driver.follow(); // somebody else signs in: nothing is deleted, the session's user stays
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains(settings.getString(R.string.need_logout_to_delete_account)));
        assertEquals(user.getUid(), FirebaseAuth.getInstance().getUid());

        driver.email = email;
        clickPreference(settings, settings.getString(R.string.delete_account));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(texts(confirm).contains(email));
        // Answered with the same email, the account is deleted and signed out, so reloading the
        // old user object afterwards fails.
        press(confirm, "Delete");
        driver.follow(); // the sign-in screen is answered with the same email

        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(UserDataStore.instance);
        assertTrue(main.isFinishing());
        Task<Void> reload = user.reload();
        driver.idle(100);
        assertFalse(reload.isSuccessful());
    }

    @Test
    public void customPlanOnlyWarnsBeforeDeleting()
    {
        // A purchase whose sub is custom only produces a warning: nothing is started, and the user
        // stays signed in.
        Map<String, Object> plan = new HashMap<>();
        plan.put("sub", "custom");
        Activity settings = openSettings(signInWithPurchase(plan));
        clickPreference(settings, settings.getString(R.string.delete_account));
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(texts(warning), texts(warning).contains("custom plan"));
        press(warning, "OK");

        assertNull(shadowOf(driver.app).getNextStartedActivity());
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(settings.isFinishing());
    }

    @Test
    public void activeSubscriptionIsSentToPlaySubscriptionsBeforeDeleting()
    {
        // A purchase with a sku leads to the Play subscriptions page, and the account is kept.
        Map<String, Object> purchase = new HashMap<>();
        purchase.put("sku", "basic_subscription_monthly_v1");
        Activity settings = openSettings(signInWithPurchase(purchase));
        clickPreference(settings, settings.getString(R.string.delete_account));
        press(ShadowDialog.getLatestDialog(), settings.getString(R.string.check_subscription));

        assertEquals("https://play.google.com/store/account/subscriptions", shadowOf(driver.app).getNextStartedActivity().getDataString());
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(settings.isFinishing());
    }

    // helpers

    /** Records a valid purchase for the driver's user where the subscription query reads it, then signs in. */
    private MainActivity signInWithPurchase(Map<String, Object> purchase)
    {
        // A first sign-in only learns the uid; signing out again lets signInToMain run its usual
        // flow afterwards.
        FirebaseAuth.getInstance().signInLocalUser(driver.email, true);
        driver.idle(100);
        String uid = FirebaseAuth.getInstance().getUid();
        FirebaseAuth.getInstance().signOut();
        purchase.put("valid", true);
        // push stores the purchase under a new unique key below the user's purchases node.
        FirebaseDatabase.getInstance().getReference("system/purchases/" + uid).push().setValue(purchase);
        return driver.signInToMain();
    }

    /**
     * One visit record in the legacy events layout, tied to a service by its prefix letter.
     */
    private static Map<String, Object> visitor(String service, long timestamp)
    {
        Map<String, Object> visitor = new HashMap<>();
        visitor.put("servicePrefix", service);
        visitor.put("number", 1);
        visitor.put("timestamp", timestamp);
        return visitor;
    }

    private Intent launchIntent()
    {
        // The same intent the launcher sends, so the splash runs as on a real start.
        return driver.app.getPackageManager().getLaunchIntentForPackage(driver.app.getPackageName());
    }

    private Activity openSettings(MainActivity main)
    {
        // Settings is opened from Main's settings entry, and follow must land on SettingsActivity.
        main.findViewById(R.id.settings_layout).performClick();
        Activity settings = driver.follow();
        assertEquals(SettingsActivity.class, settings.getClass());
        return settings;
    }

    /** Scrolls the settings list to its end, where the account rows are, and taps the row. */
    private void clickPreference(Activity settings, String title)
    {
        RecyclerView list = AppDriver.first(settings.getWindow().getDecorView(), RecyclerView.class);
        // A RecyclerView creates only the rows on screen, so the list is scrolled to its last item
        // before the title is searched.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        driver.idle(100);
        View row = AppDriver.first(list, TextView.class, title);
        assertNotNull(title, row);
        while (row.getParent() != list) row = (View) row.getParent();
        // The loop above climbs from the title to the list's direct child, because the tap has to
        // reach the row itself.
        row.performClick();
        driver.idle(500);
    }

    private static String texts(Dialog dialog)
    {
        return AppDriver.texts(dialog.getWindow().getDecorView());
    }

    private void press(Dialog dialog, String text)
    {
        // The failure message lists all of the dialog's texts to show which buttons were there.
        Button button = AppDriver.first(dialog.getWindow().getDecorView(), Button.class, text);
        assertNotNull(text + " in " + texts(dialog), button);
        button.performClick();
        driver.idle(500);
    }

    /** Taps an item of the popup menu on screen. */
    private static void clickPopupItem(String text)
    {
        // A popup menu opens in its own window, so the roots of every window are searched.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            View row = AppDriver.first(root, TextView.class, text);
            if (row != null) {
                while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
                ListView list = (ListView) row.getParent();
                // performItemClick needs the row's adapter position and id, which are taken from
                // the ListView.
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        // Reached only when no window shows an item with this text.
        throw new AssertionError("no popup item " + text);
    }
}
