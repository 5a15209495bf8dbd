/*
 * Runnable that printTicket queues in the background; it starts the printer connection check and
 * passes the result to a PrintCallback, which prints and then calls this task's callback.
 */
package ar.com.soltator.ezturnscast;

import ar.com.soltator.ezturnscast.utils.EscPosTicketPrinter;

import app.printing.Callback;

class PrintTask implements Runnable {
    final KioskModeActivity activity;
    final String ticketNumber;
    final String servicePrefix;
    final Callback callback;
    PrintTask(KioskModeActivity activity, String ticketNumber, String servicePrefix, Callback callback) {
        this.activity = activity;
        this.ticketNumber = ticketNumber;
        this.servicePrefix = servicePrefix;
        this.callback = callback;
    }
    @Override
    public void run() {
        EscPosTicketPrinter.checkPrinterConnection(activity, new PrintCallback(this, activity));
    }
}
