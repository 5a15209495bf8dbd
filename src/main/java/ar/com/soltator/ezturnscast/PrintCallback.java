/*
 * Receives the printer connection check started by PrintTask. When connected, it builds the ticket
 * bytes using the activity's header and footer builders and sends the configured number of copies.
 * It then calls the task's callback whether or not printing happened, which lets the activity
 * dismiss its progress dialog.
 */
package ar.com.soltator.ezturnscast;

import android.content.Context;

import java.io.ByteArrayOutputStream;

import ar.com.soltator.ezturnscast.utils.EscPosTicketPrinter;
import ar.com.soltator.ezturnscast.utils.UserDataStore;

import app.printing.Callback;

class PrintCallback implements Callback<Boolean> {
    final PrintTask task;
    final Context context;
    PrintCallback(PrintTask task, Context context) {
        this.task = task;
        this.context = context;
    }
    @Override
    public void call(Boolean connected) {
        byte [] bytes = null;
        if (connected) {
            int printerProtocol = task.activity.settings.resolvePrinterProtocol();
            String ticketHeader;
            String ticketFooter;
            // Protocols 1, 2 and 3 use the ESC/POS builder (EscPosTicketPrinter); any other value
            // leaves bytes null.
            switch (printerProtocol) {
                case 1:
                case 3:
                    ticketHeader = task.activity.buildTicketHeader(task.servicePrefix);
                    ticketFooter = task.activity.buildTicketFooter(task.servicePrefix);
                    ByteArrayOutputStream ticket = EscPosTicketPrinter.buildTicket(task.ticketNumber, ticketHeader, ticketFooter, task.activity.settings, task.activity);
                    bytes = ticket.toByteArray();
                    break;
                case 2:
                    ticketHeader = task.activity.buildTicketHeader(task.servicePrefix);
                    ticketFooter = task.activity.buildTicketFooter(task.servicePrefix);
                    bytes = EscPosTicketPrinter.buildTicket(task.ticketNumber, ticketHeader, ticketFooter, task.activity.settings, task.activity).toByteArray();
                    break;
            }
            // Each copy resends the same bytes; for example, 2 copies send them twice, and 0 sends
            // nothing.
            int copies = task.activity.settings.getNumberOfTicketCopies();
            UserDataStore.logDebug("PRINTER_DEBUG", "(1) copies == " + copies);
            for (int i = 0; i < copies; i++) {
                EscPosTicketPrinter.sendToPrinter(context, bytes, task.activity.settings, false);
            }
        }
        else {
            UserDataStore.logDebug("PRINTER_DEBUG", "(1) connected == FALSE");
        }
        // Reached on both the connected and the not-connected paths, so the caller's callback
        // fires once per check.
        task.callback.call(null);
    }
}
