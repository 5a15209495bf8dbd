/*
 * Robolectric tests that drive the app through AppDriver from sign-in to the main screen, then
 * check both what the dialogs show and what is stored in the local Firebase database, read back
 * with driver.read. The invitation tests start from customPlanWithInvitations, which has to write
 * the plan record before signInToMain so that the app finds it when it starts. Helpers find a
 * dialog by its fragment tag, tap views and idle for a fixed time, so posted work and database
 * callbacks finish before the next assertion. QR codes are checked in both directions: the
 * invitation's image is decoded with ZXing, and a code made by ZXing is handed to the scanner as a
 * camera frame.
 */
package ar.com.soltator.ezturnscast;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.soltator.ezturnscast.utils.UserDataStore;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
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

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Remote check-in invitations (a custom-plan entitlement), signing a web reception in by its QR
 * code, and the web manager and stats notices: all from the main screen's drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class InvitationJobsTest
{
    /**
     * Database node that holds every invitation, keyed by its code. Tests read the whole node, or
     * append "/" plus a key and a field name.
     */
    private static final String INVITATIONS = "system/tokens/check_in_invitations";

    /**
     * JUnit makes a new instance for each test method, so each test gets its own driver.
     */
    private final AppDriver driver = new AppDriver();

    // Check-in invitations

    @Test
    public void invitationIsCreatedForTheChosenServicesExpirationAndUsageWithItsQrCode() throws Exception
    {
        MainActivity main = customPlanWithInvitations();
        // Counts the services listeners held by the data store before the dialog opens. The end of
        // the test uses this count to show that cancelling the dialog removed the listener it had
        // added.
        int listeners = AppDriver.held(UserDataStore.instance, "servicesCallbacks");
        View dialog = openInvitations(main);
        assertTrue(AppDriver.texts(dialog).contains("Reception\n"));
        // Entry 2 of the expiration list is stored as du = 86400000 ms, which is 24 hours. Entry 1
        // of the usage list is stored as us = 0.
        choose(dialog, R.id.spn_check_in_expiration, 2);
        choose(dialog, R.id.spn_usage, 1);
        tap(dialog, R.id.btn_generate);

        // One tap on Generate makes exactly one invitation. Its 8-character key is also the last
        // part of the link.
        Map<?, ?> invitations = (Map<?, ?>) driver.read(INVITATIONS);
        assertEquals(1, invitations.size());
        String key = (String) invitations.keySet().iterator().next();
        Map<?, ?> invitation = (Map<?, ?>) invitations.get(key);
        assertEquals(8, key.length());
        assertEquals(FirebaseAuth.getInstance().getUid(), invitation.get("uid"));
        assertEquals("A", invitation.get("so"));
        assertEquals(86400000L, invitation.get("du"));
        assertEquals(0L, invitation.get("us"));
        // The test does not fix the value of st, so only its type is checked.
        assertTrue(invitation.get("st") instanceof Long);
        // ss holds a copy of service A's record, so the name "Reception" is read from ss/A/name.
        assertEquals("Reception", ((Map<?, ?>) ((Map<?, ?>) invitation.get("ss")).get("A")).get("name"));
        String link = "https://checkin.example/" + key;
        assertTrue(AppDriver.texts(dialog).contains(link + "\n"));
        // The QR image in the dialog decodes to the same link that the dialog shows as text.
        assertEquals(link, decode(((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.iv_qr_code)).getDrawable()).getBitmap()));

        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("check_in_invitation_dialog")).getDialog().cancel();
        // Cancelling the dialog and then idling lets it drop its services listener. The count must
        // then equal the one taken before the dialog opened.
        driver.idle(500);
        assertEquals(listeners, AppDriver.held(UserDataStore.instance, "servicesCallbacks"));
    }

    @Test
    public void invitationLinkIsCopiedAndSharedAndItsQrImageShared()
    {
        View dialog = openInvitations(customPlanWithInvitations());
        tap(dialog, R.id.btn_generate);
        String link = "https://checkin.example/" + ((Map<?, ?>) driver.read(INVITATIONS)).keySet().iterator().next();

        // The copied link is stored as a URI clip item, so the test reads it with getUri and not
        // getText.
        tap(dialog, R.id.btn_copy_check_in_link);
        ClipboardManager clipboard = (ClipboardManager) driver.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getUri().toString());

        tap(dialog, R.id.btn_share_check_in_link);
        // Sharing goes through a chooser. The ACTION_SEND intent carrying the link is the
        // chooser's EXTRA_INTENT, taken from the next started activity.
        Intent text = shadowOf(driver.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertEquals(link, text.getStringExtra(Intent.EXTRA_TEXT));

        // The QR image is shared as a content URI with the read-grant flag set, so the app that
        // receives it can open the stream.
        tap(dialog, R.id.btn_share_check_in_qr_code);
        Intent image = shadowOf(driver.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", image.getType());
        assertEquals("content", ((android.net.Uri) image.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        assertTrue((image.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void invitationsArePausedActivatedSwitchedAndDeleted()
    {
        MainActivity main = customPlanWithInvitations();
        View dialog = openInvitations(main);
        tap(dialog, R.id.btn_generate);
        String first = (String) ((Map<?, ?>) driver.read(INVITATIONS)).keySet().iterator().next();
        // Keeps st so the test can show that pausing and then resuming leaves it unchanged.
        Object st = driver.read(INVITATIONS + "/" + first + "/st");

        // The switch writes ac. The first tap stores false and the dialog shows "Paused"; the
        // second tap stores true again.
        tap(dialog, R.id.swc_check_in_invitation_enabled);
        assertEquals(false, driver.read(INVITATIONS + "/" + first + "/ac"));
        assertTrue(AppDriver.texts(dialog).contains("Paused\n"));
        tap(dialog, R.id.swc_check_in_invitation_enabled);
        assertEquals(true, driver.read(INVITATIONS + "/" + first + "/ac"));
        assertEquals(st, driver.read(INVITATIONS + "/" + first + "/st"));

        // Generating from row 0 adds a second node instead of replacing the first, and the dialog
        // then stops showing the first key.
        pickInvitation(dialog, 0); // "New"
        tap(dialog, R.id.btn_generate);
        assertEquals(2, ((Map<?, ?>) driver.read(INVITATIONS)).size());
        assertFalse(AppDriver.texts(dialog).contains(first));
        // With two invitations the selector lists New, then the newest invitation, then the older
        // one. Row 2 therefore brings back the first invitation's link.
        pickInvitation(dialog, 2); // the older one
        assertTrue(AppDriver.texts(dialog).contains("https://checkin.example/" + first + "\n"));

        // Deleting asks for confirmation first. The confirm dialog names the key, and only its
        // positive button removes the node.
        tap(dialog, R.id.btn_delete_check_in_request);
        DialogFragment confirm = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ConfirmDialogFragment");
        assertTrue(AppDriver.texts(confirm.getDialog().getWindow().getDecorView()).contains(first));
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        driver.idle(500);
        assertNull(driver.read(INVITATIONS + "/" + first));
        assertEquals(1, ((Map<?, ?>) driver.read(INVITATIONS)).size());
        // Once the shown invitation is deleted, the flipper goes back to the new-invitation child.
        assertEquals(R.id.share_check_in_invitation_new_child, ((ViewFlipper) dialog.findViewById(R.id.vf_children)).getCurrentView().getId());
    }

    @Test
    public void freePlanHasNoInvitationsRow()
    {
        // A plain sign-in writes no plan record. The drawer hides the invitations row, and even a
        // click on the hidden row opens no dialog.
        MainActivity main = driver.signInToMain();

        assertEquals(View.GONE, main.findViewById(R.id.invites_layout).getVisibility());
        main.findViewById(R.id.invites_layout).performClick();
        driver.idle(500);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("check_in_invitation_dialog"));
    }

    // Web reception sign-in by QR

    @Test
    public void scanningTheWebReceptionQrSignsItIn() throws Exception
    {
        MainActivity main = driver.signInToMain();
        // Camera permission is granted before the reception row is tapped, so the dialog opens
        // showing its scanning hint.
        shadowOf(driver.app).grantPermissions(Manifest.permission.CAMERA);
        main.findViewById(R.id.reception_layout).performClick();
        View dialog = dialog(main, "OpenWebQrFragment");
        assertTrue(AppDriver.texts(dialog).contains(main.getString(R.string.reception_scan_qr_hint)));

        // The scanned text is "w:" followed by the token. The login record is stored under the
        // token alone, Kq7Zp2Xa.
        cameraSees(dialog, "w:Kq7Zp2Xa");

        assertEquals(R.id.success_child, ((ViewFlipper) dialog.findViewById(R.id.view_flipper)).getCurrentView().getId());
        // The login record carries the user's uid, a custom token and a copy of the settings. The
        // token's own record holds the same uid and type 4.
        Map<?, ?> login = (Map<?, ?>) driver.read("system/tokens/reception_logins/Kq7Zp2Xa");
        String uid = FirebaseAuth.getInstance().getUid();
        assertEquals(uid, login.get("uid"));
        assertEquals(uid, driver.read(FirebaseAuth.CUSTOM_TOKENS_PATH + "/" + login.get("token") + "/uid"));
        assertEquals(4L, driver.read(FirebaseAuth.CUSTOM_TOKENS_PATH + "/" + login.get("token") + "/type"));
        assertEquals(main.getSettings().getTicketHeader(), ((Map<?, ?>) login.get("settings")).get("ticketHeader"));
        // After 1500 ms the dialog has closed without any further tap.
        driver.idle(1500);
        assertNull(dialog(main, "OpenWebQrFragment"));
    }

    @Test
    public void aQrThatIsNotAWebReceptionCodeShowsTheError() throws Exception
    {
        MainActivity main = driver.signInToMain();
        shadowOf(driver.app).grantPermissions(Manifest.permission.CAMERA);
        main.findViewById(R.id.reception_layout).performClick();
        View dialog = dialog(main, "OpenWebQrFragment");

        // A plain web address is not taken as a reception code. The flipper shows its error child,
        // and no reception_logins node is written at all.
        cameraSees(dialog, "https://example.com/menu");

        assertEquals(R.id.error_child, ((ViewFlipper) dialog.findViewById(R.id.view_flipper)).getCurrentView().getId());
        assertNull(driver.read("system/tokens/reception_logins"));
    }

    // Web manager and stats

    @Test
    public void webManagerAndStatsShowTheAccountToSignInWith()
    {
        MainActivity main = driver.signInToMain();

        // The web manager row and the stats row both open a dialog tagged OpenWebFragment, told
        // apart only by their hint text, and both name the signed-in email. After Back the first
        // dialog is gone, so the second lookup finds the new one.
        main.findViewById(R.id.web_manager_layout).performClick();
        View web = dialog(main, "OpenWebFragment");
        assertTrue(AppDriver.texts(web).contains(main.getString(R.string.open_web_client_hint) + "\n"));
        assertTrue(AppDriver.texts(web).contains(driver.email + "\n"));
        tap(web, R.id.btn_back);
        assertNull(dialog(main, "OpenWebFragment"));

        main.findViewById(R.id.stats_layout).performClick();
        View stats = dialog(main, "OpenWebFragment");
        assertTrue(AppDriver.texts(stats).contains(main.getString(R.string.open_stats_hint) + "\n"));
        assertTrue(AppDriver.texts(stats).contains(driver.email + "\n"));
    }

    // ---- what a test starts from ----

    /**
     * A custom plan with remote check-in, as the server's plan record that funQuerySub reads holds
     * it, before the app's start.
     */
    private MainActivity customPlanWithInvitations()
    {
        // Signs in locally only to learn the uid, then signs out. signInToMain below then starts
        // the app with the plan record already stored.
        FirebaseAuth.getInstance().signInLocalUser(driver.email, true);
        driver.idle(100);
        String uid = FirebaseAuth.getInstance().getUid();
        FirebaseAuth.getInstance().signOut();
        // The plan record as it is stored under system/purchases/<uid>/custom: valid, sub and rmt.
        Map<String, Object> plan = new HashMap<>();
        plan.put("valid", true);
        plan.put("sub", "custom");
        plan.put("rmt", true);
        FirebaseDatabase.getInstance().getReference("system/purchases/" + uid + "/custom").setValue(plan);
        driver.idle(100);
        return driver.signInToMain();
    }

    private View openInvitations(MainActivity main)
    {
        // Fails early, with a clear assertion, if the plan did not make the invitations row
        // visible.
        assertEquals(View.VISIBLE, main.findViewById(R.id.invites_layout).getVisibility());
        main.findViewById(R.id.invites_layout).performClick();
        return dialog(main, "check_in_invitation_dialog");
    }

    /**
     * The camera hands the QR scanner a preview frame (NV21) of the code, on its own thread, to
     * the frame processors it was given.
     */
    @SuppressWarnings("unchecked")
    private void cameraSees(View dialog, String text) throws Exception
    {
        // NV21 for a 240x240 frame needs 57600 luma bytes, one per pixel, followed by 28800
        // interleaved chroma bytes: 86400 bytes in all. Dark modules become luma 0 and light ones
        // 255, and chroma 128 is neutral, which gives a grey image of the code.
        int size = 240;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        byte[] nv21 = new byte[size * size * 3 / 2];
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++) nv21[y * size + x] = (byte) (code.get(x, y) ? 0 : 255);
        for (int i = size * size; i < nv21.length; i++) nv21[i] = (byte) 128;
        // A frame manager with one buffer, set up for NV21 at 240x240, wraps the array in a Frame,
        // the type the library passes to processors.
        ByteBufferFrameManager frames = new ByteBufferFrameManager(1, null);
        frames.setUp(ImageFormat.NV21, new Size(size, size), new Angles());
        Frame frame = frames.getFrame(nv21, System.currentTimeMillis());

        CameraView camera = dialog.findViewById(R.id.cv_preview);
        // The view keeps its frame processors in a field that is not public, so the test reads it
        // by reflection. It requires exactly one processor, the scanner's.
        Field field = CameraView.class.getDeclaredField("mFrameProcessors");
        field.setAccessible(true);
        List<FrameProcessor> processors = (List<FrameProcessor>) field.get(camera);
        assertEquals(1, processors.size());
        // process runs on a separate thread, as a camera frame would. join waits for it to finish,
        // and the idle afterwards lets results posted to the main thread run.
        Thread cameraThread = new Thread(() -> processors.get(0).process(frame));
        cameraThread.start();
        cameraThread.join();
        driver.idle(500);
    }

    // ---- a user's taps and what the screen shows ----

    private View dialog(MainActivity main, String tag)
    {
        // Idles first so that a fragment shown by the last tap has been committed. Returns the
        // dialog window's root view, or null when the fragment is missing, has no dialog, or its
        // dialog is not showing; that null lets tests assert that a dialog closed.
        driver.idle(1000);
        DialogFragment f = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        return f == null || f.getDialog() == null || !f.getDialog().isShowing() ? null : f.getDialog().getWindow().getDecorView();
    }

    private void tap(View root, int id)
    {
        // The idle lets the database writes and posted UI updates caused by the click finish
        // before any assertion.
        root.findViewById(id).performClick();
        driver.idle(1000);
    }

    /** Picks the entry at a position of a drop-down field, as its list puts the pick in the field. */
    private void choose(View root, int id, int position)
    {
        AutoCompleteTextView field = root.findViewById(id);
        // Passing false as the filter argument keeps the field from filtering its list and
        // reopening the drop-down for the new text.
        field.setText(field.getAdapter().getItem(position).toString(), false);
        driver.idle(100);
    }

    /** Opens the invitation selector and picks a row (0 is "New"). */
    private void pickInvitation(View dialog, int row)
    {
        tap(dialog, R.id.frm_invitation_selector);
        // The selector's list appears in a popup window. The latest popup recorded by the shadow
        // is the one just opened.
        PopupWindow popup = shadowOf(driver.app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        RecyclerView list = popup.getContentView().findViewById(R.id.rv_check_in_requests);
        list.getChildAt(row).performClick();
        driver.idle(500);
    }

    /**
     * Copies the bitmap's ARGB pixels into a luminance source for ZXing. PURE_BARCODE tells the
     * reader that the image holds only the code, unrotated, with nothing around it.
     */
    private static String decode(Bitmap bitmap) throws Exception
    {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        Map<com.google.zxing.DecodeHintType, Object> hints = new HashMap<>();
        hints.put(com.google.zxing.DecodeHintType.PURE_BARCODE, Boolean.TRUE);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
    }
}
