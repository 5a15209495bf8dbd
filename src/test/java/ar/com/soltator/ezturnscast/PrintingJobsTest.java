package ar.com.soltator.ezturnscast;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.dialogs.SubscriptionDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.Callable;

import printer.NetworkPrinterStandIn;

import static ar.com.soltator.ezturnscast.KioskJobsTest.addService;
import static ar.com.soltator.ezturnscast.KioskJobsTest.close;
import static ar.com.soltator.ezturnscast.KioskJobsTest.kioskSettings;
import static ar.com.soltator.ezturnscast.KioskJobsTest.openKiosk;
import static ar.com.soltator.ezturnscast.KioskJobsTest.paid;
import static ar.com.soltator.ezturnscast.KioskJobsTest.pickNumber;
import static ar.com.soltator.ezturnscast.KioskJobsTest.pref;
import static ar.com.soltator.ezturnscast.KioskJobsTest.press;
import static ar.com.soltator.ezturnscast.KioskJobsTest.serviceButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Printing from the app's start: the kiosk's tickets on the network printer stand-in or on screen,
 * choosing the printer, the test print, and what the ticket carries (header, footer, logo, copies,
 * margin, print code).
 */
@RunWith(RobolectricTestRunner.class)
public class PrintingJobsTest
{
    private static final String ESC = "\u001b";
    private static final String FS = "\u001c";
    private static final String GS = "\u001d";
    private static final String CUT = GS + "V\u0000";

    // -- Printing the ticket ------------------------------------------------------------------

    @Test
    public void kioskTicketsPrintOnTheNetworkPrinter() throws Exception
    {
        File paper = File.createTempFile("paper", ".bin");
        try (NetworkPrinterStandIn printer = NetworkPrinterStandIn.start(0, paper)) {
            AppDriver driver = new AppDriver();
            MainActivity main = driver.signInToMain();
            paid(driver, "basic_subscription_monthly_v1");
            addService(driver, main, "Billing", 1);
            Activity settings = kioskSettings(driver, main);
            headerAndFooter(driver, settings, "Bank %s", "%a ahead of you");
            pref(settings, R.string.pref_printer_graphic_number_key).performClick();
            networkPrinter(driver, settings, "127.0.0.1", String.valueOf(printer.getPort()));
            close(driver, settings);
            Activity kiosk = openKiosk(driver, main);

            String[] services = {"Reception", "Billing", "Reception"};
            for (int i = 0; i < services.length; i++) {
                serviceButton(kiosk, services[i]).performClick();
                awaitPaper(driver, paper, i + 1);
                driver.idle(1000);
            }

            String printed = read(paper);
            assertEquals(3, count(printed, CUT));
            String[] tickets = printed.split(CUT, -1);
            assertTicket(tickets[0], "Bank Reception", "A00", "0 ahead of you");
            assertTicket(tickets[1], "Bank Billing", "B00", "0 ahead of you");
            assertTicket(tickets[2], "Bank Reception", "A01", "1 ahead of you");
            assertEquals(View.GONE, kiosk.findViewById(R.id.receipt).getVisibility());
        }
    }

    @Test
    public void withoutPrinterTheTicketShowsOnScreenForFiveSeconds() throws Exception
    {
        AppDriver driver = new AppDriver();
        MainActivity main = driver.signInToMain();
        Activity kiosk = openKiosk(driver, main);

        serviceButton(kiosk, "Reception").performClick();
        driver.idle(600);

        View receipt = kiosk.findViewById(R.id.receipt);
        assertEquals(View.VISIBLE, receipt.getVisibility());
        assertEquals("Reception", ((TextView) kiosk.findViewById(R.id.tv_receipt_header)).getText().toString());
        assertEquals("A00", ((TextView) kiosk.findViewById(R.id.tv_receipt_number)).getText().toString());
        Field sounds = KioskModeActivity.class.getDeclaredField("soundPool");
        sounds.setAccessible(true);
        assertTrue(shadowOf((SoundPool) sounds.get(kiosk)).wasResourcePlayed(R.raw.receipt_print_and_cut));
        driver.idle(4800);
        assertEquals(View.VISIBLE, receipt.getVisibility());
        driver.idle(1000);
        assertEquals(View.GONE, receipt.getVisibility());
    }

