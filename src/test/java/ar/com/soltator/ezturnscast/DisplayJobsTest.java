/*
 * Drives the app under Robolectric as a user would, to check the display jobs. It covers reaching
 * the display wizard from the tutorial, the cast button, the drawer row and the banner; casting
 * the config to a Cast receiver; pairing by a scanned QR code; a status report hiding the banner;
 * and the turn-off command. Each test builds an AppDriver, signs in to MainActivity and clicks
 * views. It then checks the UI, the entries read back through driver.read, or the messages the
 * receiver got. DisplaySettingsJobsTest also calls returningUser, which is why these static
 * helpers have package visibility.
 */
package ar.com.soltator.ezturnscast;

import android.Manifest;
import android.app.Dialog;
import android.graphics.ImageFormat;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.soltator.ezturnscast.utils.Settings;

import com.google.android.gms.cast.framework.CastReceiverStandIn;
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

import me.toptas.fancyshowcase.FancyShowCaseView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Connecting a display (Cast and QR pairing), what it shows, its status and turning it off, from
 * the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayJobsTest
{
    /**
     * Tutorial path: the first-run overlays lead to the wizard, and casting sends one config
     * message whose token and settings are then checked in detail.
     */
    @Test
    public void firstRunTutorialOpensWizardThatCastsConfigToReceiver() throws Exception
    {
        // The driver is not built with returningUser, so the three demo flags stay unset and the
        // tutorial overlays appear.
        AppDriver driver = new AppDriver();
        MainActivity main = driver.signInToMain();
        // windows button, services button, drawer's display row: each overlay answered with its OK
        for (int step = 0; step < 3; step++) {
            // The wait comes before each lookup, so this step's overlay is already in the tree
            // when first() searches the decor view.
            driver.idle(1000);
            FancyShowCaseView overlay = AppDriver.first(main.getWindow().getDecorView(), FancyShowCaseView.class);
            overlay.findViewById(R.id.btn_ok).performClick();
        }
        // No click opens the wizard here, so it must have been opened by the OK on the last
        // overlay.
        View wizard = wizard(driver);
        // Messages already sent are counted so that only the one added by the cast is checked. For
        // example, with 0 before there must be 1 after, read with get(0).
        int before = messages(main).size();

        View receiver = castTo(driver, wizard);

        // castTo returns the device row it tapped, so this checks that the receiver's own row was
        // chosen.
        assertTrue(AppDriver.texts(receiver).contains("Cast receiver stand-in"));
        assertEquals(before + 1, messages(main).size());
        // The message has the shape {"type":"config","data":{uid, token, settings}}.
        JSONObject message = new JSONObject(messages(main).get(before));
        assertEquals("config", message.getString("type"));
        JSONObject data = message.getJSONObject("data");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals(uid, data.getString("uid"));
        // The token is a key under FirebaseAuth.CUSTOM_TOKENS_PATH. Its entry must name the same
        // user, with the type given here as the string "display".
        Map<?, ?> token = (Map<?, ?>) driver.read(FirebaseAuth.CUSTOM_TOKENS_PATH + "/" + data.getString("token"));
        assertEquals(uid, token.get("uid"));
        assertEquals("display", token.get("type"));
        // Nothing was unchecked, so service A and window 1 both arrive as true.
        assertEquals("{\"visibleServices\":{\"A\":true},\"visibleWindows\":{\"1\":true}}", data.getJSONObject("settings").toString());
        // The wizard keeps its setting-up text until the display reports that it runs; see
        // displayStatusHidesBannerAndWizardShowsConnected.
        assertTrue(AppDriver.texts(wizard).contains(main.getString(R.string.setting_up)));
    }

    /**
     * Each entry must open the wizard afresh. Back must remove the fragment before the next entry
     * is tried, or wizard() would find the previous dialog.
     */
    @Test
    public void castButtonDrawerRowAndBannerOpenTheWizard()
    {
        AppDriver driver = returningUser();
        MainActivity main = driver.signInToMain();
        // For a returning user the banner replaces the tutorial and is visible right after
        // sign-in.
        View banner = main.findViewById(R.id.display_notification_in_arrival);
        assertEquals(View.VISIBLE, banner.getVisibility());
        View[] entries = {
                AppDriver.first(main.getWindow().getDecorView(), MediaRouteButton.class),
                main.findViewById(R.id.display_mode_layout),
                banner.findViewById(R.id.btn_launch_display)};

        for (View entry : entries) {
            entry.performClick();
            View wizard = wizard(driver);
            assertTrue(AppDriver.texts(wizard).contains("Cast to a TV"));
            // The fragment is found by the same tag that wizard() uses; the wait lets the
            // dismissal complete before the null check.
            driver.fragment("DisplayWizardDialog", DialogFragment.class).getDialog().onBackPressed();
            driver.idle(500);
            assertNull(driver.fragment("DisplayWizardDialog", DialogFragment.class));
        }
    }

    /**
     * Pairing path: a QR code read by the wizard's camera creates a display login entry instead of
     * a Cast message.
     */
    @Test
    public void scannedDisplayCodeCreatesDisplayLogin() throws Exception
    {
        AppDriver driver = returningUser();
        MainActivity main = driver.signInToMain();
        // Permission is granted before the wizard opens, so its code page can start the camera
        // preview.
        shadowOf(driver.app).grantPermissions(Manifest.permission.CAMERA);
        main.findViewById(R.id.display_mode_layout).performClick();
        View wizard = wizard(driver);

        AppDriver.first(wizard, Button.class, "Link with a code").performClick();
        driver.idle(500);
        // The code "D-483920" is scanned, but the login is read under 483920, so only the part
        // after "D-" becomes the key.
        showToCamera(wizard, "D-483920");
        driver.idle(1000);

        Map<?, ?> login = (Map<?, ?>) driver.read("system/tokens/display_logins/483920");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals(uid, login.get("uid"));
        Map<?, ?> token = (Map<?, ?>) driver.read(FirebaseAuth.CUSTOM_TOKENS_PATH + "/" + login.get("token"));
        assertEquals(uid, token.get("uid"));
        // On this path the token type is stored as the number 1, read back as a Long, not the
        // string the Cast path uses.
        assertEquals(1L, token.get("type"));
        // The database returns windows as a list because their keys are numbers; window 1 sits at
        // index 1 and index 0 is null.
        assertEquals("{visibleServices={A=true}, visibleWindows=[null, true]}", login.get("settings").toString());
        assertTrue(AppDriver.texts(wizard).contains("The display is connected."));
    }

    /**
     * Unchecked entries are still sent, with false, rather than being dropped from the maps.
     */
    @Test
    public void servicesAndWindowsLeftOutAreSentHidden() throws Exception
    {
        AppDriver driver = returningUser();
        MainActivity main = driver.signInToMain();
        main.findViewById(R.id.display_mode_layout).performClick();
        View wizard = wizard(driver);
        int before = messages(main).size();

        // Each call opens a different menu list and unchecks its first entry, which is A for
        // services and 1 for windows.
        uncheckFirst(driver, wizard, main.getString(R.string.visible_services));
        uncheckFirst(driver, wizard, main.getString(R.string.visible_windows));
        castTo(driver, wizard);

        JSONObject settings = new JSONObject(messages(main).get(before)).getJSONObject("data").getJSONObject("settings");
        assertEquals("{\"visibleServices\":{\"A\":false},\"visibleWindows\":{\"1\":false}}", settings.toString());
    }

    @Test
    public void displayStatusHidesBannerAndWizardShowsConnected()
    {
        AppDriver driver = returningUser();
        MainActivity main = driver.signInToMain();
        View banner = main.findViewById(R.id.display_notification_in_arrival);
        banner.findViewById(R.id.btn_launch_display).performClick();
        View wizard = wizard(driver);
        castTo(driver, wizard);
        // Casting alone leaves the banner visible; only a status report hides it.
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(AppDriver.texts(wizard).contains(main.getString(R.string.setting_up)));

        // the display app, signed in with the token, reports that it runs
        FirebaseDatabase.getInstance().getReference(driver.user("ds")).push()
                .setValue(Collections.singletonMap("ts", ServerValue.TIMESTAMP));
        // The push above is written straight to the user's "ds" path, as the display would write
        // it.
        driver.idle(1000);

        // One status entry stamped with the server time is enough to hide the banner and switch
        // the wizard to its connected text.
        assertEquals(View.GONE, banner.getVisibility());
        assertTrue(AppDriver.texts(wizard).contains("The display is connected."));
        AppDriver.first(wizard, Button.class, "Display settings").performClick();
        // follow() returns the activity the click started.
        assertEquals(DisplaySettingsActivity.class, driver.follow().getClass());
    }

    /**
     * The drawer gear opens display settings, where the turn-off preference asks for confirmation,
     * pushes one command and closes the screen.
     */
    @Test
    public void turningOffScreensSendsCommandToDisplays()
    {
        AppDriver driver = returningUser();
        MainActivity main = driver.signInToMain();
        main.findViewById(R.id.btn_settings_display_mode).performClick();
        DisplaySettingsActivity screen = (DisplaySettingsActivity) driver.follow();
        PreferenceFragmentCompat settings = driver.fragment("display_settings_fragment", PreferenceFragmentCompat.class);

        settings.findPreference(main.getString(R.string.prefs_turnoffscreens_key)).performClick();
        driver.idle(500);
        // The latest dialog is the confirmation; its button is found by the turn_off string.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(AppDriver.texts(confirm.getWindow().getDecorView()).contains(main.getString(R.string.confirm_turn_off)));
        AppDriver.first(confirm.getWindow().getDecorView(), Button.class, main.getString(R.string.turn_off)).performClick();
        driver.idle(500);

        Map<?, ?> commands = (Map<?, ?>) driver.read(driver.user("events/commands"));
        // Exactly one command must exist. Its push key is unknown, so the only value is taken from
        // the map.
        assertEquals(1, commands.size());
        assertEquals("turnOffScreen", ((Map<?, ?>) commands.values().iterator().next()).get("type"));
        assertTrue(screen.isFinishing());
    }

    /** Someone who has seen the tutorial before: the banner stands in for it. */
    static AppDriver returningUser()
    {
        // The settings are written before signInToMain, so MainActivity already sees them when it
        // starts.
        AppDriver driver = new AppDriver();
        Settings settings = new Settings(driver.app);
        // With all three demo flags true, every tutorial step counts as seen.
        settings.setWindowsButtonDemo(true);
        settings.setServicesButtonDemo(true);
        settings.setDisplayDemo(true);
        return driver;
    }

    /**
     * Looks the wizard up by tag and fails with a message if it is absent. The decor view is
     * returned so lookups search the dialog's whole window.
     */
    static View wizard(AppDriver driver)
    {
        DialogFragment wizard = driver.fragment("DisplayWizardDialog", DialogFragment.class);
        assertNotNull("the display wizard is not shown", wizard);
        return wizard.getDialog().getWindow().getDecorView();
    }

    /**
     * Returns the messages the receiver got on the app's Cast namespace; tests index into them by
     * the size taken before casting.
     */
    static List<String> messages(MainActivity main)
    {
        return CastReceiverStandIn.getMessages(main.getString(R.string.cast_namespace));
    }

    /** Cast to a TV, then the receiver's row in the device list; returns that row. */
    static View castTo(AppDriver driver, View wizard)
    {
        AppDriver.first(wizard, Button.class, "Cast to a TV").performClick();
        driver.idle(1000);
        // The device list is a RecyclerView, so only rows that have been laid out are children and
        // can be searched.
        RecyclerView devices = wizard.findViewById(R.id.rv_available_cast_to);
        View row = null;
        // If several rows carry the device name, the last match is used.
        for (int i = 0; i < devices.getChildCount(); i++)
            if (AppDriver.texts(devices.getChildAt(i)).contains(CastReceiverStandIn.DEVICE_NAME)) row = devices.getChildAt(i);
        assertNotNull("the receiver is not listed", row);
        row.performClick();
        // The longer wait covers connecting to the receiver and sending the config before the
        // caller checks messages.
        driver.idle(2000);
        return row;
    }

    /** The start page's menu, one of its lists, the first entry unchecked, OK. */
    static void uncheckFirst(AppDriver driver, View wizard, String menuTitle)
    {
        wizard.findViewById(R.id.ib_menu).performClick();
        driver.idle(300);
        // The menu opens as a popup window, so its ListView is searched in the latest popup's
        // content view.
        ListView menu = AppDriver.first(shadowOf(driver.app).getLatestPopupWindow().getContentView(), ListView.class);
        // The item is chosen by its title. performItemClick takes the child at the same index, so
        // that row must be laid out.
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (menuTitle.equals(String.valueOf(((android.view.MenuItem) menu.getAdapter().getItem(i)).getTitle())))
                menu.performItemClick(menu.getChildAt(i), i, i);
        driver.idle(300);
        // The chosen list opens as an AlertDialog. Clicking item 0 flips its check, which turns
        // off an entry that starts checked.
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = choice.getListView();
        items.performItemClick(items.getChildAt(0), 0, 0);
        // The positive button commits the choice; without it nothing is saved.
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        driver.idle(300);
    }

    /**
     * The camera's part: a frame showing a QR code, handed to the frame processors the app put on
     * the preview, on a thread of its own as the camera's frame thread.
     */
    static void showToCamera(View wizard, String text) throws Exception
    {
        // The encoder may enlarge the matrix to fit the code, so width and height are read back
        // from it instead of assuming 320 by 240.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 320, 240);
        int width = code.getWidth();
        int height = code.getHeight();
        // An NV21 buffer is the full Y plane plus interleaved V and U at a quarter of the size
        // each, 1.5 bytes per pixel. For 320 by 240 that is 76800 plus 38400, or 115200 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                nv21[y * width + x] = (byte) (code.get(x, y) ? 16 : 235);
        // Setting every chroma byte to 128 means no colour, so the frame is pure grey scale.
        java.util.Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        // A manager with one buffer set up for NV21 at this size lets getFrame wrap the array as a
        // Frame with the current time.
        ByteBufferFrameManager frames = new ByteBufferFrameManager(1, null);
        frames.setUp(ImageFormat.NV21, new Size(width, height), new Angles());
        final Frame frame = frames.getFrame(nv21, System.currentTimeMillis());

        CameraView camera = wizard.findViewById(R.id.cv_preview);
        // The frame processors sit in a private CameraView field, so reflection is the way to
        // reach the one the app registered.
        Field field = CameraView.class.getDeclaredField("mFrameProcessors");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        final List<FrameProcessor> processors = (List<FrameProcessor>) field.get(camera);
        assertEquals(1, processors.size());
        // Processing runs on its own thread, and join blocks until it ends, so the decode has
        // finished before the caller waits for the result.
        Thread frameThread = new Thread(() -> {
            for (FrameProcessor processor : processors) processor.process(frame);
        });
        frameThread.start();
        frameThread.join();
    }
}
