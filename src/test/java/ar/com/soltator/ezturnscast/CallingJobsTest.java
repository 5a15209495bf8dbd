/*
 * Robolectric tests that call visitors from the main screen's service cards and check what the app
 * writes to the database: call records under events/calls, counters under run, the window's
 * current entry under windows/1, visitor records, and messages for visitors' devices under
 * external/visitors. The helpers at the end put starting data in through UserDataStore.instance
 * the way the app's own screens would, while the steps under test go through taps, list choices
 * and dialogs found by fragment tag. Every tap and choice is followed by one second of main-looper
 * time, so bus events and database callbacks finish before the next read. paidPlan must run before
 * start so that the app sees the plan when it reads it.
 */
package ar.com.soltator.ezturnscast;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import ar.com.soltator.ezturnscast.utils.UserDataStore;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Calling visitors from the reception screen: every call goes out through the app's event bus to
 * UserDataStore, which tells the waiting visitors and writes the call, the counters, the window's
 * number and the called visitor in one update.
 */
@RunWith(RobolectricTestRunner.class)
public class CallingJobsTest
{
    /**
     * A new instance is made for each test, and the driver's constructor clears the state an
     * earlier test left in the process.
     */
    private final AppDriver driver = new AppDriver();

    @Test
    public void nextWithoutQueueCallsTheNextNumber()
    {
        MainActivity main = start();
        // With check-in method 0 and nobody waiting, Next calls numbers one after another instead
        // of offering the empty-queue dialog.
        checkInMethod("A", 0L);

        tap(page(main, "A"), R.id.btn_next);
        tap(page(main, "A"), R.id.btn_next);

        Map<String, Object> last = lastCall();
        assertEquals(2, calls().size());
        // Numbers start at 0, so the second call is number 1. The call string is the window, an
        // underscore, then the prefix and number: "1_A1".
        assertEquals("1_A1", last.get("call"));
        assertEquals(1L, driver.read(driver.user("run/services/A")));
        // With no visitor behind the number, the window entry holds just the number, not a map.
        assertEquals(1L, driver.read(driver.user("windows/1/A")));
        // On the card the ticket shows as the prefix plus a two-digit number, so number 1 reads
        // "A01".
        assertTrue(AppDriver.texts(page(main, "A")).contains("A01\n"));
    }

    @Test
    public void nextWithQueueCallsTheOldestVisitorAndTellsTheOthersWhereTheyStand()
    {
        MainActivity main = start();
        // The tab's badge appears only while the service has visitors waiting.
        assertFalse(badge(main, 0));
        // Four visitors get numbers 0 to 3 in order. They carry different mixes of id, messaging
        // token and visitor uid, which decide who can be told and how.
        String ana = visitor("A", "ana", "tok-1", null);
        visitor("A", null, null, "v-2");
        visitor("A", "carl", null, null);
        visitor("A", null, "tok-4", null);
        assertTrue(badge(main, 0));

        tap(page(main, "A"), R.id.btn_next);

        assertEquals("1_A0", lastCall().get("call"));
        // The called visitor's record gets the window as a string under w, and a value under ct.
        assertEquals("1", driver.read(driver.user("events/customers/" + ana + "/w")));
        assertNotNull(driver.read(driver.user("events/customers/" + ana + "/ct")));
        // For a visitor with an id, the window entry becomes a map of number and id instead of a
        // bare number.
        assertEquals(map("number", 0L, "id", "ana"), driver.read(driver.user("windows/1/A")));
        assertTrue(AppDriver.texts(page(main, "A")).contains("A00\nID\nana\n"));
        // Three visitors still wait, so the badge stays.
        assertTrue(badge(main, 0));
        // Each waiting visitor with a messaging id learns where it stands.
        Map<String, Object> called = only(driver.read("external/visitors/tok-1/msgs"));
        assertEquals(main.getString(R.string.you_have_been_called), called.get("title"));
        assertEquals("Please go to Window 1.", called.get("body"));
        assertEquals(main.getString(R.string.you_are_next), ((Map<?, ?>) driver.read("external/visitors/v-2/nt")).get("title"));
        assertEquals("There are 2 people ahead of you.", only(driver.read("external/visitors/tok-4/msgs")).get("body"));
    }

