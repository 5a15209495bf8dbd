/*
 * Runs on the UI thread after a failed connection check: it closes the progress dialog, then shows
 * an error alert whose strings come from the settings fragment.
 */
package ar.com.soltator.ezturnscast;

import ar.com.soltator.ezturnscast.utils.AppUtils;

class PrinterErrorRunnable implements Runnable {
    final PrinterCheckCallback callback;

    PrinterErrorRunnable(PrinterCheckCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.dialog.dismiss();
        AppUtils.showAlertDialog(callback.activity,
                callback.testPrinterClickListener.settingsFragment.getString(R.string.error),
                callback.testPrinterClickListener.settingsFragment.getString(R.string.printer_cannot_connect));
    }
}
