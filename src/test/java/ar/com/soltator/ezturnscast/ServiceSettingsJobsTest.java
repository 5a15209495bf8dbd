/*
 * Robolectric tests that open a service's settings screen from the services popup and check that
 * each preference change is written at once under services/<prefix> or run/, that summaries
 * follow, and that premium-only choices open the subscription dialog on the free plan. They reuse
 * ReceptionJobsTest's static helpers to start the app and to find dialogs and popups. open sets
 * settings and prefs, which every other instance helper reads, so it must run first; stored reads
 * fields of service A as text, so a missing field reads "null".
 */
package ar.com.soltator.ezturnscast;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static ar.com.soltator.ezturnscast.ReceptionJobsTest.choose;
import static ar.com.soltator.ezturnscast.ReceptionJobsTest.dialog;
import static ar.com.soltator.ezturnscast.ReceptionJobsTest.popup;
import static ar.com.soltator.ezturnscast.ReceptionJobsTest.press;
import static ar.com.soltator.ezturnscast.ReceptionJobsTest.row;
import static ar.com.soltator.ezturnscast.ReceptionJobsTest.startMain;
import static ar.com.soltator.ezturnscast.ReceptionJobsTest.subscriptionShown;
import static ar.com.soltator.ezturnscast.ReceptionJobsTest.texts;
import static ar.com.soltator.ezturnscast.ReceptionJobsTest.visitorTakesTicket;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The service settings screen, opened from the app's start through the services popup: each
 * change lands at once under services/<prefix> (or the counters under run/), and the premium
 * gates of check-in methods and forwarding.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceSettingsJobsTest
{
    /**
     * The same paid sku ReceptionJobsTest buys.
     */
    static final String BASIC = "basic_subscription_monthly_v1";

    AppDriver driver = new AppDriver();
    MainActivity main;
    ServicePreferencesActivity settings;
    PreferenceFragmentCompat prefs;

    /** The settings of the service that shows the name, from its menu button in the services popup. */
    void open(String service)
    {
        main.findViewById(R.id.btn_services).performClick();
        row(popup(driver), service).findViewById(R.id.service_menu_button).performClick();
        // follow() returns the activity the menu button started.
        settings = (ServicePreferencesActivity) driver.follow();
        prefs = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentByTag("service_preferences_fragment");
    }

    void openReception(String sku)
    {
        main = startMain(driver, sku);
        open("Reception");
    }

    Preference pref(int key)
    {
        // Preference keys are string resources, resolved through the settings screen.
        return prefs.findPreference(settings.getString(key));
    }

    String summary(int key)
    {
        return String.valueOf(pref(key).getSummary());
    }

    /** What is stored for a field of the demo service A, as text. */
    String stored(String field)
    {
        // String.valueOf turns numbers into digits and a missing value into "null", which the
        // assertions compare as text.
        return String.valueOf(driver.read(driver.user("services/A/" + field)));
    }

    /** Types into a text setting's dialog and presses OK. */
    void type(int key, String text)
    {
        pref(key).performClick();
        Dialog edit = dialog(driver);
        ((EditText) edit.findViewById(android.R.id.edit)).setText(text);
        press(edit, "OK");
        driver.idle(1000);
    }

    /** Picks an entry in a list setting's dialog. */
    void pick(int key, String entry)
    {
        pref(key).performClick();
        choose(driver, dialog(driver), entry);
    }

    /** Opens the check-in method's drop-down and taps a row. */
    void checkInMethod(int position)
    {
        Preference method = pref(R.string.pref_service_check_in_method_key);
        // The list is scrolled to the preference and idled before the click, so the drop-down
        // opens from a laid-out row.
        prefs.scrollToPreference(method);
        driver.idle(500);
        method.performClick();
        ListView list = AppDriver.first(popup(driver), ListView.class);
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
        driver.idle(1000);
    }

    /** A counter dialog's buttons, then OK. */
    void editCounter(int key, int... buttons)
    {
        pref(key).performClick();
        Dialog turn = dialog(driver);
        // The buttons are clicked in the order given before OK.
        for (int button : buttons) turn.findViewById(button).performClick();
        press(turn, "OK");
        driver.idle(1000);
    }

    /** On the main screen: Next on the card, and "Call" when nobody waits. */
    void callNext()
    {
        main.findViewById(R.id.btn_next).performClick();
        dialog(driver).findViewById(R.id.btn_call).performClick();
        driver.idle(2000);
    }

    @Test
    public void renameIsSavedAtOnceAndEmptyNameIsRefused()
    {
        openReception(null);
        // The name is stored and shown as the summary at once.
        type(R.string.pref_service_name_key, "Front desk");
        assertEquals("Front desk", stored("name"));
        assertEquals("Front desk", summary(R.string.pref_service_name_key));

        // An empty name is refused: store and summary keep "Front desk".
        type(R.string.pref_service_name_key, "");
        assertEquals("Front desk", stored("name"));
        assertEquals("Front desk", summary(R.string.pref_service_name_key));

        settings.onBackPressed();
        assertEquals(main, driver.follow());
        // The main screen's card shows the new name in capitals.
        assertTrue(AppDriver.texts(main.getWindow().getDecorView()).contains("FRONT DESK"));
    }

    @Test
    public void prefixChangeMovesCountersAndWindowEntries()
    {
        main = startMain(driver, null);
        // A call first gives window 1 an entry for A, so the prefix change can be checked for
        // moving it.
        callNext();
        open("Reception");
        pref(R.string.pref_service_prefix_key).performClick();
        Dialog letters = dialog(driver);
        AppDriver.first(letters.getWindow().getDecorView(), TextView.class, "K").performClick();
        letters.findViewById(R.id.btn_select_service_prefix_ok).performClick();
        driver.idle(2000);

        // Changing A to K moves the service, its counters and its window entry; the window entry
        // is then stored as an object whose number is the called 0.
        assertEquals("K", summary(R.string.pref_service_prefix_key));
        assertNull(driver.read(driver.user("services/A")));
        assertEquals("Reception", driver.read(driver.user("services/K/name")));
        assertNull(driver.read(driver.user("run/services/A")));
        assertEquals(0L, driver.read(driver.user("run/services/K")));
        assertEquals(-1L, driver.read(driver.user("run/customers/K")));
        assertNull(driver.read(driver.user("windows/1/A")));
        assertEquals(0L, driver.read(driver.user("windows/1/K/number")));
    }

    @Test
    public void colourFromPickerIsSaved()
    {
        openReception(null);
        pref(R.string.pref_service_color_key).performClick();
        Dialog picker = dialog(driver);
        View hue = picker.findViewById(settings.getResources().getIdentifier("ambilwarna_viewHue", "id", settings.getPackageName()));
        // A press and release at x 1, half way down the hue bar; the colour expected is the one
        // that point yields.
        hue.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, hue.getHeight() / 2f, 0));
        hue.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, hue.getHeight() / 2f, 0));
        press(picker, "OK");
        driver.idle(1000);

        assertEquals("#C5E9E9", stored("color"));
    }

    @Test
    public void checkInMethodsBeyondWindowNeedThePremiumPlan()
    {
        openReception(null);
        // Row 2 on the free plan opens the subscription dialog; nothing is stored and the summary
        // keeps the kiosk-ticket default.
        checkInMethod(2);
        assertTrue(subscriptionShown(settings));
        assertEquals("null", stored("checkInMethod"));
        assertEquals(settings.getString(R.string.ticket_at_kiosk), summary(R.string.pref_service_check_in_method_key));

        // Row 0 is allowed on the free plan and is stored as 0.
        checkInMethod(0);
        assertEquals("0", stored("checkInMethod"));
        assertEquals("No check-in", summary(R.string.pref_service_check_in_method_key));
    }

    @Test
    public void kioskButtonTextAndVisibilityAreSaved()
    {
        openReception(null);
        pref(R.string.pref_service_kiosk_button_text_key).performClick();
        Dialog text = dialog(driver);
        ((CheckBox) text.findViewById(R.id.chk_same_as_name)).setChecked(false);
        ((EditText) text.findViewById(R.id.edt_button_title)).setText("Payments");
        ((EditText) text.findViewById(R.id.edt_button_caption)).setText("Pay your bills");
        press(text, "OK");
        driver.idle(1000);
        assertEquals("false", stored("useNameInButton"));
        assertEquals("Payments", stored("buttonTitle"));
        assertEquals("Pay your bills", stored("buttonCaption"));

        // The click hides the button at the kiosk and disables the button-text setting.
        pref(R.string.pref_service_show_kiosk_button_key).performClick();
        driver.idle(1000);
        assertEquals("false", stored("showAtKiosk"));
        assertEquals(settings.getString(R.string.hidden), summary(R.string.pref_service_show_kiosk_button_key));
        assertFalse(pref(R.string.pref_service_kiosk_button_text_key).isEnabled());
    }

    @Test
    public void visitorIdCaptureSettingsAreSavedOnPremium()
    {
        openReception(BASIC);
        // The ID settings stay disabled until check-in method 3 is chosen.
        assertFalse(pref(R.string.pref_visitor_id_label_key).isEnabled());
        checkInMethod(3);
        assertEquals("3", stored("checkInMethod"));
        assertTrue(pref(R.string.pref_visitor_id_label_key).isEnabled());

        type(R.string.pref_visitor_id_label_key, "Passport");
        assertEquals("Passport", stored("idLabel"));
        // The header message is stored trimmed.
        type(R.string.pref_visitor_id_header_message_key, "  Show your passport  ");
        assertEquals("Show your passport", stored("idMessage"));
        pick(R.string.pref_visitor_id_type_key, "Numbers only");
        assertEquals("2", stored("idValidation"));

        pref(R.string.pref_service_id_max_length_key).performClick();
        Dialog length = dialog(driver);
        NumberPicker min = length.findViewById(R.id.sb_min_chars);
        NumberPicker max = length.findViewById(R.id.sb_max_chars);
        // The length pickers run from 1 to 64 characters.
        assertEquals(1, min.getMinValue());
        assertEquals(64, max.getMaxValue());
        min.setValue(4);
        max.setValue(12);
        length.findViewById(R.id.btn_ok).performClick();
        driver.idle(1000);
        assertEquals("4", stored("idMinLength"));
        assertEquals("12", stored("idMaxLength"));
        assertEquals("From 4 to 12 characters long", summary(R.string.pref_service_id_max_length_key));

        pref(R.string.pref_service_check_in_code_scan_key).performClick();
        // "Scan only" is stored as 2.
        choose(driver, dialog(driver), "Scan only");
        assertEquals("2", stored("idCodeScan"));
        assertEquals("Scan only", summary(R.string.pref_service_check_in_code_scan_key));

        pick(R.string.pref_visitor_info_at_call_key, "Visitor ID");
        assertEquals("1", stored("visitorInfoAtCall"));
    }

    @Test
    public void forwardingChainNeedsPremium()
    {
        openReception(null);
        // On the free plan forwarding opens the subscription dialog and nothing is stored.
        pref(R.string.pref_transfer_visitor_enabled_key).performClick();
        driver.idle(1000);
        assertTrue(subscriptionShown(settings));
        assertEquals("null", stored("chainedServices"));
    }

    @Test
    public void forwardingChainIsSavedOnPremium()
    {
        // A second service, Cashier with check-in method 2, is added on the paid plan so Reception
        // has a service to forward to.
        main = startMain(driver, BASIC);
        main.findViewById(R.id.btn_services).performClick();
        AppDriver.first(popup(driver), Button.class, main.getString(R.string.add_service)).performClick();
        driver.idle(1000);
        View form = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("EZTURNS")).requireView();
        ((EditText) form.findViewById(R.id.et_service_name)).setText("Cashier");
        ((AutoCompleteTextView) form.findViewById(R.id.spn_check_in_method)).showDropDown();
        driver.idle(500);
        shadowOf(driver.app).getLatestListPopupWindow().performItemClick(2);
        driver.idle(500);
        form.findViewById(R.id.btn_add).performClick();
        driver.idle(2000);
        assertEquals(2L, driver.read(driver.user("services/C/checkInMethod")));

        open("Reception");
        pref(R.string.pref_transfer_visitor_enabled_key).performClick();
        Dialog chain = dialog(driver);
        assertTrue(texts(chain).contains("Cashier"));
        AppDriver.first(chain.getWindow().getDecorView(), TextView.class, "Cashier").performClick();
        chain.findViewById(R.id.btn_chained_services_ok).performClick();
        driver.idle(1000);
        // The chain is stored as the ticked services' prefixes, here "C".
        assertEquals("C", stored("chainedServices"));
        assertEquals("Forwards to 1 service", summary(R.string.pref_transfer_visitor_enabled_key));
    }

    @Test
    public void countersAreEditedForTheCheckInInUse()
    {
        openReception(null);
        // While the service uses check-in, only the visitor counter is shown.
        assertFalse(pref(R.string.pref_edit_service_token_key).isVisible());
        // Three presses of up take the customer counter from -1 to 2, shown as "02".
        editCounter(R.string.pref_edit_visitor_token_key, R.id.up, R.id.up, R.id.up);
        assertEquals(2L, driver.read(driver.user("run/customers/A")));
        assertEquals("02", summary(R.string.pref_edit_visitor_token_key));
        // Closed before the counter arrives: the closed dialog takes no notice of it.
        pref(R.string.pref_edit_visitor_token_key).performClick();
        // driver.top() is the settings screen; pending transactions run so the dialog fragment can
        // be found and dismissed before the idle delivers the counter.
        FragmentManager fragments = ((FragmentActivity) driver.top()).getSupportFragmentManager();
        fragments.executePendingTransactions();
        ((DialogFragment) fragments.findFragmentByTag("edit_token_dialog")).dismiss();
        fragments.executePendingTransactions();
        driver.idle(1000);

        // Method 0 hides the visitor counter and shows the service counter; editing it leaves the
        // customer counter at 2.
        checkInMethod(0);
        assertFalse(pref(R.string.pref_edit_visitor_token_key).isVisible());
        editCounter(R.string.pref_edit_service_token_key, R.id.up, R.id.btn_round_forward);
        assertEquals(99L, driver.read(driver.user("run/services/A")));
        assertEquals(2L, driver.read(driver.user("run/customers/A")));
    }

    @Test
    public void clearQueueStampsTheServiceAfterConfirming()
    {
        openReception(null);
        visitorTakesTicket(driver, "A", 1);
        // Clearing asks first, then stamps ignoreBefore with a number.
        pref(R.string.pref_clear_service_key).performClick();
        Dialog confirm = dialog(driver);
        assertTrue(texts(confirm).contains(settings.getString(R.string.clear_service_explanation)));
        press(confirm, settings.getString(R.string.clear));
        driver.idle(1000);
        assertTrue(driver.read(driver.user("services/A/ignoreBefore")) instanceof Long);

        visitorTakesTicket(driver, "A", 2); // arrives after the clearing
        // Ticket 1, taken before the clearing, is skipped: Next calls ticket 2 at once, with no
        // dialog asking.
        main.findViewById(R.id.btn_next).performClick();
        driver.idle(2000);
        assertEquals(2L, driver.read(driver.user("windows/1/A")));
    }

    @Test
    public void deleteServiceRemovesAllItsDataAfterConfirming()
    {
        main = startMain(driver, null);
        // A call first gives window 1 an entry for A, so the delete can be checked for removing
        // it.
        callNext();
        open("Reception");
        pref(R.string.pref_delete_service_key).performClick();
        Dialog confirm = dialog(driver);
        assertTrue(texts(confirm).contains("Delete the service Reception"));
        press(confirm, settings.getString(android.R.string.yes));
        driver.idle(2000);

        // After confirming, the service, both counters and its window entry are gone, while the
        // window keeps its empty _data marker.
        assertNull(driver.read(driver.user("services/A")));
        assertNull(driver.read(driver.user("run/services/A")));
        assertNull(driver.read(driver.user("run/customers/A")));
        assertNull(driver.read(driver.user("windows/1/A")));
        assertEquals("", driver.read(driver.user("windows/1/_data")));
        assertEquals(main, driver.follow());
        // Without a service the main screen asks for one to be added.
        assertTrue(AppDriver.texts(main.getWindow().getDecorView()).contains("Add a service to start calling visitors."));
    }
}