    // -- Choosing the printer -----------------------------------------------------------------

    @Test
    public void printerTypesOtherThanNoneNeedAPlan()
    {
        AppDriver driver = new AppDriver();
        MainActivity main = driver.signInToMain();
        Activity settings = kioskSettings(driver, main);

        pref(settings, R.string.pref_configure_printer_key).performClick();
        View dialog = driver.fragment("SelectPrinterFragment", DialogFragment.class).getView();
        ((Spinner) dialog.findViewById(R.id.spinner_printer_connection)).setSelection(2);
        driver.idle(500);

        assertNotNull(driver.fragment("SubscriptionDialogFragment", SubscriptionDialog.class));
        assertEquals(null, driver.fragment("SelectPrinterFragment", DialogFragment.class));
        assertEquals("No printer", pref(settings, R.string.pref_configure_printer_key).getSummary().toString());
    }

    @Test
    public void printerDialogChecksAddressAndPortAndTakesEachType()
    {
        AppDriver driver = new AppDriver();
        MainActivity main = driver.signInToMain();
        paid(driver, "basic_subscription_monthly_v1");
        BluetoothDevice bonded = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(bonded).setName("Ticket printer");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(bonded));
        Activity settings = kioskSettings(driver, main);

        View dialog = printerDialog(driver, settings, 2);
        EditText ip = dialog.findViewById(R.id.ip_address_edit_text);
        ip.setText("192.168.1.300");
        dialog.findViewById(R.id.btn_printer_settings_ok).performClick();
        assertEquals("Invalid IP address", String.valueOf(ip.getError()));
        ip.setText("127.0.0.1");
        ((EditText) dialog.findViewById(R.id.port_edit_text)).setText("70000");
        dialog.findViewById(R.id.btn_printer_settings_ok).performClick();
        driver.idle(500);
        assertNotNull(driver.fragment("SelectPrinterFragment", DialogFragment.class));
        assertEquals("No printer", summary(settings));
        ((EditText) dialog.findViewById(R.id.port_edit_text)).setText("9101");
        dialog.findViewById(R.id.btn_printer_settings_ok).performClick();
        driver.idle(500);
        assertEquals("Network", summary(settings));

        dialog = printerDialog(driver, settings, 1);
        ((Spinner) dialog.findViewById(R.id.bluetooth_paired_printer_spinner)).setSelection(1);
        driver.idle(500);
        dialog.findViewById(R.id.btn_printer_settings_ok).performClick();
        driver.idle(500);
        assertEquals("Bluetooth", summary(settings));

        dialog = printerDialog(driver, settings, 4);
        dialog.findViewById(R.id.btn_printer_settings_ok).performClick();
        assertEquals("No printer found", ShadowToast.getTextOfLatestToast());
        driver.fragment("SelectPrinterFragment", DialogFragment.class).dismiss();

        dialog = printerDialog(driver, settings, 3);
        dialog.findViewById(R.id.btn_printer_settings_ok).performClick();
        driver.idle(500);
        assertEquals("Serial port", summary(settings));

