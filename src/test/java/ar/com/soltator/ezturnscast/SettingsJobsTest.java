package ar.com.soltator.ezturnscast;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import ar.com.soltator.ezturnscast.utils.UserDataStore;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen (visitors' waiting time, the developer API key, the privacy policy) and the
 * drawer's share and support rows.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest
{
    /**
     * JUnit creates a new instance for each test method, so every test starts from its own driver.
     */
    private final AppDriver driver = new AppDriver();

    // Settings

    @Test
    public void maximumWaitingTimeIsSavedAndTheWaitingListFollowsIt()
    {
        MainActivity main = driver.signInToMain();
        // The visitor is created under "A", the card that waitingList searches for, and the
        // completion callback is left empty.
        UserDataStore.instance.createCustomerInTransaction("A", null, null, null, null, null, null, n -> { });
        driver.idle(1000);
        // Only one visitor has been created, so the first key under events/customers is taken to
        // be its id.
        String visitor = (String) ((Map<?, ?>) driver.read(driver.user("events/customers"))).keySet().iterator().next();
        // The visitor checked in an hour and a half ago.
        FirebaseDatabase.getInstance().getReference(driver.user("events/customers/" + visitor + "/timestamp"))
                .setValue(System.currentTimeMillis() - 90 * 60_000L);
        // This pause lets the backdated timestamp reach the waiting list before the count is read.
        driver.idle(1000);
        // The limit shown next is 1 day, so a visitor who checked in 90 minutes ago is still
        // listed.
        assertEquals(1, waitingList(main).getAdapter().getItemCount());

        Activity settings = openSettings(main);
        assertTrue(AppDriver.texts(settings.getWindow().getDecorView()).contains("Visitors leave the waiting list after 1 day\n"));
        // Developer settings belong to developer plans only.
        assertFalse(AppDriver.texts(settings.getWindow().getDecorView()).contains(settings.getString(R.string.api_access_key)));
        clickPreference(settings, settings.getString(R.string.maximum_waiting_time));
        // "1 hour" is chosen from the list dialog that the preference opens.
        chooseItem(ShadowDialog.getLatestDialog(), "1 hour");

        // One hour is stored as 3600 seconds, a long. The visitor's 90 minutes now exceed it.
        assertEquals(3600L, driver.read(driver.user("config/visitorsExpiryTimeSecs")));
        assertTrue(AppDriver.texts(settings.getWindow().getDecorView()).contains("Visitors leave the waiting list after 1 hour\n"));
        settings.finish();
        // Finishing settings and following returns to the main screen, where the list drops the
        // expired visitor.
        driver.follow();
        assertEquals(0, waitingList(main).getAdapter().getItemCount());
    }

    @Test
    public void developerPlanShowsCopiesAndRegeneratesItsApiKey()
    {
        // The plan record is written before the app starts. With it, the settings screen shows the
        // development category, which the first test shows is absent without it.
        serverPlan(map("valid", true, "sub", "custom", "da", true));
        MainActivity main = driver.signInToMain();
        FragmentActivity settings = (FragmentActivity) openSettings(main);
        assertTrue(AppDriver.texts(settings.getWindow().getDecorView()).contains(settings.getString(R.string.pref_category_development_title)));

        clickPreference(settings, settings.getString(R.string.api_access_key));
        // With no key yet, the first tap asks whether to create one. OK creates it and then shows
        // the key dialog.
        press(ShadowDialog.getLatestDialog(), "OK"); // "No API key available. Do you want to create one?"
        // onlyApiKey requires exactly one entry in system/api_keys, tied to the current uid, and
        // returns its key.
        String key = onlyApiKey();
        View shown = dialog(settings, "APIKeyDialog");
        assertEquals(key, ((EditText) shown.findViewById(R.id.et_key)).getText().toString());

        tap(shown, R.id.btn_copy);
        ClipboardManager clipboard = (ClipboardManager) driver.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(key, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(settings.getString(R.string.copied_to_clipboard_successfully), ShadowToast.getTextOfLatestToast());

        // Regenerating asks for confirmation. Afterwards there is still exactly one entry, now
        // holding a different key, and the open dialog shows the new one.
        tap(shown, R.id.btn_regenerate);
        press(ShadowDialog.getLatestDialog(), settings.getString(R.string.regenerate));
        String newKey = onlyApiKey();
        assertNotEquals(key, newKey);
        assertEquals(newKey, ((EditText) dialog(settings, "APIKeyDialog").findViewById(R.id.et_key)).getText().toString());

        // An existing key is shown as it is.
        dialog(settings, "APIKeyDialog").findViewById(R.id.btn_close).performClick();
        // Reopening after closing skips the create question, because a key already exists.
        clickPreference(settings, settings.getString(R.string.api_access_key));
        assertEquals(newKey, ((EditText) dialog(settings, "APIKeyDialog").findViewById(R.id.et_key)).getText().toString());
    }

    @Test
    public void privacyPolicyOpensInTheBrowser()
    {
        Activity settings = openSettings(driver.signInToMain());
        clickPreference(settings, settings.getString(R.string.pref_privacy_policy_title));

        // getNextStartedActivity takes the next intent that was started, so each test sees the
        // activity the tap opened.
        Intent browser = shadowOf(driver.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.appvendor.example/privacy_policy_app.html", browser.getDataString());
    }

    // Share the app and contact support

    @Test
    public void theAppIsSharedThroughEachNetworkOrAsALink()
    {
        String store = "https://play.google.com/store/apps/details?id=ar.com.soltator.ezturnscast";
        // Every text share is expected to carry the share message, a space, then the store
        // address.
        String message = driver.app.getString(R.string.social_share_message) + " " + store;
        // Only two of the four networks are installed, so the other two fall back to their web
        // addresses.
        installApp("com.instagram.android", Intent.ACTION_SEND, "image/*");
        installApp("com.whatsapp", Intent.ACTION_SEND, "text/plain");
        MainActivity main = driver.signInToMain();
        main.findViewById(R.id.share_layout).performClick();
        driver.idle(500);

        // No Facebook app: its web sharer.
        Intent facebook = share(main, R.id.btn_share_app_fb);
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        // The store address is percent-encoded into the sharer's u parameter.
        assertEquals("https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(store), facebook.getDataString());

        Intent instagram = share(main, R.id.btn_share_app_ig);
        assertEquals("com.instagram.android", instagram.getComponent().getPackageName());
        // The image share sends the raw share_image resource as an android.resource Uri in
        // EXTRA_STREAM.
        assertEquals(Uri.parse("android.resource://ar.com.soltator.ezturnscast/" + R.raw.share_image), instagram.getParcelableExtra(Intent.EXTRA_STREAM));

        // No Twitter app: the web tweet.
        Intent twitter = share(main, R.id.btn_share_app_twitter);
        assertEquals(Intent.ACTION_VIEW, twitter.getAction());
        // getQueryParameter decodes the text parameter, so the message is compared in its plain
        // form.
        assertEquals(message, Uri.parse(twitter.getDataString()).getQueryParameter("text"));

        Intent whatsapp = share(main, R.id.btn_share_app_whatsapp);
        assertEquals("com.whatsapp", whatsapp.getComponent().getPackageName());
        assertEquals(message, whatsapp.getStringExtra(Intent.EXTRA_TEXT));

        // The started intent wraps the real send in EXTRA_INTENT, the way a chooser intent does,
        // so the inner intent is the one checked.
        Intent link = share(main, R.id.btn_share_app_url).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, link.getAction());
        assertEquals(message, link.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void supportIsContactedByEmail()
    {
        MainActivity main = driver.signInToMain();
        main.findViewById(R.id.support_layout).performClick();
        driver.idle(500);

        // The email intent is also wrapped in EXTRA_INTENT. Both the mailto data and EXTRA_EMAIL
        // carry the address.
        Intent email = shadowOf(driver.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:support@vendor.example", email.getDataString());
        assertEquals("support@vendor.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(main.getString(R.string.support_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(main.getString(R.string.support_message), email.getStringExtra(Intent.EXTRA_TEXT));
    }

    // ---- what a test starts from ----

    /** A plan record as the server holds it for the user, where funQuerySub reads it, before the app's start. */
    private void serverPlan(Map<String, Object> plan)
    {
        // Signs in only to learn the uid the account will have, then signs out so that the test's
        // own sign-in starts fresh.
        FirebaseAuth.getInstance().signInLocalUser(driver.email, true);
        driver.idle(100);
        String uid = FirebaseAuth.getInstance().getUid();
        FirebaseAuth.getInstance().signOut();
        // push() adds a child with a generated key, so the plan sits one level below the uid.
        FirebaseDatabase.getInstance().getReference("system/purchases/" + uid).push().setValue(plan);
        driver.idle(100);
    }

    /** Another app on the device that takes shares of a type. */
    private void installApp(String packageName, String action, String type)
    {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // The package is installed first, and the activity is added to it afterwards.
        shadowOf(driver.app.getPackageManager()).installPackage(info);
        ComponentName activity = new ComponentName(packageName, packageName + ".ShareActivity");
        shadowOf(driver.app.getPackageManager()).addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(action);
        // Implicit startActivity intents carry CATEGORY_DEFAULT, and a filter without it would not
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType(type);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // A malformed MIME type is a setup error, so it is turned into an AssertionError that
            // fails the test.
            throw new AssertionError(e);
        }
        shadowOf(driver.app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    private String onlyApiKey()
    {
        // The cast assumes system/api_keys is stored as a map of key entries.
        Map<?, ?> keys = (Map<?, ?>) driver.read("system/api_keys");
        assertEquals(1, keys.size());
        Map<?, ?> entry = (Map<?, ?>) keys.values().iterator().next();
        assertEquals(FirebaseAuth.getInstance().getUid(), entry.get("uid"));
        return (String) entry.get("key");
    }

    // ---- a user's taps and what the screen shows ----

    private Activity openSettings(MainActivity main)
    {
        main.findViewById(R.id.settings_layout).performClick();
        Activity settings = driver.follow();
        assertEquals(SettingsActivity.class, settings.getClass());
        return settings;
    }

    private void clickPreference(Activity settings, String title)
    {
        // The title text is searched for inside the content view, and the failure message names
        // the missing title.
        View row = AppDriver.first(settings.findViewById(android.R.id.content), TextView.class, title);
        assertNotNull(title, row);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        row.performClick();
        // The pause lets whatever the click opens, such as a dialog, be shown before the next step
        // reads it.
        driver.idle(1000);
    }

    private void chooseItem(Dialog dialog, String text)
    {
        // The dialog must be an androidx AlertDialog for its ListView to be reached.
        ListView list = ((androidx.appcompat.app.AlertDialog) dialog).getListView();
        // Only the children currently laid out are searched, so the item must be visible.
        for (int i = 0; i < list.getChildCount(); i++)
            if (AppDriver.first(list.getChildAt(i), TextView.class, text) != null) {
                // Passes the position and the adapter's item id, as a real tap on that row would.
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                driver.idle(1000);
                return;
            }
        throw new AssertionError("no item " + text);
    }

    private void press(Dialog dialog, String text)
    {
        Button button = AppDriver.first(dialog.getWindow().getDecorView(), Button.class, text);
        // On failure, the message lists the dialog's texts, so it is clear what was on screen.
        assertNotNull(text + " in " + AppDriver.texts(dialog.getWindow().getDecorView()), button);
        button.performClick();
        driver.idle(1000);
    }

    private View dialog(FragmentActivity activity, String tag)
    {
        // This pause lets pending fragment transactions commit before the tag lookup.
        driver.idle(500);
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Returns null unless a fragment with that tag has a dialog that is currently showing.
        return f == null || f.getDialog() == null || !f.getDialog().isShowing() ? null : f.getDialog().getWindow().getDecorView();
    }

    private void tap(View root, int id)
    {
        root.findViewById(id).performClick();
        driver.idle(500);
    }

    /** Taps a share button of the drawer; the intent it starts. */
    private Intent share(MainActivity main, int id)
    {
        main.findViewById(id).performClick();
        driver.idle(500);
        Intent started = shadowOf(driver.app).getNextStartedActivity();
        // Fails the test when a tap starts no activity.
        assertNotNull(started);
        return started;
    }

    /** The waiting list of service A's card. */
    private static RecyclerView waitingList(MainActivity main)
    {
        ViewPager pager = main.findViewById(R.id.pager);
        // Pages are matched by the service name stored under the page_service tag. The index of a
        // page is not used.
        for (int i = 0; i < pager.getChildCount(); i++)
            if ("A".equals(pager.getChildAt(i).getTag(R.id.page_service))) return pager.getChildAt(i).findViewById(R.id.rv_awaiting_visitors);
        throw new AssertionError("no card A");
    }

    private static Map<String, Object> map(Object... keysAndValues)
    {
        Map<String, Object> map = new HashMap<>();
        // Arguments alternate key, value. An odd count runs past the end of the array and throws.
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }
}
