/*
 * Robolectric tests that record, send and manage voice announcements by driving the app's own
 * screens, then check the user's announcements record in the database and which dialogs are still
 * showing. Each test gets a fresh AppDriver, which clears state left in the process by earlier
 * tests. start() then signs in and dismisses the first-run tour and display wizard before any test
 * step. Between user actions the tests advance the main looper with driver.idle, so posted work
 * and database callbacks finish before an assertion reads the result. Frame pacing is switched on
 * after start and off only for a swipe, because the blinking microphone and a swiped row need
 * opposite settings.
 */
package ar.com.soltator.ezturnscast;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.soltator.ezturnscast.services.UploadResourceService;
import ar.com.soltator.ezturnscast.utils.UserDataStore;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Voice announcements from the toolbar's microphone: a recording of up to 15 s goes to storage
 * and into the user's announcements, which displays play; paid plans keep a history to replay,
 * rename and delete.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnouncementJobsTest
{
    /**
     * JUnit builds a new instance for each test method, so this constructor, and the reset it
     * does, runs once before every test.
     */
    private final AppDriver driver = new AppDriver();

    @Test
    public void recordAndSendAnAnnouncement()
    {
        MainActivity main = start();

        // The first tap on the microphone has no permission yet, so the activity is expected to
        // ask for RECORD_AUDIO before it opens the dialog.
        shadowOf(main).clickMenuItem(R.id.announcement_menu_item);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        // Robolectric shows no permission prompt, so the test grants the permission itself and
        // then delivers the answer by hand, using the request code the activity used.
        shadowOf(driver.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Four seconds of looper time pass before the timer is read; the expected 00:03 is what
        // the dialog shows at that point, so a change to when the count starts or how it rounds
        // shows up here.
        driver.idle(4000);
        View speak = dialog(main, "speak_dialog");
        assertEquals("00:03", ((TextView) speak.findViewById(R.id.tv_announcement_timer)).getText().toString());

        speak.findViewById(R.id.btn_announcement_send).performClick();
        driver.idle(500);
        // Robolectric only records a started service, so the test takes its intent and runs the
        // service itself.
        Intent upload = shadowOf(driver.app).getNextStartedService();
        assertEquals(UploadResourceService.class.getName(), upload.getComponent().getClassName());
        runService(upload);

        Map<?, ?> announcements = (Map<?, ?>) driver.read(driver.user("announcements"));
        assertEquals(1, announcements.size());
        // Exactly one record exists, so the first value is the new announcement; its url is a file
        // URI whose path holds the signed-in user's id and ends in .m4a.
        String url = (String) ((Map<?, ?>) announcements.values().iterator().next()).get("url");
        String path = Uri.parse(url).getPath();
        assertTrue(path, path.contains("/users/" + FirebaseAuth.getInstance().getUid() + "/announcements/") && path.endsWith(".m4a"));
        assertTrue(new File(path).isFile());
        assertEquals("Announcement sent", ShadowToast.getTextOfLatestToast());
        // dialog() returns null when the fragment is gone or its dialog is not showing, so this
        // confirms that sending closed the speak dialog.
        assertNull(dialog(main, "speak_dialog"));
    }

    @Test
    public void historyReplaysRenamesAndDeletesWithUndo()
    {
        // The purchase is written before start(), so the plan is already in the database when the
        // signed-in app reads it.
        paidPlan();
        // Granting the permission up front lets the microphone item open the dialog directly,
        // without the request round trip of the first test.
        shadowOf(driver.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = start();
        // Added oldest first, so the history, which lists the newest at row 0, shows the noon
        // record at row 0 and the morning record at row 1.
        String morning = announcement("file:///announcements/morning.m4a");
        String noon = announcement("file:///announcements/noon.m4a");

        View speak = openHistory(main);
        RecyclerView history = speak.findViewById(R.id.rv_history);
        assertEquals(2, history.getChildCount());
        // Replay the older one: it is pushed again as the newest, which displays play.
        history.getChildAt(1).findViewById(R.id.btn_play).performClick();
        driver.idle(1000);
        Map<?, ?> announcements = (Map<?, ?>) driver.read(driver.user("announcements"));
        // Replaying removes the old key and writes a new record with the same url; newest() finds
        // it by the largest timestamp.
        assertFalse(announcements.containsKey(morning));
        String replayed = newest(announcements);
        assertEquals("file:///announcements/morning.m4a", ((Map<?, ?>) announcements.get(replayed)).get("url"));
        assertNull(dialog(main, "speak_dialog"));

        // The history opens where it was left; rename the newest.
        shadowOf(main).clickMenuItem(R.id.announcement_menu_item);
        driver.idle(1000);
        history = dialog(main, "speak_dialog").findViewById(R.id.rv_history);
        // Tapping a row's description opens a ConfirmDialogFragment with a text field, which is
        // used here to rename the record.
        history.getChildAt(0).findViewById(R.id.tv_description).performClick();
        driver.idle(500);
        View rename = dialog(main, "ConfirmDialogFragment");
        ((EditText) AppDriver.first(rename, EditText.class)).setText("Opening hours");
        AppDriver.first(rename, Button.class, main.getString(android.R.string.ok)).performClick();
        driver.idle(1000);
        // The name is stored as its own child of the record, next to its url.
        assertEquals("Opening hours", driver.read(driver.user("announcements/" + replayed + "/name")));
        // Reading the list's shown texts proves that the row was redrawn from the database, not
        // only that the write happened.
        assertTrue(AppDriver.texts(history).contains("Opening hours"));

        // Swipe the other one away, then undo.
        swipeAway(history, 1);
        // The swipe deletes the record straight away; undo must write it back afterwards.
        assertNull(driver.read(driver.user("announcements/" + noon)));
        AppDriver.first(dialog(main, "speak_dialog"), Button.class, main.getString(R.string.undo)).performClick();
        driver.idle(1000);
        // Undo restores the record under the same key it had before, so the noon key read back
        // here is the original one.
        assertEquals("file:///announcements/noon.m4a", driver.read(driver.user("announcements/" + noon + "/url")));
    }

    @Test
    public void historyOnFreePlanOffersTheSubscription()
    {
        shadowOf(driver.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = start();
        announcement("file:///announcements/morning.m4a");

        // On the free plan the history tab does not open the history: the speak dialog closes and
        // the subscription dialog is shown in its place.
        openHistory(main);

        assertNull(dialog(main, "speak_dialog"));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("SubscriptionDialogFragment"));
    }

    // ---- helpers ----

    /** The app from its launcher, with the first run's tour and display wizard dismissed as a user does. */
    private MainActivity start()
    {
        MainActivity main = driver.signInToMain();
        // Each of the three tour steps has an OK button, and each tap gets two seconds of looper
        // time to show the next step.
        for (int i = 0; i < 3; i++) {
            main.getWindow().getDecorView().findViewById(R.id.btn_ok).performClick();
            driver.idle(2000);
        }
        dialog(main, "DisplayWizardDialog").findViewById(R.id.btn_continue).performClick();
        driver.idle(500);
        dialog(main, "DisplayWizardDialog").findViewById(R.id.btn_quit).performClick();
        driver.idle(500);
        // Pacing goes on only after the wizard has been dismissed, just before the test's own
        // steps start.
        framesAtDisplayPace(true);
        return main;
    }

    /** A paid plan, as the purchases record that funQuerySub reads holds it for the user. */
    private void paidPlan()
    {
        // Signing in locally here only finds the user's id; signing out again makes the app go
        // through its own sign-in from the launcher.
        FirebaseAuth.getInstance().signInLocalUser(driver.email, true);
        driver.idle(100);
        String uid = FirebaseAuth.getInstance().getUid();
        FirebaseAuth.getInstance().signOut();
        Map<String, Object> purchase = new HashMap<>();
        purchase.put("sku", "basic_subscription_monthly_v1");
        purchase.put("valid", true);
        // push() adds the purchase under a generated key below system/purchases/<uid>.
        FirebaseDatabase.getInstance().getReference("system/purchases/" + uid).push().setValue(purchase);
        driver.idle(100);
    }

    /** An announcement sent earlier, as the record dialog adds it after the upload; its key. */
    private String announcement(String url)
    {
        // before is null when the user has no announcements yet. The loop returns the first key
        // missing from it: before {k1}, after {k1, k2} gives k2.
        Map<?, ?> before = (Map<?, ?>) driver.read(driver.user("announcements"));
        // The write's outcome is checked by reading back after the idle, so the callback does
        // nothing.
        UserDataStore.instance.addAnnouncement(url, (error, ref) -> { });
        driver.idle(1000);
        for (Object key : ((Map<?, ?>) driver.read(driver.user("announcements"))).keySet())
            if (before == null || !before.containsKey(key)) return (String) key;
        throw new AssertionError("no announcement " + url);
    }

    /** The microphone item, then the dialog's history tab. */
    private View openHistory(MainActivity main)
    {
        shadowOf(main).clickMenuItem(R.id.announcement_menu_item);
        driver.idle(1000);
        View speak = dialog(main, "speak_dialog");
        // The history tab sits in the speak dialog, so the dialog must be open before this click.
        speak.findViewById(R.id.it_history).performClick();
        driver.idle(1000);
        return speak;
    }

    /** The system runs a started IntentService's work on its own thread. */
    private void runService(Intent intent)
    {
        // The service is created and started with flags 0 and start id 1. Its work goes to its own
        // worker looper, so every looper except the main one is idled, and then the main looper is
        // idled to deliver the results.
        Robolectric.buildIntentService(UploadResourceService.class, intent).create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        driver.idle(1000);
    }

    /**
     * Frames at the display's pace, or all at once (Robolectric's default). The microphone's
     * blinking restarts itself when it ends, which unpaced frames repeat without the clock
     * moving; a swiped row waits for its animations by posting itself again at once, which
     * paced frames never let end.
     */
    private static void framesAtDisplayPace(boolean paced)
    {
        // Paused means frames run only as the clock advances, one display interval at a time.
        ShadowChoreographer.setPaused(paced);
    }

    /** A finger drags the row at this position toward the start edge and lifts. */
    private void swipeAway(RecyclerView list, int position)
    {
        // A swiped row reposts itself until its animations end, so frames must be unpaced here;
        // pacing stays off for the rest of the test.
        framesAtDisplayPace(false);
        View row = list.getChildAt(position);
        // The touch starts at the row's vertical middle, 10 px inside the list's right edge.
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() - 10f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, 10 ms apart, each one a tenth of the width further left. With a width of
        // 1000, x goes 890, 790, ... down to -10, which is far enough for a swipe to start.
        for (int step = 1; step <= 10; step++) {
            driver.idle(10);
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x - step * list.getWidth() / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10f, y, 0));
        // Two seconds let the swipe animation end and the deletion reach the database.
        driver.idle(2000);
    }

    private static String newest(Map<?, ?> announcements)
    {
        // A strictly larger timestamp replaces the current pick, so on a tie the entry seen first
        // stays; the result is null for an empty map.
        String newest = null;
        for (Map.Entry<?, ?> e : announcements.entrySet())
            if (newest == null || (Long) ((Map<?, ?>) e.getValue()).get("timestamp") > (Long) ((Map<?, ?>) announcements.get(newest)).get("timestamp"))
                newest = (String) e.getKey();
        return newest;
    }

    private static View dialog(MainActivity main, String tag)
    {
        DialogFragment f = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        // The decor view is returned so that callers can search the whole dialog window for views
        // by id or text.
        return f == null || f.getDialog() == null || !f.getDialog().isShowing() ? null : f.getDialog().getWindow().getDecorView();
    }
}
