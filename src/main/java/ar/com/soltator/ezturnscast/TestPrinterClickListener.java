/*
 * Handles taps on the test-printer preference. With a nonzero connection type, it shows an
 * indeterminate progress dialog and, on a background thread, builds a sample ticket from the
 * stored header, footer and settings. It then starts a connection check whose PrinterCheckCallback
 * prints and closes the dialog, or reports the error. With type 0 it only shows a not-configured
 * message. The fragment reference is read by the callback and its runnables for settings and
 * strings.
 */
package ar.com.soltator.ezturnscast;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

import ar.com.soltator.ezturnscast.utils.AppUtils;
import ar.com.soltator.ezturnscast.utils.EscPosTicketPrinter;

class TestPrinterClickListener implements Preference.OnPreferenceClickListener {
    final FragmentActivity activity;
    final Resources resources;
    final KioskSettingsActivity.SettingsFragment settingsFragment;

    TestPrinterClickListener(KioskSettingsActivity.SettingsFragment settingsFragment, FragmentActivity activity,
                             Resources resources) {
        this.settingsFragment = settingsFragment;
        this.activity = activity;
        this.resources = resources;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Connection type 0 counts as no printer configured.
        if (settingsFragment.settings.getPrinterConnectionType() != 0) {
            final ProgressDialog dialog = ProgressDialog.show(activity,
                    resources.getString(R.string.test_printer_dialog_title),
                    resources.getString(R.string.please_wait), true);

            // Printer I/O runs off the main thread
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    printTestTicket(activity, dialog);
                }
            });
        } else {
            AppUtils.showMessageDialog(activity, resources.getString(R.string.error),
                    resources.getString(R.string.printer_not_configured_yet), null);
        }
        // Returns true in both branches, so the tap is always consumed.
        return true;
    }

    private void printTestTicket(FragmentActivity activity, ProgressDialog dialog) {
        // requireContext throws IllegalStateException if the fragment has been detached by the
        // time the background task runs.
        final Context context = settingsFragment.requireContext();
        if (settingsFragment.settings.getPrinterConnectionType() == 1) {
            settingsFragment.settings.getPrinterMAC().equals("00:11:22:33:44:55");
        }

        byte[] bytes = null;
        switch (settingsFragment.settings.resolvePrinterProtocol()) {
            // Protocols 1, 2 and 3 all build the ticket with EscPosTicketPrinter. Any other
            // value passes null bytes on to the callback.
            case 2:
                bytes = EscPosTicketPrinter.buildTicket("A001",
                        settingsFragment.settings.getTicketHeader(),
                        settingsFragment.settings.getTicketFooter(),
                        settingsFragment.settings, activity).toByteArray();
                break;
            case 1:
                bytes = EscPosTicketPrinter.buildTicket("A001",
                        settingsFragment.settings.getTicketHeader(),
                        settingsFragment.settings.getTicketFooter(),
                        settingsFragment.settings, activity).toByteArray();
                break;
            case 3:
                bytes = EscPosTicketPrinter.buildTicket("A001",
                        settingsFragment.settings.getTicketHeader(),
                        settingsFragment.settings.getTicketFooter(),
                        settingsFragment.settings, activity).toByteArray();
                break;
            default:
                break;
        }

        // The connection check runs whether or not bytes were built; the same dialog goes to the
        // callback so that it can be closed on either outcome.
        EscPosTicketPrinter.checkPrinterConnection(context, new PrinterCheckCallback(this, context, bytes, dialog, activity));
    }
}
