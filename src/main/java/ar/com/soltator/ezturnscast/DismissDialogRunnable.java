/*
 * Dismisses the progress dialog held by a PrinterCheckCallback, and is posted to the UI thread
 * after a connected test print.
 */
package ar.com.soltator.ezturnscast;

class DismissDialogRunnable implements Runnable {
    final PrinterCheckCallback callback;

    DismissDialogRunnable(PrinterCheckCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.dialog.dismiss();
    }
}
