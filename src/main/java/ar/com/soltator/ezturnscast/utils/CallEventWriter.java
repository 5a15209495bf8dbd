/*
 * Records a call of a number for a service once the visitor matching that number, or null, is
 * known. It reserves a push key under events/calls and builds a CallEvent. It then writes the
 * event, the service's current number and the window state in a single updateChildren call on the
 * user's root, so all paths change together. CallEventCompletion then reports the outcome.
 */
package ar.com.soltator.ezturnscast.utils;

import ar.com.soltator.ezturnscast.database.CallEvent;
import ar.com.soltator.ezturnscast.database.VisitorEvent;

import app.printing.Callback;

import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

class CallEventWriter implements Callback<VisitorEvent> {

    final UserDataStore store;
    final String accountId;
    final String serviceId;
    final Long number;
    final boolean notifyEvent;
    final Callback onSuccess;
    final Callback onFailure;

    CallEventWriter(UserDataStore store, String accountId, String serviceId, Long number,
                    boolean notifyEvent, Callback onSuccess, Callback onFailure) {
        this.store = store;
        this.accountId = accountId;
        this.serviceId = serviceId;
        this.number = number;
        this.notifyEvent = notifyEvent;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
    }

    @Override
    public void call(VisitorEvent visitorEvent) {
        // push().getKey() only generates a unique key locally; nothing is written until the
        // combined update below.
        String eventkey = store.userRef.child("events")
                .child("calls")
                .push()
                .getKey();
        // With a visitor, the event also keeps the visitor's original service and number.
        CallEvent callEvent = visitorEvent != null?
                new CallEvent(accountId, serviceId, number,
                        visitorEvent.getOriginalService(), visitorEvent.getOriginalNumber()) :
                new CallEvent(accountId, serviceId, number);
        Map updates = new HashMap();
        updates.put("events/calls/" + eventkey, callEvent);
        updates.put("run/services/" + serviceId, number);
        if (visitorEvent != null) {
            // Marks the visitor's customer entry with the calling account as "w" and a server-side
            // timestamp as "ct".
            updates.put("events/customers/" + visitorEvent.getEventKey() + "/w", accountId);
            updates.put("events/customers/" + visitorEvent.getEventKey() + "/ct", ServerValue.TIMESTAMP);
            if (visitorEvent.id != null) {
                // A visitor with an id gets a structured window: fw deleted (null), number and id
                // set. Without an id, or without a visitor, the whole window node becomes the bare
                // number.
                updates.put("windows/" + accountId + "/" + serviceId + "/fw", null);
                updates.put("windows/" + accountId + "/" + serviceId + "/number", number);
                updates.put("windows/" + accountId + "/" + serviceId + "/id", visitorEvent.id);
            } else
                updates.put("windows/" + accountId + "/" + serviceId, number);
        } else
            updates.put("windows/" + accountId + "/" + serviceId, number);

        store.userRef.updateChildren(updates,
                new CallEventCompletion(this, visitorEvent));
    }
}
