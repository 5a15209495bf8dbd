/*
 * Robolectric tests that drive the app from sign-in to the main screen through an AppDriver, then
 * click drawer entries and dialog buttons and check the views, event-bus posts, database records
 * and started activities. Setup helpers write to the Firebase database before the main activity
 * starts, so the plan the app loads at start already exists. Each interaction helper idles the
 * driver after a click so posted work and dialog changes settle before the assertions. The dialog
 * helper returns a showing dialog's decor view or null, so a test can also assert that a dialog
 * closed.
 */
package ar.com.soltator.ezturnscast;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;

import app.data.TaggedPayload;

import ar.com.soltator.ezturnscast.utils.Settings;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.ads.AdView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plans from the main screen's drawer: the subscription picker (billing answers unpaid here),
 * the custom quote, the plan loaded from funQuerySub at start and on a refreshBilling command,
 * managing a store subscription, and the ads of the free plan.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanJobsTest
{
    /**
     * JUnit builds a new instance for each test method, so each test gets its own driver.
     */
    private final AppDriver driver = new AppDriver();

    /** What the app posts on its event bus. */
    public static class Posted
    {
        /**
         * Kept in arrival order; tests read the size and index 0.
         */
        final List<TaggedPayload> events = new ArrayList<>();

        /**
         * EventBus calls this only while an instance is registered; with the default thread mode
         * it runs on the posting thread.
         */
        @Subscribe
        public void on(TaggedPayload event)
        {
            events.add(event);
        }
    }

    // Subscription

    @Test
    public void freePlanIsOfferedTheTiersWithTheMutedPromoAndContinueAsksBillingForTheFlow()
    {
        MainActivity main = driver.signInToMain();
        assertEquals("Free\n", AppDriver.texts(main.findViewById(R.id.txt_subscription_plan)));
        // Clicks the drawer's subscription entry and waits for the dialog to show.
        View dialog = openSubscription(main);

        for (int tier : new int[]{R.id.btn_simple_edition, R.id.btn_basic_edition, R.id.btn_pro_edition})
            assertTrue(dialog.findViewById(tier).isEnabled());
        // On opening, the pro tier is the preselected choice, not the one the test later picks.
        assertTrue(AppDriver.first(dialog.findViewById(R.id.btn_pro_edition), RadioButton.class).isChecked());
        assertFalse(AppDriver.first(dialog.findViewById(R.id.btn_basic_edition), RadioButton.class).isChecked());
        // The promo video is muted (volume 0) and loops with repeat-all.
        Player promo = ((PlayerView) dialog.findViewById(R.id.pv_video)).getPlayer();
        assertEquals(0f, promo.getVolume(), 0f);
        assertEquals(Player.REPEAT_MODE_ALL, promo.getRepeatMode());

        // The tier is picked before registering, so the recorded events come only from the
        // Continue tap.
        dialog.findViewById(R.id.btn_basic_edition).performClick();
        Posted posted = new Posted();
        EventBus.getDefault().register(posted);
        tap(dialog, R.id.btn_continue);

        // Null here means the subscription dialog was dismissed by Continue.
        assertNull(dialog(main, "SubscriptionDialogFragment"));
        assertEquals(1, posted.events.size());
        assertEquals("launch_billing_flow", posted.events.get(0).tag);
        assertEquals("basic_subscription_monthly_v1", posted.events.get(0).payload);
        // The store has no tiers to sell here, so no purchase screen opens.
        assertNull(shadowOf(driver.app).getNextStartedActivity());
    }

    @Test
    public void customPlanCannotBuyStoreTiers()
    {
        // Written before sign-in because the app reads the plan at start; a "custom" sub shows the
        // custom edition label.
        serverPlan(map("valid", true, "sub", "custom"));
        MainActivity main = driver.signInToMain();
        assertEquals(main.getString(R.string.custom_edition) + "\n", AppDriver.texts(main.findViewById(R.id.txt_subscription_plan)));
        View dialog = openSubscription(main);

        // With a custom plan, every store tier and Continue are disabled, so no billing flow can
        // be asked for.
        for (int tier : new int[]{R.id.btn_simple_edition, R.id.btn_basic_edition, R.id.btn_pro_edition})
            assertFalse(dialog.findViewById(tier).isEnabled());
        assertFalse(dialog.findViewById(R.id.btn_continue).isEnabled());
    }

    // Custom quote

    @Test
    public void customQuoteRequestReachesTheServerAndShowsSuccess()
    {
        MainActivity main = driver.signInToMain();
        // The quote button replaces the subscription dialog with the quote form.
        tap(openSubscription(main), R.id.btn_custom_quotation);
        View quote = dialog(main, "AskForQuoteFragment");
        assertNull(dialog(main, "SubscriptionDialogFragment"));

        ((NumberPicker) quote.findViewById(R.id.npk_windows)).setValue(4);
        ((NumberPicker) quote.findViewById(R.id.npk_services)).setValue(6);
        ((EditText) quote.findViewById(R.id.comments)).setText("Two branches");
        tap(quote, R.id.btn_ask_for_quote);
        assertEquals(View.VISIBLE, quote.findViewById(R.id.tv_success).getVisibility());
        assertTrue(AppDriver.texts(quote).contains("Request sent."));
        // Home before the delayed close: the dialog still closes, and the app does not crash.
        driver.leaveAndReturn(main, 3000);

        // Requests sit under push keys, so the test takes the first value and then checks there is
        // exactly one.
        Map<?, ?> requests = (Map<?, ?>) driver.read("system/quote_requests");
        Map<?, ?> request = (Map<?, ?>) requests.values().iterator().next();
        assertEquals(1, requests.size());
        assertEquals(driver.email, request.get("email"));
        // Whole numbers come back from the database as Long; slides was never set, so the form
        // sends 0.
        assertEquals(4L, request.get("windows"));
        assertEquals(6L, request.get("services"));
        assertEquals(0L, request.get("slides"));
        assertEquals("Two branches", request.get("comments"));
        assertEquals(FirebaseAuth.getInstance().getUid(), request.get("uid"));
        assertNull(dialog(main, "AskForQuoteFragment"));
    }

    // Entitlements and managing the subscription

    @Test
    public void planIsLoadedAtStartAndAgainOnRefreshBillingThenManagedInThePlayStore()
    {
        MainActivity main = driver.signInToMain();
        assertEquals("Free\n", AppDriver.texts(main.findViewById(R.id.txt_subscription_plan)));
        // On the free plan the button to manage a store subscription stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.btn_settings_subscription).getVisibility());

        // The server records the purchase, then tells the app to load its plan again.
        FirebaseDatabase.getInstance().getReference("system/purchases/" + FirebaseAuth.getInstance().getUid()).push()
                .setValue(map("sku", "basic_subscription_monthly_v1", "valid", true));
        FirebaseDatabase.getInstance().getReference(driver.user("events/commands")).push()
                .setValue(map("type", "refreshBilling", "timestamp", ServerValue.TIMESTAMP));
        // Two seconds let the command listener and the plan query finish before the label is read.
        driver.idle(2000);

        assertEquals("Basic\n", AppDriver.texts(main.findViewById(R.id.txt_subscription_plan)));
        main.findViewById(R.id.btn_settings_subscription).performClick();
        driver.idle(500);
        // The manage button opens the Play subscriptions page for the current sku and this
        // package.
        Intent play = shadowOf(driver.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("https://play.google.com/store/account/subscriptions?sku=basic_subscription_monthly_v1&package=ar.com.soltator.ezturnscast",
                play.getDataString());
    }

    // Ads

    @Test
    public void afterTenLaunchesTheFreePlanRunsTheAdPathsThatShowNothing()
    {
        // Built for the user's uid before sign-in: ten earlier launches plus the one in
        // signInToMain give 11.
        Settings earlierRuns = new Settings(driver.app, uid());
        for (int i = 0; i < 10; i++) earlierRuns.incrementLaunchCount();

        MainActivity main = driver.signInToMain();
        AdView banner = main.findViewById(R.id.adView);
        assertEquals(11, main.getSettings().getNumberOfLaunches());
        // The banner is visible on the free plan, but with no ad loaded it has no child views.
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(0, banner.getChildCount());
        // No interstitial loaded, so calls are not counted towards one.
        tap(page(main, "A"), R.id.btn_next);
        // Next on card A opens the no-visitor call dialog; its call is still written to
        // events/calls.
        tap(dialog(main, "NoVisitorCallDialog"), R.id.btn_call);
        assertEquals(1, ((Map<?, ?>) driver.read(driver.user("events/calls"))).size());
        assertEquals(0, main.getSettings().getNumberOfCalls());
        // No activity starts, so no interstitial was shown.
        assertNull(shadowOf(driver.app).getNextStartedActivity());
    }

    // ---- what a test starts from ----

    /** The user's uid, as the sign-in screen will give it; nobody is left signed in. */
    private String uid()
    {
        // Signs in only to learn the uid, then signs out so signInToMain starts from the sign-in
        // screen; the idle lets the sign-in finish.
        FirebaseAuth.getInstance().signInLocalUser(driver.email, true);
        driver.idle(100);
        String uid = FirebaseAuth.getInstance().getUid();
        FirebaseAuth.getInstance().signOut();
        return uid;
    }

    /** A plan record as the server holds it for the user, where funQuerySub reads it, before the app's start. */
    private void serverPlan(Map<String, Object> plan)
    {
        // push adds a new child key, so earlier records under the same uid stay.
        FirebaseDatabase.getInstance().getReference("system/purchases/" + uid()).push().setValue(plan);
        driver.idle(100);
    }

    private View openSubscription(MainActivity main)
    {
        main.findViewById(R.id.subscription_layout).performClick();
        return dialog(main, "SubscriptionDialogFragment");
    }

    // ---- a user's taps and what the screen shows ----

    private View dialog(MainActivity main, String tag)
    {
        // Waits first so a dialog just shown or dismissed by a posted action has settled.
        driver.idle(1000);
        DialogFragment f = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        // Null when the fragment is absent, has no dialog yet, or its dialog is hidden; otherwise
        // the window's root view, so findViewById reaches every view in the dialog.
        return f == null || f.getDialog() == null || !f.getDialog().isShowing() ? null : f.getDialog().getWindow().getDecorView();
    }

    /** The service card of a service prefix. */
    private static View page(MainActivity main, String prefix)
    {
        // Only pages the pager has already created are searched; a card with no match fails the
        // test.
        androidx.viewpager.widget.ViewPager pager = main.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++)
            if (prefix.equals(pager.getChildAt(i).getTag(R.id.page_service))) return pager.getChildAt(i);
        throw new AssertionError("no card " + prefix);
    }

    private void tap(View root, int id)
    {
        root.findViewById(id).performClick();
        // One second lets the click's posted work and any dialog change run.
        driver.idle(1000);
    }

    private static Map<String, Object> map(Object... keysAndValues)
    {
        Map<String, Object> map = new HashMap<>();
        // Takes the arguments in key/value pairs, e.g. map("valid", true, "sub", "custom") gives
        // {valid=true, sub=custom}. A repeated key keeps its last value, an odd count throws on
        // the final key, and a non-String key throws ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }
}
