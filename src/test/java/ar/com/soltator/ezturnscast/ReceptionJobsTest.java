/*
 * Robolectric tests that drive the main screen as a user would, through an AppDriver that idles
 * the looper, reads paths under the signed-in user's database node and follows the activities a
 * click starts. Each test begins with startMain: it may first write a valid purchase for the
 * driver's email, then signs in from the launcher and clicks through the first-run showcases and
 * the display wizard. The static helpers find whatever dialog or popup was shown last, so every
 * step idles before the next lookup; ServiceSettingsJobsTest reuses them. Assertions check both
 * the screen's text and what lands under services/, run/ and windows/.
 */
package ar.com.soltator.ezturnscast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.dialogs.SubscriptionDialog;

import ar.com.soltator.ezturnscast.database.VisitorEvent;
import ar.com.soltator.ezturnscast.utils.AppUtils;
import ar.com.soltator.ezturnscast.utils.UserDataStore;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import me.toptas.fancyshowcase.FancyShowCaseView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's jobs on windows and services, each from the app's start: the window popup,
 * adding, renaming and deleting windows, the managed-services popup, adding services (quick and
 * advanced), the service tools, the view type, the offline overlay and the new-visitor alert; and
 * the plan limits and name checks they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceptionJobsTest
{
    /**
     * The sku written as a valid purchase to put the user on a paid plan; tests that pass null
     * instead stay on the free plan.
     */
    static final String BASIC = "basic_subscription_monthly_v1";

    /**
     * JUnit builds a new instance for each test method, so every test gets its own driver.
     */
    AppDriver driver = new AppDriver();
    /**
     * Set by each test from startMain; the instance helpers below read it, so they can only run
     * after that.
     */
    MainActivity main;

    // ---- the app's start, shared with ServiceSettingsJobsTest ----

    /** What the billing server holds for the user of driver.email before the start: a valid purchase. */
    static void buy(AppDriver driver, String sku)
    {
        // The sign-in is only there to learn the uid the purchase must be keyed by; signing out
        // afterwards leaves the launcher sign-in to start without a session.
        FirebaseAuth.getInstance().signInLocalUser(driver.email, true);
        driver.idle(100);
        String uid = FirebaseAuth.getInstance().getUid();
        FirebaseAuth.getInstance().signOut();
        Map<String, Object> purchase = new HashMap<>();
        purchase.put("sku", sku);
        purchase.put("valid", true);
        // push() gives each purchase its own generated key, so calling this again adds a purchase
        // rather than replacing one.
        FirebaseDatabase.getInstance().getReference("system/purchases/" + uid).push().setValue(purchase);
        // Lets the write settle before the app starts and reads the plan.
        driver.idle(100);
    }

    /** The first run's three showcases ("Got it" each), then the display wizard (Continue, Quit). */
    static void dismissTutorial(AppDriver driver, MainActivity main)
    {
        // Each of the three showcases gets two seconds to appear; first() takes the first
        // FancyShowCaseView on the decor view, so they are dismissed in the order they show.
        for (int i = 0; i < 3; i++) {
            driver.idle(2000);
            AppDriver.first(main.getWindow().getDecorView(), FancyShowCaseView.class).findViewById(R.id.btn_ok).performClick();
        }
        DialogFragment wizard = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("DisplayWizardDialog");
        // Without a wizard the tutorial ends with the showcases.
        if (wizard == null) return;
        press(wizard.getDialog(), "Continue");
        driver.idle(500);
        // Quit is looked up only after Continue and an idle, so it is searched for on whatever the
        // wizard shows after Continue.
        wizard.getDialog().findViewById(R.id.btn_quit).performClick();
        driver.idle(500);
    }

    /** Signs in from the launcher (with a sku, on that paid plan) and gets past the tutorial. */
    static MainActivity startMain(AppDriver driver, String sku)
    {
        // A null sku skips the purchase, so the user starts on the free plan.
        if (sku != null) buy(driver, sku);
        MainActivity main = driver.signInToMain();
        dismissTutorial(driver, main);
        return main;
    }

    // ---- what the user sees and taps ----

    static Dialog dialog(AppDriver driver)
    {
        // The idle lets a dialog opened by the previous click show; if none opened, the dialog
        // returned is an earlier one.
        driver.idle(1000);
        return ShadowDialog.getLatestDialog();
    }

    static View popup(AppDriver driver)
    {
        driver.idle(1000);
        // Same as dialog(), for popup windows: the content of the latest one Robolectric recorded.
        return shadowOf(driver.app).getLatestPopupWindow().getContentView();
    }

    static String texts(Dialog dialog)
    {
        return AppDriver.texts(dialog.getWindow().getDecorView());
    }

    static void press(Dialog dialog, String button)
    {
        AppDriver.first(dialog.getWindow().getDecorView(), Button.class, button).performClick();
    }

    /** Taps the row of a list (a dialog's items, a popup menu) that shows the text. */
    static void tap(AppDriver driver, View parent, String text)
    {
        // Only the first ListView under the parent is searched.
        ListView list = AppDriver.first(parent, ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // An item matches when its String.valueOf equals the text exactly; the click goes
                // to the child at that same position.
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                driver.idle(1000);
                return;
            }
        // The failure message lists every text under the parent, to show what was there instead.
        throw new AssertionError(text + " is not listed in\n" + AppDriver.texts(parent));
    }

    static void choose(AppDriver driver, Dialog dialog, String item)
    {
        tap(driver, dialog.getWindow().getDecorView(), item);
    }

    /** The row of a popup's list that shows the text. */
    static View row(View popup, String text)
    {
        // Walks up from the first TextView with the text to the view whose parent is the
        // RecyclerView, so the row's own buttons (menu, tick) can be found inside it.
        View view = AppDriver.first(popup, TextView.class, text);
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        return view;
    }

    static boolean subscriptionShown(FragmentActivity activity)
    {
        // Only a SubscriptionDialog whose dialog exists and is showing counts; a cancelled one
        // still held by the fragment manager does not.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof SubscriptionDialog && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing())
                return true;
        return false;
    }

    /** The message of the latest dialog, closed with its OK. */
    static String message(AppDriver driver)
    {
        // The dialog's text is read before OK closes it; the idle afterwards lets the close finish
        // before the next lookup.
        Dialog shown = dialog(driver);
        String text = ((TextView) shown.findViewById(android.R.id.message)).getText().toString();
        press(shown, "OK");
        driver.idle(500);
        return text;
    }

    /** What a kiosk on another device writes when a visitor takes a ticket. */
    static void visitorTakesTicket(AppDriver driver, String prefix, long number)
    {
        // Keys are paths relative to the user's node, so updateChildren writes both in one
        // multi-path update: the service's latest customer number and a new visitor event.
        Map<String, Object> update = new HashMap<>();
        update.put("run/customers/" + prefix, number);
        // push().getKey() only makes a fresh key locally; the event itself is written by the
        // updateChildren below.
        update.put("events/customers/" + FirebaseDatabase.getInstance().getReference().push().getKey(), new VisitorEvent(prefix, null, number));
        FirebaseDatabase.getInstance().getReference(driver.user("")).updateChildren(update);
        // Two seconds for the app's listeners to react to the new ticket.
        driver.idle(2000);
    }

    String screen()
    {
        return AppDriver.texts(main.getWindow().getDecorView());
    }

    View windowsPopup()
    {
        main.findViewById(R.id.window_menu_item).performClick();
        return popup(driver);
    }

    View servicesPopup()
    {
        main.findViewById(R.id.btn_services).performClick();
        return popup(driver);
    }

    String windowLabel()
    {
        return ((TextView) main.findViewById(R.id.txt_window_name)).getText().toString();
    }

    Dialog openAddWindow()
    {
        // The add-window button sits in the windows popup, so the popup is opened first.
        AppDriver.first(windowsPopup(), Button.class, main.getString(R.string.add_window)).performClick();
        return dialog(driver);
    }

    void addWindow(String name)
    {
        Dialog add = openAddWindow();
        // The name goes into the first EditText of the add dialog.
        AppDriver.first(add.getWindow().getDecorView(), EditText.class).setText(name);
        press(add, main.getString(R.string.add));
        driver.idle(1000);
    }

    /** The add-service form, opened from the services popup. */
    View openAddService()
    {
        AppDriver.first(servicesPopup(), Button.class, main.getString(R.string.add_service)).performClick();
        driver.idle(1000);
        // The add-service form is the DialogFragment tagged "EZTURNS"; requireView throws if its
        // view is not created yet.
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("EZTURNS")).requireView();
    }

    /** A tap on a row of the form's check-in method list. */
    void pickCheckInMethod(View form, int position)
    {
        ((AutoCompleteTextView) form.findViewById(R.id.spn_check_in_method)).showDropDown();
        driver.idle(500);
        // The latest ListPopupWindow is the drop-down just shown, and position picks its row.
        shadowOf(driver.app).getLatestListPopupWindow().performItemClick(position);
        driver.idle(1000);
    }

    /** The card's Next; with check-in on and nobody waiting, "Call" in the dialog that asks. */
    void callNext()
    {
        main.findViewById(R.id.btn_next).performClick();
        // With nobody waiting, Next opens a dialog that asks, and its Call button makes the call.
        dialog(driver).findViewById(R.id.btn_call).performClick();
        driver.idle(2000);
    }

    // ---- the active window ----

    @Test
    public void choosingWindowInPopupMakesScreenFollowItsCalls()
    {
        // Windows keep their own last call while numbers run on per service: the call on window 1
        // shows A00, the call on Desk 2 gives A01 (stored as 1), and going back to window 1 shows
        // A00 again.
        main = startMain(driver, BASIC);
        addWindow("Desk 2");
        callNext();
        assertTrue(screen().contains("A00"));

        // Tapping a row in the windows popup makes that window the active one.
        row(windowsPopup(), "Desk 2").performClick();
        driver.idle(1000);
        assertEquals("Desk 2", windowLabel());
        assertFalse(screen().contains("A00"));

        callNext();
        assertEquals(1L, driver.read(driver.user("windows/Desk 2/A")));
        assertTrue(screen().contains("A01"));

        // "1" is the window the user has from the start.
        row(windowsPopup(), "1").performClick();
        driver.idle(1000);
        assertEquals("1", windowLabel());
        assertTrue(screen().contains("A00"));
        assertFalse(screen().contains("A01"));
    }

    // ---- add, rename, delete a window ----

    @Test
    public void windowIsAddedRenamedWithItsDataAndDeleted()
    {
        // A new window is written with an empty _data marker and no service entries.
        main = startMain(driver, BASIC);
        addWindow("Desk 2");
        assertEquals("", driver.read(driver.user("windows/Desk 2/_data")));
        row(windowsPopup(), "Desk 2").performClick();
        // A call on Desk 2 gives it an A entry, so the rename can be checked for carrying its
        // data.
        callNext();

        row(windowsPopup(), "Desk 2").findViewById(R.id.menu_button).performClick();
        choose(driver, dialog(driver), "Rename");
        Dialog rename = dialog(driver);
        EditText name = AppDriver.first(rename.getWindow().getDecorView(), EditText.class);
        assertEquals("Desk 2", name.getText().toString());
        name.setText("Desk 3");
        press(rename, main.getString(R.string.rename));
        driver.idle(2000);
        // Renaming moves the whole node: the old path is gone, the called number 0 sits under Desk
        // 3 and the label follows the new name.
        assertNull(driver.read(driver.user("windows/Desk 2")));
        assertEquals(0L, driver.read(driver.user("windows/Desk 3/A")));
        assertEquals("Desk 3", windowLabel());

        row(windowsPopup(), "Desk 3").findViewById(R.id.menu_button).performClick();
        choose(driver, dialog(driver), "Delete");
        Dialog confirm = dialog(driver);
        assertTrue(texts(confirm).contains("Delete the window Desk 3?"));
        press(confirm, main.getString(R.string.delete));
        driver.idle(2000);
        assertNull(driver.read(driver.user("windows/Desk 3")));
        // The popup's texts, each followed by a newline: its title, the one window left and the
        // add button.
        assertEquals("Windows\n1\nAdd window\n", AppDriver.texts(windowsPopup()));
    }

    @Test
    public void freePlanOffersSubscriptionInsteadOfSecondWindowOrService()
    {
        // On the free plan the user already has window 1 and the Reception service, so a second of
        // either is gated.
        main = startMain(driver, null);
        openAddWindow();
        assertTrue(subscriptionShown(main));
        // The add-window dialog is never created.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("AddWindowFragment"));
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof SubscriptionDialog) ((DialogFragment) f).getDialog().cancel();
        driver.idle(1000);

        AppDriver.first(servicesPopup(), Button.class, main.getString(R.string.add_service)).performClick();
        driver.idle(1000);
        assertTrue(subscriptionShown(main));
        // The add-service form is not created either.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("EZTURNS"));
    }

    @Test
    public void emptyOrDuplicateNamesShowTheCodesMessages()
    {
        main = startMain(driver, BASIC);
        Dialog add = openAddWindow();
        EditText name = AppDriver.first(add.getWindow().getDecorView(), EditText.class);
        // A name of only spaces is refused as empty.
        name.setText("  ");
        press(add, main.getString(R.string.add));
        assertEquals(main.getString(R.string.window_name_empty), message(driver));
        // "1" is the name of the window that already exists.
        name.setText("1");
        press(add, main.getString(R.string.add));
        assertEquals(main.getString(R.string.window_name_already_exists), message(driver));
        // The add dialog stays open after an error, so the name can be corrected.
        assertTrue(add.isShowing());
        add.cancel();
        assertEquals("Windows\n1\nAdd window\n", AppDriver.texts(windowsPopup()));

        View form = openAddService();
        EditText serviceName = form.findViewById(R.id.et_service_name);
        serviceName.setText(" ");
        form.findViewById(R.id.btn_add).performClick();
        // The service form shows its errors on the name field's TextInputLayout, not in a dialog.
        assertEquals(main.getString(R.string.service_name_empty), String.valueOf(((TextInputLayout) form.findViewById(R.id.til_service_name)).getError()));
        serviceName.setText("Reception");
        form.findViewById(R.id.btn_add).performClick();
        driver.idle(1000);
        assertEquals(main.getString(R.string.service_name_already_exists), String.valueOf(((TextInputLayout) form.findViewById(R.id.til_service_name)).getError()));
        // Only Reception's entry is stored after both refusals.
        assertEquals(1, ((Map<?, ?>) driver.read(driver.user("services"))).size());
        // a prefix typed over with one in use does not overwrite that service
        serviceName.setText("Cashier");
        ((EditText) form.findViewById(R.id.spn_prefix)).setText("A");
        form.findViewById(R.id.btn_add).performClick();
        driver.idle(1000);
        // Service A still holds Reception after the add.
        assertEquals("Reception", driver.read(driver.user("services/A/name")));
    }

    // ---- the services this device manages ----

    @Test
    public void managedServicesTicksDecideTheTabsAndLists()
    {
        main = startMain(driver, null);
        // Reception's prefix is A; the ticket shows as A07.
        visitorTakesTicket(driver, "A", 7);
        // The arrival-order view lists waiting visitors with their service name.
        viewType(R.string.menu_arrival_order);
        assertTrue(screen().contains("RECEPTION"));
        assertTrue(screen().contains("A07"));

        View popup = servicesPopup();
        // Unticking the only managed service hides its tab and its visitor and shows the hint to
        // select a service.
        row(popup, "Reception").findViewById(R.id.service_check).performClick();
        driver.idle(1000);
        assertFalse(screen().contains("RECEPTION"));
        assertFalse(screen().contains("A07"));
        // getHintText returns a CharSequence, compared here as its plain text.
        assertTrue(screen().contains(AppUtils.getHintText(main, R.string.service_select_hint).toString()));

        // Ticking it again brings the tab and the visitor back.
        row(popup, "Reception").findViewById(R.id.service_check).performClick();
        driver.idle(1000);
        assertTrue(screen().contains("RECEPTION"));
        assertTrue(screen().contains("A07"));
    }

    @Test
    public void mainScreenBroughtBackListensOnceToTheServicesAndThePlan()
    {
        main = startMain(driver, null);
        // The callbacks each store holds, counted before leaving and returning; equal counts after
        // show that coming back registers no second listener.
        int services = AppDriver.held(UserDataStore.instance, "prefixCallbacks");
        int plan = AppDriver.held(UserDataStore.getLocalStore(), "billingCallbacks");
        driver.leaveAndReturn(main, 500);
        assertEquals(services, AppDriver.held(UserDataStore.instance, "prefixCallbacks"));
        assertEquals(plan, AppDriver.held(UserDataStore.getLocalStore(), "billingCallbacks"));
    }

    // ---- add a service ----

    @Test
    public void quickAddedServiceIsStoredAndGetsItsTab()
    {
        main = startMain(driver, BASIC);
        // Counted before the form opens, then compared after the add, so neither the form nor the
        // add leaves an extra billing listener behind.
        int listeners = AppDriver.held(UserDataStore.getLocalStore(), "billingCallbacks");
        View form = openAddService();
        ((EditText) form.findViewById(R.id.et_service_name)).setText("Cashier");
        // The prefix field is filled from the typed name: "Cashier" gives "C".
        assertEquals("C", ((TextView) form.findViewById(R.id.spn_prefix)).getText().toString());
        // Row 2 of the check-in list is stored as checkInMethod 2.
        pickCheckInMethod(form, 2);
        form.findViewById(R.id.btn_add).performClick();
        driver.idle(2000);
        assertEquals(listeners, AppDriver.held(UserDataStore.getLocalStore(), "billingCallbacks"));

        assertEquals("Cashier", driver.read(driver.user("services/C/name")));
        assertEquals(2L, driver.read(driver.user("services/C/checkInMethod")));
        // A new service's run counters and its entry in window 1 all start at -1.
        assertEquals(-1L, driver.read(driver.user("run/services/C")));
        assertEquals(-1L, driver.read(driver.user("run/customers/C")));
        assertEquals(-1L, driver.read(driver.user("windows/1/C")));
        assertTrue(screen().contains("CASHIER"));
        assertTrue(screen().contains("RECEPTION"));
    }

    @Test
    public void advancedAddOpensFullSettingsWhereBackAsksAndDoneSaves()
    {
        main = startMain(driver, BASIC);
        View form = openAddService();
        ((EditText) form.findViewById(R.id.et_service_name)).setText("Cashier");
        // The advanced button opens the full settings screen with the typed name carried over.
        form.findViewById(R.id.btn_service_advanced).performClick();
        Activity settings = driver.follow();
        assertEquals(ServicePreferencesActivity.class, settings.getClass());
        assertEquals(main.getString(R.string.add_service), settings.getTitle().toString());
        assertTrue(AppDriver.texts(settings.getWindow().getDecorView()).contains("Cashier"));

        // Back asks before discarding the new service; cancelling that question keeps the screen
        // open and writes nothing.
        settings.onBackPressed();
        Dialog discard = dialog(driver);
        assertTrue(texts(discard).contains(main.getString(R.string.discard_service_message)));
        discard.cancel();
        driver.idle(1000);
        assertFalse(settings.isFinishing());
        assertNull(driver.read(driver.user("services/C")));

        // Done stores the service and returns to the main screen, where its tab appears.
        settings.findViewById(R.id.btn_service_edit_done).performClick();
        driver.idle(2000);
        assertEquals(main, driver.follow());
        assertEquals("Cashier", driver.read(driver.user("services/C/name")));
        assertEquals(-1L, driver.read(driver.user("run/services/C")));
        assertTrue(screen().contains("CASHIER"));
    }

    @Test
    public void lockedCheckInMethodOnFreePlanLeadsToSubscription()
    {
        main = startMain(driver, null);
        // Reception is deleted first, since the free plan allows only one service and a new one
        // could not be added otherwise.
        row(servicesPopup(), "Reception").findViewById(R.id.service_menu_button).performClick();
        ServicePreferencesActivity settings = (ServicePreferencesActivity) driver.follow();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentByTag("service_preferences_fragment"))
                .findPreference(main.getString(R.string.pref_delete_service_key)).performClick();
        press(dialog(driver), main.getString(android.R.string.yes));
        driver.idle(2000);
        assertEquals(main, driver.follow());

        // With no service left, the services button opens the add form directly, so the form is
        // found by its tag without a popup.
        main.findViewById(R.id.btn_services).performClick();
        driver.idle(1000);
        View form = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("EZTURNS")).requireView();
        ((EditText) form.findViewById(R.id.et_service_name)).setText("Cashier");
        // Row 2 on the free plan opens the subscription dialog and closes the form before anything
        // is written, so services stays empty.
        pickCheckInMethod(form, 2);

        assertTrue(subscriptionShown(main));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("EZTURNS"));
        assertNull(driver.read(driver.user("services")));
    }

    // ---- service tools ----

    void serviceTool(int item)
    {
        servicesPopup().findViewById(R.id.btn_service_tools).performClick();
        // Items are chosen by their index in the service_tools_items array, so the tests follow
        // that array's order.
        choose(driver, dialog(driver), main.getResources().getStringArray(R.array.service_tools_items)[item]);
        driver.idle(2000);
    }

    @Test
    public void serviceToolsResetQueuesMoveCountersOrBoth()
    {
        main = startMain(driver, null);
        // Visitors are waiting for A and for another service, B.
        visitorTakesTicket(driver, "A", 4);
        visitorTakesTicket(driver, "B", 9); // another service's visitor
        // The badge of card 0 shows that someone is waiting.
        assertTrue(CallingJobsTest.badge(main, 0));

        // Tool 0 stamps ignoreBefore with a number and leaves A's counter at 4; the badge clears
        // and only B's visitor stays listed.
        serviceTool(0);
        Object cleared = driver.read(driver.user("services/A/ignoreBefore"));
        assertTrue(cleared instanceof Long);
        assertEquals(4L, driver.read(driver.user("run/customers/A")));
        assertFalse(CallingJobsTest.badge(main, 0));
        assertEquals("[B]", String.valueOf(KioskJobsTest.field(KioskJobsTest.visitors(driver), "servicePrefix")));

        // Tool 1 moves A's counter from 4 to 99 and leaves the stamp as it was.
        serviceTool(1);
        assertEquals(99L, driver.read(driver.user("run/customers/A")));
        assertEquals(cleared, driver.read(driver.user("services/A/ignoreBefore")));

        visitorTakesTicket(driver, "A", 100);
        assertTrue(CallingJobsTest.badge(main, 0));
        // Tool 2 does both: after ticket 100 the counter goes to 199 and the stamp moves later
        // than the first one.
        serviceTool(2);
        assertEquals(199L, driver.read(driver.user("run/customers/A")));
        assertTrue((Long) driver.read(driver.user("services/A/ignoreBefore")) > (Long) cleared);
        assertFalse(CallingJobsTest.badge(main, 0));
        // With the stamp hiding the waiting visitor, Next opens the dialog used when nobody waits.
        main.findViewById(R.id.btn_next).performClick();
        driver.idle(1000);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("NoVisitorCallDialog")); // nobody waits
    }

    // ---- the view type ----

    void viewType(int item)
    {
        // The view-type button opens a popup whose rows are picked by the string's text.
        main.findViewById(R.id.btn_view_type).performClick();
        tap(driver, popup(driver), main.getString(item));
    }

    @Test
    public void viewTypeSwitchesBetweenServiceCardsAndArrivalOrder()
    {
        main = startMain(driver, null);
        // Child 0 of the switcher holds the service cards and child 1 the arrival order.
        ViewSwitcher view = main.findViewById(R.id.vs_main);
        assertEquals(0, view.getDisplayedChild());

        viewType(R.string.menu_arrival_order);
        assertEquals(1, view.getDisplayedChild());
        assertTrue(screen().contains("No one is waiting"));
        // "Jump" only shows on the service cards.
        assertFalse(screen().contains("Jump"));

        viewType(R.string.menu_service_cards);
        assertEquals(0, view.getDisplayedChild());
        assertTrue(screen().contains("Jump"));
    }

    // ---- offline indicator, new-visitor alert ----

    void connection(NetworkInfo network)
    {
        // Sets the shadow's active network (null for none), then sends the connectivity broadcast
        // so the activity rechecks it.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        driver.idle(500);
    }

    @Test
    public void offlineOverlayFollowsTheConnection()
    {
        main = startMain(driver, null);
        // Kept so the same network can be restored afterwards.
        NetworkInfo network = ((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // The overlay's text is read from its own view, so the checks do not rest on its wording.
        String offline = ((TextView) main.findViewById(R.id.tv_connection_off)).getText().toString();
        assertFalse(screen().contains(offline));

        connection(null);
        assertTrue(screen().contains(offline));
        assertEquals(View.VISIBLE, main.findViewById(R.id.connection_overlay).getVisibility());

        connection(network);
        assertFalse(screen().contains(offline));
        assertEquals(View.GONE, main.findViewById(R.id.connection_overlay).getVisibility());
    }

    @Test
    public void newVisitorOfManagedServiceRingsTheBellAndToasts() throws ReflectiveOperationException, InterruptedException
    {
        main = startMain(driver, null);
        // The activity's private sound pool is reached by reflection, so its shadow can report
        // which sounds were played.
        Field soundPool = MainActivity.class.getDeclaredField("soundPool");
        soundPool.setAccessible(true);
        ShadowSoundPool bell = shadowOf((SoundPool) soundPool.get(main));
        View popup = servicesPopup();
        // Reception is unticked first, so ticket 0 belongs to a service this device does not
        // manage and brings neither toast nor bell.
        row(popup, "Reception").findViewById(R.id.service_check).performClick();
        driver.idle(1000);

        visitorTakesTicket(driver, "A", 0);
        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(bell.wasResourcePlayed(R.raw.desk_bell_ring));

        // Reticking Reception makes its visitors count again.
        row(popup, "Reception").findViewById(R.id.service_check).performClick();
        driver.idle(1000);
        // The store counts as new only visitors stamped (server time) over a second after it
        // started listening, and after the last one: let that real second pass.
        Thread.sleep(1100);
        visitorTakesTicket(driver, "A", 1);
        assertEquals(1, ShadowToast.shownToastCount());
        // The toast names the service the visitor came for.
        assertEquals("New visitor for Reception\n", AppDriver.texts(ShadowToast.getLatestToast().getView()));
        assertTrue(bell.wasResourcePlayed(R.raw.desk_bell_ring));
    }
}
