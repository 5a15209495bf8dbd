/*
 * Writes a call of a number for a service against a given database reference instead of a store's
 * user root. Given the matched visitor or null, it reserves a push key under events/calls and
 * creates the CallEvent. It then sends the event, the service's current number, the customer marks
 * and the window value in one updateChildren call. DirectCallCompletion reports the outcome, and
 * the same fields are read back for that report.
 */
package ar.com.soltator.ezturnscast.utils;

import ar.com.soltator.ezturnscast.database.CallEvent;
import ar.com.soltator.ezturnscast.database.VisitorEvent;

import app.printing.Callback;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

class DirectCallWriter implements Callback<VisitorEvent> {

    /**
     * Every path in the update is relative to this reference, so it must point at the node holding
     * events, run and windows.
     */
    final DatabaseReference databaseRef;
    final String accountId;
    final String serviceId;
    final Long number;
    final boolean notifyEvent;
    final Callback onSuccess;
    final Callback onFailure;

    DirectCallWriter(UserDataStore store, DatabaseReference databaseRef,
                    String accountId, String serviceId, Long number,
                    boolean notifyEvent, Callback onSuccess, Callback onFailure) {
        this.databaseRef = databaseRef;
        this.accountId = accountId;
        this.serviceId = serviceId;
        this.number = number;
        this.notifyEvent = notifyEvent;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
    }

    @Override
    public void call(VisitorEvent visitorEvent) {
        // The key is made locally by push(); the call event only lands with the combined update.
        String eventkey = databaseRef.child("events")
                .child("calls")
                .push()
                .getKey();
        CallEvent callEvent = visitorEvent != null?
                new CallEvent(accountId, serviceId, number,
                        visitorEvent.getOriginalService(), visitorEvent.getOriginalNumber()) :
                new CallEvent(accountId, serviceId, number);
        Map updates = new HashMap();
        updates.put("events/calls/" + eventkey, callEvent);
        updates.put("run/services/" + serviceId, number);
        if (visitorEvent != null) {
            // The customer entry records which account called it ("w") and when, using the
            // server's clock ("ct").
            updates.put("events/customers/" + visitorEvent.eventKey + "/w", accountId);
            updates.put("events/customers/" + visitorEvent.eventKey + "/ct", ServerValue.TIMESTAMP);
            if (visitorEvent.id != null) {
                // Putting null for fw deletes that child while number and id are set beside it. A
                // visitor without an id, or no visitor, turns the window node into just the
                // number.
                updates.put("windows/" + accountId + "/" + serviceId + "/fw", null);
                updates.put("windows/" + accountId + "/" + serviceId + "/number", number);
                updates.put("windows/" + accountId + "/" + serviceId + "/id", visitorEvent.id);
            } else
                updates.put("windows/" + accountId + "/" + serviceId, number);
        } else
            updates.put("windows/" + accountId + "/" + serviceId, number);

        databaseRef.updateChildren(updates,
                new DirectCallCompletion(this, visitorEvent));
    }
}