        dialog = printerDialog(driver, settings, 2);
        assertEquals("127.0.0.1", ((EditText) dialog.findViewById(R.id.ip_address_edit_text)).getText().toString());
        assertEquals("9101", ((EditText) dialog.findViewById(R.id.port_edit_text)).getText().toString());
    }

    // -- Test print ---------------------------------------------------------------------------

    @Test
    public void testPrintSendsASampleTicketOrSaysWhyItCannot() throws Exception
    {
        File paper = File.createTempFile("paper", ".bin");
        try (NetworkPrinterStandIn printer = NetworkPrinterStandIn.start(0, paper)) {
            AppDriver driver = new AppDriver();
            MainActivity main = driver.signInToMain();
            paid(driver, "basic_subscription_monthly_v1");
            Activity settings = kioskSettings(driver, main);
            pref(settings, R.string.pref_test_printer_key).performClick();
            assertEquals("The printer is not set up yet.", message(ShadowDialog.getLatestDialog()));
            ShadowDialog.getLatestDialog().dismiss();
            pref(settings, R.string.pref_printer_graphic_number_key).performClick();
            networkPrinter(driver, settings, "127.0.0.1", String.valueOf(printer.getPort()));

            pref(settings, R.string.pref_test_printer_key).performClick();
            awaitPaper(driver, paper, 1);

            assertTrue(read(paper), read(paper).contains(ESC + "!8A001" + ESC + "!\u0000"));
            await(driver, () -> !ShadowDialog.getLatestDialog().isShowing());

            // Compatibility mode: plain text, the number as rows of "$" dots and spaces drawn in
            // the font of the app's assets (Robolectric's legacy graphics leave the rows blank).
            pref(settings, R.string.pref_printer_compatibility_key).performClick();
            pref(settings, R.string.pref_printer_graphic_header_footer_key).performClick();
            pref(settings, R.string.pref_test_printer_key).performClick();
            await(driver, () -> read(paper).split(CUT, -1)[1].contains("%d %t"));
            String compatible = read(paper).split(CUT, -1)[1];
            assertTrue(compatible, compatible.matches("\n%s\n\n[ $]+\n[ $\n]*%d %t\n+"));

            printerDialog(driver, settings, 3).findViewById(R.id.btn_printer_settings_ok).performClick();
            pref(settings, R.string.pref_test_printer_key).performClick();
            awaitDialog(driver, "Cannot connect to the printer.");
        }
    }

    // -- What the ticket carries --------------------------------------------------------------

    @Test
    public void headerFooterCopiesMarginAndPrintCodeShapeThePrintedTicket() throws Exception
    {
        File paper = File.createTempFile("paper", ".bin");
        try (NetworkPrinterStandIn printer = NetworkPrinterStandIn.start(0, paper)) {
            AppDriver driver = new AppDriver();
            MainActivity main = driver.signInToMain();
            paid(driver, "basic_subscription_monthly_v1");
            Activity settings = kioskSettings(driver, main);
            headerAndFooter(driver, settings, "Turns of %s", "Thanks");
            pref(settings, R.string.pref_printed_ticket_copies_key).performClick();
            pickNumber(driver, 2);
            pref(settings, R.string.pref_ticket_bottom_margin_key).performClick();
            pickNumber(driver, 3);
            pref(settings, R.string.pref_graphic_print_code_key).performClick();
            driver.idle(500);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 0);
            networkPrinter(driver, settings, "127.0.0.1", String.valueOf(printer.getPort()));
            close(driver, settings);
            Activity kiosk = openKiosk(driver, main);

            serviceButton(kiosk, "Reception").performClick();
            awaitPaper(driver, paper, 2);

            String[] copies = read(paper).split(CUT, -1);
            assertEquals(3, copies.length);
            for (int i = 0; i < 2; i++) {
                String ticket = copies[i];
                assertTrue(ticket, ticket.contains("Turns of Reception\n\n" + GS + "v0"));
                assertTrue(ticket, ticket.endsWith("Thanks\n" + "\n".repeat(2 + 2 * 3)));
            }
        }
    }

    @Test
    public void ticketLogoIsPickedCroppedPrintedAndSentToPrinterMemory() throws Exception
    {
        File paper = File.createTempFile("paper", ".bin");
        try (NetworkPrinterStandIn printer = NetworkPrinterStandIn.start(0, paper)) {
            AppDriver driver = new AppDriver();
            MainActivity main = driver.signInToMain();
            paid(driver, "basic_subscription_monthly_v1");
            Activity settings = kioskSettings(driver, main);
            pref(settings, R.string.pref_printer_graphic_number_key).performClick();
            networkPrinter(driver, settings, "127.0.0.1", String.valueOf(printer.getPort()));
            File picture = picture(settings);

            pref(settings, R.string.pref_logo_printer_key).performClick();
            Dialog logo = driver.fragment("printer_logo_fragment_dialog", DialogFragment.class).getDialog();
            logo.findViewById(R.id.iv_logo).performClick();
            ShadowActivity.IntentForResult chooser = shadowOf(settings).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
            shadowOf(settings).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
            Dialog picked = logo;
            await(driver, () -> picked.findViewById(R.id.border).getVisibility() == View.VISIBLE);
            // Inverted and back: Robolectric's canvas leaves out colour filters, so one inversion
            // would not show in the dots.
            logo.findViewById(R.id.btn_invert_color).performClick();
            logo.findViewById(R.id.btn_invert_color).performClick();
            logo.findViewById(R.id.btn_position).performClick();
            driver.idle(1000);
            assertEquals("Ticket logo\nLogo at the bottom\nSend with each ticket\nCancel\nOK\n", AppDriver.texts(logo.getWindow().getDecorView()));
            press(logo, "OK");
            assertTrue(new File(settings.getFilesDir(), "ticket_logo.png").exists());
            close(driver, settings);
            Activity kiosk = openKiosk(driver, main);

            serviceButton(kiosk, "Reception").performClick();
            awaitPaper(driver, paper, 1);
            String ticket = read(paper);
            int number = ticket.indexOf(ESC + "!8A00");
            assertTrue(ticket, number > 0 && ticket.indexOf(ESC + "*!") > number);
            assertEquals(80 * 40, darkDots(ticket, number));
            driver.idle(7000);
            for (int i = 0; i < 3; i++) kiosk.onBackPressed();
            driver.follow();

            settings = kioskSettings(driver, main);
            pref(settings, R.string.pref_logo_printer_key).performClick();
            logo = driver.fragment("printer_logo_fragment_dialog", DialogFragment.class).getDialog();
            logo.findViewById(R.id.btn_print_mode).performClick();
            driver.idle(1000);
            logo.findViewById(R.id.btn_send_to_printer).performClick();
            // 96 x 48 dots, a byte for 8 of them, after the 7 bytes of the command.
            await(driver, () -> read(paper).length() == ticket.length() + 7 + 96 * 48 / 8);
            String memory = read(paper).substring(ticket.length());
            // The cropper's first window leaves a tenth of the picture out on each side: 96 x 48.
            assertEquals(FS + "q\u0001\u000c\u0000\u0006\u0000", memory.substring(0, 7));
            assertEquals(80 * 40, memoryDots(memory));
        }
    }

    // -- Helpers ------------------------------------------------------------------------------

    /** The printer dialog from the kiosk settings, on the page of a connection type. */
    static View printerDialog(AppDriver driver, Activity settings, int type)
    {
        pref(settings, R.string.pref_configure_printer_key).performClick();
        View dialog = driver.fragment("SelectPrinterFragment", DialogFragment.class).getView();
        ((Spinner) dialog.findViewById(R.id.spinner_printer_connection)).setSelection(type);
        driver.idle(500);
        return dialog;
    }

    /** The network printer, its address and port typed as a user types them. */
    static void networkPrinter(AppDriver driver, Activity settings, String ip, String port)
    {
        View dialog = printerDialog(driver, settings, 2);
        ((EditText) dialog.findViewById(R.id.ip_address_edit_text)).setText(ip);
        ((EditText) dialog.findViewById(R.id.port_edit_text)).setText(port);
        dialog.findViewById(R.id.btn_printer_settings_ok).performClick();
        driver.idle(500);
    }

    static void headerAndFooter(AppDriver driver, Activity settings, String header, String footer)
    {
        pref(settings, R.string.pref_header_footer_key).performClick();
        Dialog dialog = driver.fragment("printer_header_footer_fragment_dialog", DialogFragment.class).getDialog();
        ((EditText) dialog.findViewById(R.id.header_edit_text)).setText(header);
        ((EditText) dialog.findViewById(R.id.footer_edit_text)).setText(footer);
        press(dialog, "OK");
        driver.idle(500);
    }

    static String summary(Activity settings)
    {
        return String.valueOf(pref(settings, R.string.pref_configure_printer_key).getSummary());
    }

    static String message(Dialog dialog)
    {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Printing runs on background threads and the stand-in writes what it receives: runs the main
     * looper, waiting on it for their messages, until the paper holds that many cuts.
     */
    static void awaitPaper(AppDriver driver, File paper, int cuts) throws Exception
    {
        await(driver, () -> count(read(paper), CUT) >= cuts);
        assertEquals(cuts, count(read(paper), CUT));
    }

    static void awaitDialog(AppDriver driver, String text) throws Exception
    {
        await(driver, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog.isShowing() && dialog.findViewById(android.R.id.message) != null && text.equals(message(dialog));
        });
    }

    /**
     * Until done, for up to 10 s: waits up to 50 ms for a message a background thread posts to the
     * main looper and runs it, the app's clock moving 10 ms a round (the image loader's thread
     * waits on it).
     */
    static void await(AppDriver driver, Callable<Boolean> done) throws Exception
    {
        for (int i = 0; i < 200 && !done.call(); i++) {
            ((ShadowPausedLooper) Shadow.extract(Looper.getMainLooper())).poll(50);
            driver.idle(10);
        }
        assertTrue(done.call());
    }

    static String read(File paper) throws IOException
    {
        return new String(Files.readAllBytes(paper.toPath()), StandardCharsets.ISO_8859_1);
    }

    static int count(String text, String part)
    {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) n++;
        return n;
    }

    /** A ticket: its header, the big number (ESC ! 56) and the footer, in that order. */
    static void assertTicket(String ticket, String header, String number, String footer)
    {
        int h = ticket.indexOf(header);
        int n = ticket.indexOf(ESC + "!8" + number + ESC + "!\u0000");
        int f = ticket.indexOf(footer, n);
        assertTrue(ticket, h >= 0 && n > h && f > n);
    }

    /** The dark dots of the bit-image columns (ESC * 33 nL nH, 3 bytes a column) from a place on. */
    static int darkDots(String ticket, int from)
    {
        int dots = 0;
        for (int i = ticket.indexOf(ESC + "*!", from); i >= 0; i = ticket.indexOf(ESC + "*!", i + 1)) {
            int columns = ticket.charAt(i + 3) + 256 * ticket.charAt(i + 4);
            for (int j = i + 5; j < i + 5 + 3 * columns; j++) dots += Integer.bitCount(ticket.charAt(j));
        }
        return dots;
    }

    /** The dark dots of a logo sent to the printer's memory (FS q 1 xL xH yL yH, then the data). */
    static int memoryDots(String command)
    {
        int bytes = (command.charAt(3) + 256 * command.charAt(4)) * (command.charAt(5) + 256 * command.charAt(6)) * 8;
        int dots = 0;
        for (int j = 7; j < 7 + bytes; j++) dots += Integer.bitCount(command.charAt(j));
        return dots;
    }

    /** A black square on white, as a picture the user picks. */
    static File picture(Activity screen) throws IOException
    {
        Bitmap bitmap = Bitmap.createBitmap(120, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int x = 20; x < 100; x++)
            for (int y = 10; y < 50; y++) bitmap.setPixel(x, y, Color.BLACK);
        File file = new File(screen.getCacheDir(), "logo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
