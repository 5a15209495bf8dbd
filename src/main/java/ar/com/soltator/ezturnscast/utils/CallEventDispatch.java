/*
 * Receives the visitor found for a call event and pairs the two. It stores the pair as the current
 * one under the listener's key in the shared store, then hands it to every subscriber registered
 * for that key.
 */
package ar.com.soltator.ezturnscast.utils;

import android.util.Pair;

import ar.com.soltator.ezturnscast.database.CallEvent;
import ar.com.soltator.ezturnscast.database.VisitorEvent;

import app.printing.Callback;

import java.util.Set;

class CallEventDispatch implements Callback<VisitorEvent> {

    final CallEventListener listener;
    final CallEvent callEvent;

    CallEventDispatch(CallEventListener listener, CallEvent callEvent) {
        this.listener = listener;
        this.callEvent = callEvent;
    }

    @Override
    public void call(VisitorEvent visitorEvent) {
        Pair pair = new Pair(callEvent, visitorEvent);
        listener.store.callPairs.put(listener.pairKey, pair);
        Set<Callback<Pair<?, ?>>> callbacks =
                listener.store.pairSubscribers.get(listener.pairKey);
        // With no subscribers registered for the key, the pair is only stored.
        if (callbacks != null) {
            for (Callback<Pair<?, ?>> callback : callbacks)
                callback.call(pair);
        }
    }
}
