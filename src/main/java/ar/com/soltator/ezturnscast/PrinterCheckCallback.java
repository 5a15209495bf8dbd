/*
 * Receives the result of the connection check started by TestPrinterClickListener and completes
 * the test print. When connected, it sends the prebuilt ticket bytes through EscPosTicketPrinter
 * with the fragment's settings and posts DismissDialogRunnable; otherwise it posts
 * PrinterErrorRunnable. Both UI steps go through runOnUiThread and happen only while the progress
 * dialog is showing and the fragment's activity exists and is not finishing.
 */
package ar.com.soltator.ezturnscast;

import android.app.ProgressDialog;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import app.printing.Callback;

import ar.com.soltator.ezturnscast.utils.EscPosTicketPrinter;

class PrinterCheckCallback implements Callback<Boolean> {
    final FragmentActivity activity;
    final byte[] bytes;
    final Context context;
    final ProgressDialog dialog;
    final TestPrinterClickListener testPrinterClickListener;

    PrinterCheckCallback(TestPrinterClickListener testPrinterClickListener, Context context, byte[] bytes,
                         ProgressDialog dialog, FragmentActivity activity) {
        this.testPrinterClickListener = testPrinterClickListener;
        this.context = context;
        this.bytes = bytes;
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public void call(Boolean connected) {
        if (connected) {
            // Bytes are null when the protocol matched none of the three cases in printTestTicket.
            EscPosTicketPrinter.sendToPrinter(context, bytes, testPrinterClickListener.settingsFragment.settings, false);
            if (dialog != null && dialog.isShowing() && testPrinterClickListener.settingsFragment.getActivity() != null
                    && !testPrinterClickListener.settingsFragment.getActivity().isFinishing()) {
                activity.runOnUiThread(new DismissDialogRunnable(this));
            }
        } else {
            if (dialog != null && dialog.isShowing() && testPrinterClickListener.settingsFragment.getActivity() != null
                    && !testPrinterClickListener.settingsFragment.getActivity().isFinishing()) {
                activity.runOnUiThread(new PrinterErrorRunnable(this));
            }
        }
    }
}