    @Test
    public void nextWithEmptyQueueOffersToCallAnywayOrOpenServiceSettingsOrKiosk()
    {
        MainActivity main = start();

        // Nobody waits and the check-in method is left unset, so Next opens NoVisitorCallDialog
        // instead of calling.
        tap(page(main, "A"), R.id.btn_next);
        tap(dialog(main, "NoVisitorCallDialog"), R.id.btn_call);
        assertNull(dialog(main, "NoVisitorCallDialog"));
        assertEquals("1_A0", lastCall().get("call"));

        tap(page(main, "A"), R.id.btn_next);
        tap(dialog(main, "NoVisitorCallDialog"), R.id.btn_options);
        tap(dialog(main, "NoVisitorCallDialog"), R.id.btn_open_service_settings);
        // Robolectric only records the started screen, so the intent is read back instead of a
        // real screen opening.
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(ServicePreferencesActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("A", settings.getStringExtra("service_prefix_key"));

        tap(page(main, "A"), R.id.btn_next);
        tap(dialog(main, "NoVisitorCallDialog"), R.id.btn_options);
        tap(dialog(main, "NoVisitorCallDialog"), R.id.btn_open_kiosk_mode);
        assertEquals(KioskModeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Only the first path, calling anyway, writes a call; opening settings and kiosk mode
        // write none.
        assertEquals(1, calls().size());
    }

    @Test
    public void overPlanLimitsAfterDowngradeOpensSubscriptionInsteadOfCalling()
    {
        MainActivity main = start();
        checkInMethod("A", 0L);
        tap(page(main, "A"), R.id.btn_next);
        addService(main, "B", "Billing", 0L); // left from a paid plan: the free plan has one service

        tap(page(main, "A"), R.id.btn_next);
        // Once the account has more services than its plan allows, Next opens UpgradeFragment
        // instead of calling.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("UpgradeFragment"));
        tap(page(main, "A"), R.id.btn_again);
        tap(page(main, "A"), R.id.btn_toggle_jump);
        tap(page(main, "A"), R.id.btn_jump);

        // Call again and jump are blocked the same way: the single call from before the downgrade
        // is all there is, and the counter is still 0.
        assertEquals(1, calls().size());
        assertEquals(0L, driver.read(driver.user("run/services/A")));
    }

    @Test
    public void callAgainResendsTheLastCallSoDisplaysAnnounceIt()
    {
        MainActivity main = start();
        checkInMethod("A", 0L);
        tap(page(main, "A"), R.id.btn_next);
        String first = calls().keySet().iterator().next();

        tap(page(main, "A"), R.id.btn_again);

        // Calling again keeps a single call record but under a new key, so anything watching for
        // newly added calls sees it again; the window still shows number 0.
        Map<String, Object> calls = calls();
        assertEquals(1, calls.size());
        assertFalse(calls.containsKey(first));
        assertEquals("1_A0", lastCall().get("call"));
        assertEquals(0L, driver.read(driver.user("windows/1/A")));
    }

    @Test
    public void jumpCallsThePickedNumberAndAnEmptyNumberCallsNobody()
    {
        MainActivity main = start();
        visitor("A", "ana", null, null);
        String bob = visitor("A", "bob", null, null);

        // Jumping to a number that no visitor holds still writes a call, and the window holds the
        // bare number 7.
        jump(main, "A", 7);
        assertEquals("1_A7", lastCall().get("call"));
        assertEquals(7L, driver.read(driver.user("windows/1/A")));
        // Both visitors are still waiting, because number 7 belongs to neither of them.
        assertTrue(badge(main, 0));

        // Jumping to number 1 calls the second visitor, so its record gets ct and the window entry
        // becomes a map that includes its id.
        jump(main, "A", 1);
        assertEquals("1_A1", lastCall().get("call"));
        assertNotNull(driver.read(driver.user("events/customers/" + bob + "/ct")));
        assertEquals(map("number", 1L, "id", "bob"), driver.read(driver.user("windows/1/A")));
        assertTrue(badge(main, 0));
    }

    @Test
    public void waitingListPanelCallsTheChosenVisitor()
    {
        MainActivity main = start();
        visitor("A", "ana", null, null);
        String bob = visitor("A", "bob", null, null);

        tap(page(main, "A"), R.id.btn_visitors_list);
        RecyclerView list = page(main, "A").findViewById(R.id.rv_awaiting_visitors);
        assertEquals(View.VISIBLE, list.getVisibility());
        String rows = AppDriver.texts(list);
        // The panel lists the oldest visitor first; each row shows its ticket, its age and a Call
        // button.
        assertTrue(rows, rows.startsWith("A00\nJust now\nCall\nA01\n"));
        tap(row(list, "A01"), R.id.btn_call_visitor);

        assertEquals("1_A1", lastCall().get("call"));
        assertEquals("1", driver.read(driver.user("events/customers/" + bob + "/w")));
        // Calling from a row also hides the panel; number 0 still waits, so the badge stays.
        assertEquals(View.GONE, list.getVisibility());
        assertTrue(badge(main, 0));
    }

    @Test
    public void arrivalOrderNextCallsTheOldestVisitorAcrossManagedServices()
    {
        paidPlan("basic_subscription_monthly_v1");
        MainActivity main = start();
        // Check-in method 1 is given to the added service B; the visitor in B is created before
        // the one in A.
        addService(main, "B", "Billing", 1L);
        String bea = visitor("B", "bea", null, null);
        visitor("A", "ana", null, null);

        main.findViewById(R.id.btn_view_type).performClick();
        driver.idle(500);
        choose(main.getString(R.string.menu_arrival_order));
        String rows = AppDriver.texts(main.findViewById(R.id.rv_multi_service_visitors));
        // In arrival order the earlier check-in leads, even though its service sorts after A.
        assertTrue(rows, rows.startsWith("B00\n"));
        tap(main.getWindow().getDecorView(), R.id.btn_multi_services_next_button);

        assertEquals("1_B0", lastCall().get("call"));
        assertEquals("1", driver.read(driver.user("events/customers/" + bea + "/w")));
        // The second Next moves on to the next oldest arrival, which is in another service.
        tap(main.getWindow().getDecorView(), R.id.btn_multi_services_next_button);
        assertEquals("1_A0", lastCall().get("call"));
    }

    @Test
    public void deleteTheLastCallAndAWaitingVisitorWhoIsTold()
    {
        MainActivity main = start();
        visitor("A", "ana", null, null);
        String bob = visitor("A", "bob", "tok-2", null);
        tap(page(main, "A"), R.id.btn_next);

        // A long click on the shown token opens the call's context menu; its first item deletes
        // the last call.
        page(main, "A").findViewById(R.id.tv_token).performLongClick();
        driver.idle(500);
        choose(main.getResources().getStringArray(R.array.call_context_items)[0]);
        // Deleting the last call removes its record, leaving events/calls empty.
        assertTrue(calls().isEmpty());

        tap(page(main, "A"), R.id.btn_visitors_list);
        tap(row(page(main, "A").findViewById(R.id.rv_awaiting_visitors), "A01"), R.id.ib_menu);
        choose(main.getString(R.string.delete));
        AppDriver.first(dialog(main, "ConfirmDialogFragment"), Button.class, main.getString(R.string.delete)).performClick();
        driver.idle(1000);

        // Deleting a waiting visitor removes its whole record, and a message of type delete goes
        // to its token.
        assertNull(driver.read(driver.user("events/customers/" + bob)));
        Map<String, Object> told = message("external/visitors/tok-2/msgs", "type", "delete");
        assertEquals(main.getString(R.string.delete_visitor_message), told.get("body"));
        // The first visitor was called and the second deleted, so nobody waits and the badge goes.
        assertFalse(badge(main, 0));
    }

    @Test
    public void forwardACallOrAWaitingVisitorToAChainedService()
    {
        paidPlan("basic_subscription_monthly_v1");
        MainActivity main = start();
        addService(main, "B", "Billing", 2L);
        // Chaining B to A is what makes the forward button appear on A's card.
        UserDataStore.instance.setServiceField("A", "chainedServices", "B");
        visitor("A", "ana", "tok-1", null);
        String bob = visitor("A", "bob", null, "v-2");
        tap(page(main, "A"), R.id.btn_next);
        String call = calls().keySet().iterator().next();

        assertEquals(View.VISIBLE, page(main, "A").findViewById(R.id.btn_forward).getVisibility());
        // The count of registered service callbacks is taken before forwarding and must match
        // afterwards, so opening and using the forward dialog leaves no extra listener behind.
        int listeners = AppDriver.held(UserDataStore.instance, "serviceCallbacks");
        tap(page(main, "A"), R.id.btn_forward);
        AppDriver.first(dialog(main, "forward_visitor_dialog"), TextView.class, "Billing").performClick();
        driver.idle(1000);
        assertEquals(listeners, AppDriver.held(UserDataStore.instance, "serviceCallbacks"));

        Map<?, ?> forwarded = customer("B0");
        // The forwarded record gets a new number in B and keeps the id and messaging token. os, on
        // and ot record the origin service, number and ticket. Its timestamp is copied from the
        // record itself because it is set when the record is written.
        assertEquals(map("servicePrefix", "B", "number", 0L, "sn", "B0", "id", "ana", "mt", "tok-1", "os", "A", "on", 0L, "ot", "A0",
                "timestamp", forwarded.get("timestamp")), forwarded);
        // B's counter under run/customers holds 0, the number just given to the forwarded visitor.
        assertEquals(0L, driver.read(driver.user("run/customers/B")));
        // The forward target is written both on the call record and on A's window entry.
        assertEquals("B", driver.read(driver.user("events/calls/" + call + "/fw")));
        assertEquals("B", driver.read(driver.user("windows/1/A/fw")));
        // After forwarding, the button hides and the card shows the target service's name.
        assertEquals(View.GONE, page(main, "A").findViewById(R.id.btn_forward).getVisibility());
        assertEquals("Billing", ((TextView) page(main, "A").findViewById(R.id.tv_forwarded_to)).getText().toString());

        // A waiting visitor, from its row's menu: it leaves this queue for the chained one.
        tap(page(main, "A"), R.id.btn_visitors_list);
        tap(row(page(main, "A").findViewById(R.id.rv_awaiting_visitors), "A01"), R.id.ib_menu);
        choose(main.getString(R.string.menu_forward));
        AppDriver.first(dialog(main, "forward_visitor_dialog"), TextView.class, "Billing").performClick();
        driver.idle(1000);

        // A visitor forwarded from the list is marked with ct in its old queue, and its new record
        // in B keeps its visitor uid.
        assertNotNull(driver.read(driver.user("events/customers/" + bob + "/ct")));
        assertEquals("A", customer("B1").get("os"));
        assertEquals(1L, customer("B1").get("on"));
        assertEquals("v-2", customer("B1").get("vuid"));
        assertTrue(badge(main, 0)); // tabs in name order: Billing's queue now has both
        assertFalse(badge(main, 1));
    }

    @Test
    public void messageAVisitorAndReuseTheSavedTemplate()
    {
        MainActivity main = start();
        visitor("A", "ana", "tok-1", null);
        visitor("A", null, null, "v-2");
        tap(page(main, "A"), R.id.btn_next);

        tap(page(main, "A"), R.id.ib_visitor_message);
        // The dialog is found by its tag, and its fields are filled the way a user types them.
        View compose = dialog(main, "create_visitor_message_dialog");
        ((EditText) compose.findViewById(R.id.et_visitor_message_title)).setText("Desk moved");
        ((EditText) compose.findViewById(R.id.et_visitor_message)).setText("Please come to desk 3.");
        tap(compose, R.id.btn_send_visitor_message);
        // The messages at a token are stored under generated keys, so message() finds this one by
        // its title.
        Map<String, Object> sent = message("external/visitors/tok-1/msgs", "title", "Desk moved");
        assertEquals("Please come to desk 3.", sent.get("body"));
        assertEquals(main.getString(R.string.message_sent), ShadowToast.getTextOfLatestToast());
        assertNull(dialog(main, "create_visitor_message_dialog"));

        tap(page(main, "A"), R.id.btn_visitors_list);
        tap(row(page(main, "A").findViewById(R.id.rv_awaiting_visitors), "A01"), R.id.ib_menu);
        choose(main.getString(R.string.menu_send_message));
        compose = dialog(main, "create_visitor_message_dialog");
        // The end icon of the text field opens the history of sent messages, which is used to
        // reuse the saved template.
        AppDriver.first(compose, TextInputLayout.class).findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        driver.idle(500);
        // The click goes to the row that holds the text, because the list reacts to clicks on the
        // row and not on its text.
        itemOf(AppDriver.first(dialog(main, "sent_visitor_messages_history_dialog"), TextView.class, "Desk moved")).performClick();
        driver.idle(500);
        // Closed before the reply comes: the message still goes, and the late reply does no harm.
        compose = dialog(main, "create_visitor_message_dialog");
        compose.findViewById(R.id.btn_send_visitor_message).performClick();
        compose.findViewById(R.id.ib_close_create_visitor_message).performClick();
        // Closing removes the fragment before any reply can arrive; executing the pending
        // transactions makes the removal happen now.
        main.getSupportFragmentManager().executePendingTransactions();
        driver.idle(1000);

        // A visitor with only a visitor uid gets a single record at nt, not a list, holding the
        // title, the body and an icon value.
        assertEquals(map("title", "Desk moved", "body", "Please come to desk 3.", "icon", "url icon"), driver.read("external/visitors/v-2/nt"));
    }

    // ---- the app's own paths for what a test starts from ----

    /** The app from its launcher, with the first run's tour and display wizard dismissed as a user does. */
    private MainActivity start()
    {
        MainActivity main = driver.signInToMain();
        for (int i = 0; i < 3; i++) {
            // Each of the three tour steps has an OK button, and each tap gets two seconds of
            // looper time to show the next step.
            main.getWindow().getDecorView().findViewById(R.id.btn_ok).performClick();
            driver.idle(2000);
        }
        tap(dialog(main, "DisplayWizardDialog"), R.id.btn_continue);
        tap(dialog(main, "DisplayWizardDialog"), R.id.btn_quit);
        return main;
    }

    /** A paid plan, as the purchases record that funQuerySub reads holds it for the user. */
    private void paidPlan(String sku)
    {
        // Signing in locally here only finds the user's id; signing out again leaves the
        // launcher's sign-in to the app.
        FirebaseAuth.getInstance().signInLocalUser(driver.email, true);
        driver.idle(100);
        String uid = FirebaseAuth.getInstance().getUid();
        FirebaseAuth.getInstance().signOut();
        // push() adds the purchase under a generated key below the user's purchases.
        FirebaseDatabase.getInstance().getReference("system/purchases/" + uid).push().setValue(map("sku", sku, "valid", true));
        driver.idle(100);
    }

    /** As the service settings screen saves a check-in method. */
    private void checkInMethod(String service, long method)
    {
        UserDataStore.instance.setServiceField(service, "checkInMethod", method);
        driver.idle(1000);
    }

    /** As the add-service dialog adds a service, which the screen then manages. */
    private void addService(MainActivity main, String prefix, String name, long checkInMethod)
    {
        // The service starts from the app's defaults, with its name and check-in method
        // overridden.
        Map<String, Object> service = UserDataStore.buildDefaultService(main);
        service.put("name", name);
        service.put("checkInMethod", checkInMethod);
        UserDataStore.instance.addService(prefix, service);
        // Marking the service as managed is what makes the screen show its card and count it in
        // arrival order.
        main.getSettings().addManagedService(prefix);
        driver.idle(1000);
    }

    /** A waiting visitor as the kiosk (or a visitor's phone, with a messaging id) checks in; its key. */
    private String visitor(String service, String id, String mt, String vuid)
    {
        Long[] number = new Long[1];
        // The callback receives the number the transaction assigned. The record is then found by
        // its sn, the prefix plus that number: "A" and 1 give "A1".
        UserDataStore.instance.createCustomerInTransaction(service, id, null, null, null, mt, vuid, n -> number[0] = n);
        driver.idle(1000);
        for (Map.Entry<?, ?> e : ((Map<?, ?>) driver.read(driver.user("events/customers"))).entrySet())
            if ((service + number[0]).equals(((Map<?, ?>) e.getValue()).get("sn"))) return (String) e.getKey();
        // This is also reached when the callback never ran, since the number is then null and no
        // sn can match it.
        throw new AssertionError("no visitor " + service + number[0]);
    }

    // ---- a user's taps and what the screen and the database show ----

    private void tap(View root, int id)
    {
        root.findViewById(id).performClick();
        // One second covers the bus event, the database write and the redraw that a tap starts.
        driver.idle(1000);
    }

    private void jump(MainActivity main, String service, int number)
    {
        // The toggle shows the number picker; the picker's value is set directly and then Jump is
        // pressed.
        tap(page(main, service), R.id.btn_toggle_jump);
        ((NumberPicker) page(main, service).findViewById(R.id.npk_turn)).setValue(number);
        tap(page(main, service), R.id.btn_jump);
    }

    private static View dialog(MainActivity main, String tag)
    {
        DialogFragment f = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        // Returns null when the fragment is missing or its dialog is not showing, which lets tests
        // assert that a dialog has closed.
        return f == null || f.getDialog() == null || !f.getDialog().isShowing() ? null : f.getDialog().getWindow().getDecorView();
    }

    /** The service card of a service prefix. */
    private static View page(MainActivity main, String prefix)
    {
        ViewPager pager = main.findViewById(R.id.pager);
        // Cards are matched by the prefix stored as a tag under page_service; only cards the pager
        // has created as child views can be found.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (prefix.equals(pager.getChildAt(i).getTag(R.id.page_service))) return pager.getChildAt(i);
        throw new AssertionError("no card " + prefix);
    }

    private static View row(RecyclerView list, String ticket)
    {
        for (int i = 0; i < list.getChildCount(); i++)
            if (AppDriver.first(list.getChildAt(i), TextView.class, ticket) != null) return list.getChildAt(i);
        throw new AssertionError("no row " + ticket);
    }

    /**
     * Whether the tab shows the waiting-count badge after the service name. The count is drawn
     * into the badge's image, which Robolectric's (legacy) graphics do not render.
     */
    static boolean badge(MainActivity main, int tab)
    {
        CharSequence title = ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(tab).getText();
        // True only for a Spanned title that holds the separator character and exactly one
        // ImageSpan.
        return title instanceof Spanned && title.toString().contains("\u00b7")
                && ((Spanned) title).getSpans(0, title.length(), ImageSpan.class).length == 1;
    }

    /** Taps the entry with this text in a list or popup menu shown in any window. */
    private void choose(String text)
    {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        // Windows are scanned from the last one opened, so a popup shown on top is searched before
        // the screen under it.
        for (int w = names.length - 1; w >= 0; w--) {
            View item = AppDriver.first(windows.getRootView(names[w]), TextView.class, text);
            if (item == null) continue;
            View row = item;
            while (!(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
            driver.idle(1000);
            return;
        }
        throw new AssertionError("no entry " + text);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> calls()
    {
        Object calls = driver.read(driver.user("events/calls"));
        // Returns an empty map when nothing is stored at events/calls.
        return calls == null ? new HashMap<>() : (Map<String, Object>) calls;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> lastCall()
    {
        Map<String, Object> last = null;
        for (Object c : calls().values())
            if (last == null || (Long) ((Map<?, ?>) c).get("timestamp") >= (Long) last.get("timestamp")) last = (Map<String, Object>) c;
        return last;
    }

    /** The visitor record with this ticket (service and number, as "B0"). */
    private Map<?, ?> customer(String ticket)
    {
        // The first record whose sn equals the ticket is returned.
        for (Object v : ((Map<?, ?>) driver.read(driver.user("events/customers"))).values())
            if (ticket.equals(((Map<?, ?>) v).get("sn"))) return (Map<?, ?>) v;
        throw new AssertionError("no visitor " + ticket);
    }

    /** The message at a path whose key has this value. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> message(String path, String key, Object value)
    {
        for (Object m : ((Map<?, ?>) driver.read(path)).values())
            if (value.equals(((Map<?, ?>) m).get(key))) return (Map<String, Object>) m;
        throw new AssertionError("no message with " + key + "=" + value + " in " + driver.read(path));
    }

    /** The list row a view is shown in. */
    private static View itemOf(View view)
    {
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        // Climbs until the parent is the RecyclerView, so the returned view is the row holding the
        // given view.
        return view;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> only(Object messages)
    {
        // Fails unless the path holds exactly one message, then returns it.
        assertEquals(1, ((Map<?, ?>) messages).size());
        return (Map<String, Object>) ((Map<?, ?>) messages).values().iterator().next();
    }

    private static Map<String, Object> map(Object... keysAndValues)
    {
        Map<String, Object> map = new HashMap<>();
        // Arguments are read as key, value pairs and a repeated key keeps its last value; an odd
        // count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }
}
