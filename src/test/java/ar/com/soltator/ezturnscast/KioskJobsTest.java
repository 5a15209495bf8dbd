/*
 * Robolectric tests of the kiosk screen. Each test builds its own AppDriver, signs in to the main
 * screen, and moves between activities with driver.follow, which takes the activity that a tap or
 * a finish leads to. Settings are changed through the real preference screens and dialogs, and
 * their effect is checked on the kiosk's views and in the user's database nodes, read with
 * driver.read(driver.user(...)). The helpers act as a user would: press finds a dialog button by
 * its text, serviceButton climbs from a service name to its kiosk button, touch and drag send raw
 * motion events, and showToCamera hands a ZXing QR code to the camera's processors as an NV21
 * frame. kioskSettings is followed by close to return to the main screen, and openKiosk dismisses
 * the escape hint that appears when the kiosk opens.
 */
package ar.com.soltator.ezturnscast;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialogs.HomeButtonLockDialog;
import app.dialogs.SubscriptionDialog;

import ar.com.soltator.ezturnscast.utils.UserDataStore;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.engine.offset.Angles;
import com.otaliastudios.cameraview.frame.ByteBufferFrameManager;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;
import com.otaliastudios.cameraview.size.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import yuku.ambilwarna.AmbilWarnaSquare;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The kiosk's jobs from the app's start: entering kiosk mode and its setup checks, taking tickets
 * with and without a visitor ID, leaving and locking the kiosk, and the kiosk's look and layout.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskJobsTest
{
    // -- Entering kiosk mode ------------------------------------------------------------------

    @Test
    public void drawerOpensKioskWithEscapeHintThenHomeLockOffer()
    {
        AppDriver driver = new AppDriver();
        // Registers a default home activity before the app starts. With it in place, the home-lock
        // preference starts the system's home settings.
        deviceLauncher(driver);
        MainActivity main = driver.signInToMain();
        Activity settings = kioskSettings(driver, main);
        pref(settings, R.string.pref_kiosk_lock_home_button_key).performClick();
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(driver.app).getNextStartedActivity().getAction());
        close(driver, settings);

        // The kiosk opens with the escape hint dialog over it, while the kiosk screen itself
        // already shows the Reception service.
        main.findViewById(R.id.kiosk_mode_layout).performClick();
        Activity kiosk = driver.follow();

        assertTrue(kiosk instanceof KioskModeActivity);
        Dialog escape = ShadowDialog.getLatestDialog();
        String hint = AppDriver.texts(escape.getWindow().getDecorView());
        assertTrue(hint, hint.contains("Leaving kiosk mode") && hint.contains("press Back three times within a second"));
        assertTrue(AppDriver.texts(kiosk.getWindow().getDecorView()).contains("Reception"));
        press(escape, "OK");
        // The home-button offer appears only after the hint is dismissed and the kiosk has idled.
        driver.idle(1000);
        DialogFragment offer = (DialogFragment) ((FragmentActivity) kiosk).getSupportFragmentManager().findFragmentByTag("home_button_dialog");
        assertTrue(offer instanceof HomeButtonLockDialog);
        offer.getView().findViewById(R.id.btn_home_button).performClick();
        // Here the kiosk activity starts home settings for a result, unlike the settings screen
        // above, which started it without one.
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(kiosk).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void kioskOpensAtAppStartWhenThatSettingIsOn()
    {
        AppDriver driver = new AppDriver();
        MainActivity main = driver.signInToMain();
        Activity settings = kioskSettings(driver, main);
        // With this preference on, restarting through driver.start leaves the kiosk on top with
        // its escape hint, without any tap on the drawer.
        pref(settings, R.string.pref_run_kiosk_when_app_starts_key).performClick();
        close(driver, settings);

        Activity top = driver.start();

        assertTrue(String.valueOf(top), top instanceof KioskModeActivity);
        assertTrue(AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Leaving kiosk mode"));
    }

    @Test
    public void eachFailedSetupCheckShowsItsAlertInsteadOfTheKiosk()
    {
        AppDriver driver = new AppDriver();
        MainActivity main = driver.signInToMain();
        Activity settings = kioskSettings(driver, main);
        // Hiding the button of the only service on this device makes the first setup check fail.
        pref(settings, R.string.pref_kiosk_button_visibility_key).performClick();
        DialogFragment visibility = driver.fragment("button_visibility_dialog", DialogFragment.class);
        AppDriver.first(visibility.getView(), CompoundButton.class, "Reception").performClick();
        visibility.getView().findViewById(R.id.btn_ok).performClick();
        close(driver, settings);
        assertTrue(setupAlert(driver, main).startsWith("Every service button is hidden on this device."));

        // Switching off service A's kiosk button writes showAtKiosk false, while the device-level
        // hiding from the step above stays in place.
        main.openServicePreferences("A");
        Activity service = driver.follow();
        pref(service, R.string.pref_service_show_kiosk_button_key).performClick();
        driver.idle(500);
        assertEquals(false, driver.read(driver.user("services/A/showAtKiosk")));
        close(driver, service);
        // Each step keeps the failures set up before it, yet the alert shown is the one for the
        // newest failure. No services therefore takes precedence over no check-in method, which
        // takes precedence over hidden at the kiosk, which takes precedence over hidden on this
        // device.
        assertTrue(setupAlert(driver, main).startsWith("Every service is hidden at the kiosk."));

        main.openServicePreferences("A");
        service = driver.follow();
        prefs(service).scrollToPreference(service.getString(R.string.pref_service_check_in_method_key));
        driver.idle(500);
        // The check-in method is a spinner inside the preference list. It is scrolled into view so
        // its view exists, and selection 0 writes checkInMethod 0.
        AppDriver.first(prefs(service).getListView(), Spinner.class).setSelection(0);
        driver.idle(500);
        assertEquals(0L, driver.read(driver.user("services/A/checkInMethod")));
        close(driver, service);
        assertTrue(setupAlert(driver, main).startsWith("No service takes visitors at the kiosk."));

        main.openServicePreferences("A");
        service = driver.follow();
        pref(service, R.string.pref_delete_service_key).performClick();
        // Deleting asks for confirmation. After OK the service screen closes, follow returns to
        // the main screen, and the service node is gone.
        press(ShadowDialog.getLatestDialog(), "OK");
        driver.follow();
        assertNull(driver.read(driver.user("services/A")));
        assertTrue(setupAlert(driver, main).startsWith("There are no services yet."));
        // After these alerts the main screen stays on top and the kiosk activity is not open.
        assertFalse(driver.top() instanceof KioskModeActivity);
    }

    // -- Taking a ticket ----------------------------------------------------------------------

    @Test
    public void serviceTapsCreateVisitorsAndShowTheirTickets()
    {
        AppDriver driver = new AppDriver();
        MainActivity main = driver.signInToMain();
        Activity kiosk = openKiosk(driver, main);

        // The first ticket for service A shows A00, while the stored sequence number is A0, so the
        // receipt pads the number to two digits.
        serviceButton(kiosk, "Reception").performClick();
        driver.idle(1000);
        assertEquals("A00", ((TextView) kiosk.findViewById(R.id.tv_receipt_number)).getText().toString());
        // The 7000 ms idle lets the kiosk finish with the first receipt before the second tap.
        driver.idle(7000);
        serviceButton(kiosk, "Reception").performClick();
        driver.idle(1000);

        assertEquals("A01", ((TextView) kiosk.findViewById(R.id.tv_receipt_number)).getText().toString());
        assertEquals(View.VISIBLE, kiosk.findViewById(R.id.receipt).getVisibility());
        // run/customers/A holds the last number handed out: 1, after numbers 0 and 1.
        assertEquals(1L, driver.read(driver.user("run/customers/A")));
        assertEquals(Arrays.asList("A0", "A1"), field(visitors(driver), "sn"));
    }

    @Test
    public void lapsedPlanOpensSubscriptionDialogInsteadOfTicket()
    {
        AppDriver driver = new AppDriver();
        MainActivity main = driver.signInToMain();
        // What a lapsed plan leaves in the account, as the server holds it (the app keeps a plan
        // it saw until it restarts): a service that asks for an ID, later a second service.
        FirebaseDatabase.getInstance().getReference(driver.user("services/A/checkInMethod")).setValue(3L);
        Activity kiosk = openKiosk(driver, main);

        // With the lapsed plan, a tap on a service that asks for an ID opens the subscription
        // offer, and the flipper stays on child 0.
        serviceButton(kiosk, "Reception").performClick();
        SubscriptionDialog offer = driver.fragment("SubscriptionDialogFragment", SubscriptionDialog.class);
        assertNotNull(offer);
        assertEquals(0, ((ViewFlipper) kiosk.findViewById(R.id.view_flipper)).getDisplayedChild());
        offer.dismiss();

        Map<String, Object> second = new HashMap<>();
        second.put("name", "Billing");
        second.put("color", "#C5CAE9");
        second.put("useNameInButton", true);
        second.put("checkInMethod", 1L);
        // The second service, with check-in method 1, also leads to the offer. After both taps no
        // events/customers node exists, so visitors returns null.
        FirebaseDatabase.getInstance().getReference(driver.user("services/B")).setValue(second);
        driver.idle(500);
        serviceButton(kiosk, "Billing").performClick();
        assertNotNull(driver.fragment("SubscriptionDialogFragment", SubscriptionDialog.class));
        driver.idle(1000);

        assertNull(visitors(driver));
    }

    @Test
    public void visitorIdIsTypedAsTheServiceAsksOrScanned() throws Exception
    {
        AppDriver driver = new AppDriver();
        MainActivity main = driver.signInToMain();
        // The paid pro plan lets services be added with methods 2 and 3. The new services take the
        // letters after A, so Billing is B and Cashier is C.
        paid(driver, "pro_subscription_monthly_v1");
        addService(driver, main, "Billing", 2);
        addService(driver, main, "Cashier", 3);
        main.openServicePreferences("C");
        Activity service = driver.follow();
        // Picks item 1 of the code-scan list and item 2 of the ID-type list. The assertion below
        // shows that this ID type makes the field numeric.
        pref(service, R.string.pref_service_check_in_code_scan_key).performClick();
        driver.idle(500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 0);
        pref(service, R.string.pref_visitor_id_type_key).performClick();
        driver.idle(500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 0);
        // Sets the ID length bounds for Cashier to 4 and 6 on the two pickers and saves them with
        // OK.
        pref(service, R.string.pref_service_id_max_length_key).performClick();
        View lengths = driver.fragment("edit_visitor_id_length_dialog", DialogFragment.class).getView();
        ((NumberPicker) lengths.findViewById(R.id.sb_min_chars)).setValue(4);
        ((NumberPicker) lengths.findViewById(R.id.sb_max_chars)).setValue(6);
        lengths.findViewById(R.id.btn_ok).performClick();
        driver.idle(500);
        close(driver, service);
        Activity kiosk = openKiosk(driver, main);
        EditText id = kiosk.findViewById(R.id.et_visitor_id);
        View send = kiosk.findViewById(R.id.btn_send);

        serviceButton(kiosk, "Cashier").performClick();
        driver.idle(500);
        assertEquals(InputType.TYPE_CLASS_NUMBER, id.getInputType() & InputType.TYPE_MASK_CLASS);
        // "123" is shorter than the minimum of 4, so Send stays disabled. "12345678" is cut to its
        // first six digits, the maximum.
        id.setText("123");
        assertFalse(send.isEnabled());
        id.setText("12345678");
        assertEquals("123456", id.getText().toString());
        send.performClick();
        driver.idle(1000);
        assertEquals("C00", ((TextView) kiosk.findViewById(R.id.tv_receipt_number)).getText().toString());
        driver.idle(7000);

        serviceButton(kiosk, "Billing").performClick();
        driver.idle(500);
        // Billing accepts the two-character "X1", which is below Cashier's own minimum, and
        // answers with the thank-you text.
        id.setText("X1");
        send.performClick();
        driver.idle(1000);
        assertTrue(AppDriver.texts(kiosk.getWindow().getDecorView()).contains("Thank you! Please wait to be called."));
        driver.idle(6000);

        serviceButton(kiosk, "Cashier").performClick();
        driver.idle(500);
        // The scan button asks for the camera. The test grants the permission and passes the
        // result to the kiosk itself, with request code 4617.
        kiosk.findViewById(R.id.btn_scan_permission).performClick();
        shadowOf(driver.app).grantPermissions(Manifest.permission.CAMERA);
        kiosk.onRequestPermissionsResult(4617, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The scanned text, non-digits included, is stored as the visitor ID, and Cashier's second
        // ticket, C01, is shown.
        showToCamera(kiosk, "DNI-30111222");
        driver.idle(1000);

        assertEquals("C01", ((TextView) kiosk.findViewById(R.id.tv_receipt_number)).getText().toString());
        // Sorted by arrival the visitors are C0, B0, C1: each service keeps its own sequence.
        assertEquals(Arrays.asList("C0", "B0", "C1"), field(visitors(driver), "sn"));
        assertEquals(Arrays.asList("123456", "X1", "DNI-30111222"), field(visitors(driver), "id"));
        assertEquals(1L, driver.read(driver.user("run/customers/C")));
    }

    // -- Leaving and locking the kiosk --------------------------------------------------------

    @Test
    public void threeBackPressesWithinASecondLeaveKioskAndEndItsLocks()
    {
        AppDriver driver = new AppDriver();
        MainActivity main = driver.signInToMain();
        Activity settings = kioskSettings(driver, main);
        // Locking home and the tasks button leaves the status-bar lock preference disabled and
        // enables the FakeHomeActivity component. Leaving the kiosk must disable it again.
        pref(settings, R.string.pref_kiosk_lock_home_button_key).performClick();
        pref(settings, R.string.pref_kiosk_lock_tasks_button_key).performClick();
        Preference statusBar = pref(settings, R.string.pref_kiosk_lock_status_bar_key);
        assertFalse(statusBar.isEnabled());
        close(driver, settings);
        ComponentName home = new ComponentName(driver.app, "ar.com.soltator.ezturnscast.FakeHomeActivity");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, driver.app.getPackageManager().getComponentEnabledSetting(home));
        Activity kiosk = openKiosk(driver, main);

        // Two presses, then a wait of more than one second, so the run of presses starts over. The
        // third press alone does not finish the kiosk, but the next two make three within a
        // second.
        kiosk.onBackPressed();
        kiosk.onBackPressed();
        driver.idle(1100);
        kiosk.onBackPressed();
        assertFalse(kiosk.isFinishing());
        kiosk.onBackPressed();
        kiosk.onBackPressed();

        assertTrue(kiosk.isFinishing());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, driver.app.getPackageManager().getComponentEnabledSetting(home));
        // Once the kiosk finishes, the next activity is the main screen.
        assertTrue(driver.follow() instanceof MainActivity);
    }

    // -- Kiosk look and layout ----------------------------------------------------------------

    @Test
    public void kioskSettingsShapeTheKioskScreenAndPauseAllKiosks()
    {
        AppDriver driver = new AppDriver();
        MainActivity main = driver.signInToMain();
        paid(driver, "pro_subscription_monthly_v1");
        addService(driver, main, "Billing", 1);
        addService(driver, main, "Cashier", 1);
        Activity settings = kioskSettings(driver, main);
        // The welcome title and message are the kiosk's first texts, ahead of the buttons.
        editText(driver, settings, R.string.pref_welcome_title_key, "Hello");
        editText(driver, settings, R.string.pref_welcome_message_key, "Pick one");
        pref(settings, R.string.prefs_kiosk_background_color_key).performClick();
        Dialog colours = ShadowDialog.getLatestDialog();
        driver.idle(500);
        // Touches far to the right of and above the colour square. The kiosk background is
        // asserted below as 0xFF0000FF.
        touch(AppDriver.first(colours.getWindow().getDecorView(), AmbilWarnaSquare.class), 10000, -10);
        press(colours, "OK");
        pref(settings, R.string.pref_kiosk_button_grid_columns_key).performClick();
        pickNumber(driver, 2);
        pref(settings, R.string.pref_kiosk_button_order_key).performClick();
        View order = driver.fragment("ButtonOrderDialogFragment", DialogFragment.class).getView();
        RecyclerView buttons = order.findViewById(R.id.rv_button_order);
        // Before reordering, Cashier is first and Billing second. Dragging the first over the
        // second swaps them, so the kiosk later lists Billing before Cashier.
        assertTrue(AppDriver.texts(buttons).startsWith("Cashier\nBilling\n"));
        drag(driver, buttons, buttons.getChildAt(0), buttons.getChildAt(1));
        order.findViewById(R.id.btn_button_order_ok).performClick();
        // The visibility dialog must release the services listener it adds; otherwise the count
        // would grow.
        int listeners = AppDriver.held(UserDataStore.instance, "servicesCallbacks");
        pref(settings, R.string.pref_kiosk_button_visibility_key).performClick();
        View visibility = driver.fragment("button_visibility_dialog", DialogFragment.class).getView();
        AppDriver.first(visibility, CompoundButton.class, "Reception").performClick();
        visibility.findViewById(R.id.btn_ok).performClick();
        driver.idle(500);
        assertEquals(listeners, AppDriver.held(UserDataStore.instance, "servicesCallbacks"));
        // Toggling kiosk enabling writes kioskStatus false for the account. The kiosk then shows a
        // visible overlay with the Closed notice.
        pref(settings, R.string.prefs_kiosk_enabling_key).performClick();
        driver.idle(500);
        assertEquals(false, driver.read(driver.user("config/options/kioskStatus")));
        close(driver, settings);

        Activity kiosk = openKiosk(driver, main);
        // The kiosk's full text: Reception is hidden on this device, so only Billing and Cashier
        // remain, after the welcome texts and before the Closed notice.
        assertEquals("Hello\nPick one\nBilling\nCashier\nClosed. We are not taking turns right now.\n", AppDriver.texts(kiosk.getWindow().getDecorView()));
        assertEquals(0xFF0000FF, ((ColorDrawable) kiosk.findViewById(R.id.welcome).getBackground()).getColor());
        RecyclerView grid = kiosk.findViewById(R.id.kiosk_content_controls);
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(View.VISIBLE, kiosk.findViewById(R.id.overlay_container).getVisibility());
        // Three back presses with no idle between them fall within one second, so they leave the
        // kiosk.
        for (int i = 0; i < 3; i++) kiosk.onBackPressed();
        driver.follow();

        settings = kioskSettings(driver, main);
        // Toggling again writes true, and the next kiosk hides the overlay.
        pref(settings, R.string.prefs_kiosk_enabling_key).performClick();
        driver.idle(500);
        assertEquals(true, driver.read(driver.user("config/options/kioskStatus")));
        close(driver, settings);
        kiosk = openKiosk(driver, main);
        assertEquals(View.GONE, kiosk.findViewById(R.id.overlay_container).getVisibility());
    }

    // -- Helpers ------------------------------------------------------------------------------

    /** A touch at one point: the colour picker's square takes the colour under it. */
    static void touch(View view, float x, float y)
    {
        long now = SystemClock.uptimeMillis();
        // Both events use the same down time, and the up comes 10 ms later at the same point, so
        // the view sees a tap rather than a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A long press on one button, moved over another and let go. */
    static void drag(AppDriver driver, View list, View from, View to)
    {
        long down = SystemClock.uptimeMillis();
        // Worked example: a 200-pixel-wide child at left 0, dragged onto one at left 200, starts
        // at x = 100 and targets tx = 100 + 200 * 1.25 = 350. Each of the ten moves below then
        // adds 25 pixels.
        float x = from.getLeft() + from.getWidth() / 2f;
        float y = from.getTop() + from.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The 1000 ms idle with the finger still down lets the list see a long press before any
        // move.
        driver.idle(1000);
        // A button takes the other's place once dragged past its far edge.
        float tx = x + (to.getLeft() - from.getLeft()) * 1.25f;
        float ty = y + (to.getTop() - from.getTop()) * 1.25f;
        // Ten evenly spaced moves, with short idles between them, let the list follow the finger
        // instead of seeing one jump.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + (tx - x) * i / 10, y + (ty - y) * i / 10, 0));
            driver.idle(50);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, tx, ty, 0));
        driver.idle(500);
    }

    /** The device's own home screen, the default one. */
    static void deviceLauncher(AppDriver driver)
    {
        // An activity whose filter has MAIN, HOME and DEFAULT at priority 1, so the package
        // manager can resolve it as the home screen.
        ComponentName launcher = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
        ShadowPackageManager packages = shadowOf(driver.app.getPackageManager());
        packages.addActivityIfNotPresent(launcher);
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        home.setPriority(1);
        packages.addIntentFilterForActivity(launcher, home);
    }

    /** A valid purchase where the entitlements function reads it, and the server's refresh command. */
    static void paid(AppDriver driver, String sku)
    {
        // The purchase is pushed under a generated key in system/purchases/<uid>. The
        // refreshBilling command is pushed under events/commands with a server timestamp, and the
        // idle gives both writes time to be handled before the next step.
        Map<String, Object> purchase = new HashMap<>();
        purchase.put("sku", sku);
        purchase.put("valid", true);
        FirebaseDatabase.getInstance().getReference("system/purchases/" + FirebaseAuth.getInstance().getUid()).push().setValue(purchase);
        Map<String, Object> command = new HashMap<>();
        command.put("type", "refreshBilling");
        command.put("timestamp", ServerValue.TIMESTAMP);
        FirebaseDatabase.getInstance().getReference(driver.user("events/commands")).push().setValue(command);
        driver.idle(1000);
    }

    /** The services button's "add" row: types the name and picks the check-in method's row. */
    static void addService(AppDriver driver, MainActivity main, String name, int method)
    {
        // The add form is a fragment tagged EZTURNS. method is the row position in the check-in
        // method drop-down, clicked in its popup list.
        main.findViewById(R.id.btn_services).performClick();
        shadowOf(driver.app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_add_service).performClick();
        View form = driver.fragment("EZTURNS", DialogFragment.class).getView();
        ((EditText) form.findViewById(R.id.et_service_name)).setText(name);
        AutoCompleteTextView methods = form.findViewById(R.id.spn_check_in_method);
        methods.showDropDown();
        ((ListView) shadowOf(driver.app).getLatestPopupWindow().getContentView()).performItemClick(null, method, 0);
        form.findViewById(R.id.btn_add).performClick();
        driver.idle(1000);
    }

    static Activity kioskSettings(AppDriver driver, MainActivity main)
    {
        // Opens kiosk settings with the main screen's button and returns the settings activity
        // that follow finds.
        main.findViewById(R.id.btn_settings_kiosk_mode).performClick();
        return driver.follow();
    }

    /** The kiosk from the drawer, with its escape hint read and closed. */
    static Activity openKiosk(AppDriver driver, MainActivity main)
    {
        main.findViewById(R.id.kiosk_mode_layout).performClick();
        Activity kiosk = driver.follow();
        press(ShadowDialog.getLatestDialog(), "OK");
        driver.idle(1000);
        return kiosk;
    }

    /** Up from a screen back to the one below. */
    static void close(AppDriver driver, Activity screen)
    {
        // finish followed by follow returns to the activity beneath the closed one.
        screen.finish();
        driver.follow();
    }

    /** Taps the drawer's kiosk row and returns the alert it shows. */
    static String setupAlert(AppDriver driver, MainActivity main)
    {
        main.findViewById(R.id.kiosk_mode_layout).performClick();
        driver.follow();
        Dialog alert = ShadowDialog.getLatestDialog();
        String message = ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
        // Dismissing the alert lets the next call find a new alert as the latest dialog.
        alert.dismiss();
        return message;
    }

    static PreferenceFragmentCompat prefs(Activity screen)
    {
        // Returns the first PreferenceFragmentCompat among the screen's fragments, and throws
        // AssertionError when there is none.
        for (Fragment f : ((FragmentActivity) screen).getSupportFragmentManager().getFragments())
            if (f instanceof PreferenceFragmentCompat) return (PreferenceFragmentCompat) f;
        throw new AssertionError("no preferences on " + screen);
    }

    static Preference pref(Activity screen, int key)
    {
        return prefs(screen).findPreference(screen.getString(key));
    }

    /** A text preference's dialog: types the text and presses OK. */
    static void editText(AppDriver driver, Activity screen, int key, String text)
    {
        pref(screen, key).performClick();
        driver.idle(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        press(dialog, "OK");
        driver.idle(500);
    }

    /** The number picker dialog: turns to the number and presses OK. */
    static void pickNumber(AppDriver driver, int number)
    {
        Dialog dialog = driver.fragment("NumberPickerDialog", DialogFragment.class).getDialog();
        ((NumberPicker) dialog.findViewById(R.id.number_picker)).setValue(number);
        press(dialog, "OK");
        driver.idle(500);
    }

    static void press(Dialog dialog, String text)
    {
        AppDriver.first(dialog.getWindow().getDecorView(), Button.class, text).performClick();
    }

    static View serviceButton(Activity kiosk, String name)
    {
        // Finds the service name's text in the kiosk grid and walks up its parents to the view
        // with id R.id.button, the one that takes the tap.
        View v = AppDriver.first(kiosk.findViewById(R.id.kiosk_content_controls), TextView.class, name);
        while (v.getId() != R.id.button) v = (View) v.getParent();
        return v;
    }

    /** The visitors in arrival order. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> visitors(AppDriver driver)
    {
        Map<String, Map<String, Object>> all = (Map<String, Map<String, Object>>) driver.read(driver.user("events/customers"));
        // Returns null when no visitor has been written. Otherwise the rows are sorted by
        // timestamp, which gives arrival order whatever order the map holds them in.
        if (all == null) return null;
        List<Map<String, Object>> list = new ArrayList<>(all.values());
        list.sort((a, b) -> Long.compare((Long) a.get("timestamp"), (Long) b.get("timestamp")));
        return list;
    }

    static List<Object> field(List<Map<String, Object>> rows, String name)
    {
        List<Object> values = new ArrayList<>();
        // A row without the field adds null, so positions stay aligned with the rows.
        for (Map<String, Object> row : rows) values.add(row.get(name));
        return values;
    }

    /**
     * What the camera does with a QR code held before it: hands the frame to the kiosk's frame
     * processors on the camera's thread.
     */
    @SuppressWarnings("unchecked")
    static void showToCamera(Activity kiosk, String text) throws Exception
    {
        int side = 240;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] nv21 = new byte[side * side * 3 / 2];
        // The whole array is first filled with 128 so the chroma half stays neutral. The 240x240
        // luma plane is then written with 0 for dark modules and 255 for light ones.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < side; y++)
            for (int x = 0; x < side; x++) nv21[y * side + x] = (byte) (code.get(x, y) ? 0 : 255);
        ByteBufferFrameManager frames = new ByteBufferFrameManager(1, null);
        frames.setUp(ImageFormat.NV21, new Size(side, side), new Angles());
        Frame frame = frames.getFrame(nv21, System.currentTimeMillis());
        Field field = CameraView.class.getDeclaredField("mFrameProcessors");
        field.setAccessible(true);
        List<FrameProcessor> processors = (List<FrameProcessor>) field.get(kiosk.findViewById(R.id.camera_view));
        // One background thread passes the frame to every processor the kiosk camera holds. join
        // waits until all of them have run; callers idle afterwards so results posted to the main
        // thread run.
        Thread camera = new Thread(() -> {
            for (FrameProcessor processor : processors) processor.process(frame);
        });
        camera.start();
        camera.join();
    }
}
