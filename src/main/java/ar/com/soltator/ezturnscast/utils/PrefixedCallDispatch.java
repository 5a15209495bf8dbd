/*
 * Completes a call event with the visitor found for its number. It stores the (call, visitor) pair
 * as the latest for the listener's key in latestCallPairs, then passes it to each callback in
 * callSubscribers registered for that key.
 */
package ar.com.soltator.ezturnscast.utils;

import android.util.Pair;

import ar.com.soltator.ezturnscast.database.CallEvent;
import ar.com.soltator.ezturnscast.database.VisitorEvent;

import app.printing.Callback;

import java.util.Set;

class PrefixedCallDispatch implements Callback<VisitorEvent> {

    final PrefixedCallListener listener;
    final CallEvent callEvent;

    PrefixedCallDispatch(PrefixedCallListener listener, CallEvent callEvent) {
        this.listener = listener;
        this.callEvent = callEvent;
    }

    @Override
    public void call(VisitorEvent visitorEvent) {
        Pair pair = new Pair(callEvent, visitorEvent);
        listener.store.latestCallPairs.put(listener.pairKey, pair);
        Set<Callback<Pair<CallEvent, VisitorEvent>>> callbacks =
                listener.store.callSubscribers.get(listener.pairKey);
        // With no subscribers registered, the pair is only stored as the latest.
        if (callbacks == null)
            return;

        for (Callback<Pair<CallEvent, VisitorEvent>> callback : callbacks)
            callback.call(pair);
    }
}
