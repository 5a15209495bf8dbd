/*
 * Watches call events for one service prefix and turns each added or changed child into a (call,
 * visitor) pair. When check-in is enabled for the prefix, the visitor is looked up by the call's
 * number and CallEventDispatch finishes asynchronously. Otherwise the pair is built at once with a
 * null visitor. Either way the pair replaces the one stored under pairKey and is pushed to that
 * key's subscribers.
 */
package ar.com.soltator.ezturnscast.utils;

import android.util.Pair;

import ar.com.soltator.ezturnscast.database.CallEvent;
import ar.com.soltator.ezturnscast.database.VisitorEvent;

import app.printing.Callback;

import com.google.firebase.database.DataSnapshot;

import java.util.Set;

import listeners.ChildListenerAdapter;

class CallEventListener extends ChildListenerAdapter {

    final UserDataStore store;
    final String prefix;
    final Pair pairKey;

    CallEventListener(UserDataStore store, String prefix, Pair pairKey) {
        this.store = store;
        this.prefix = prefix;
        this.pairKey = pairKey;
    }

    @Override
    public void onChildAdded(DataSnapshot dataSnapshot, String s) {
        CallEvent callEvent = dataSnapshot.getValue(CallEvent.class);
        if (callEvent != null) {
            // Subscribers receive the event with its database key taken from the snapshot.
            callEvent.eventKey = dataSnapshot.getKey();
            if (store.isCheckInEnabled(prefix)) {
                store.findVisitorByNumber(prefix, callEvent.number,
                        new CallEventDispatch(this, callEvent));
            } else {
                Pair pair = new Pair(callEvent, null);
                store.callPairs.put(pairKey, pair);
                Set<Callback<Pair<?, ?>>> callbacks =
                        store.pairSubscribers.get(pairKey);
                if (callbacks != null) {
                    for (Callback<Pair<?, ?>> callback : callbacks)
                        callback.call(pair);
                }
            }
        }
    }

    @Override
    public void onChildChanged(DataSnapshot dataSnapshot, String s) {
        super.onChildChanged(dataSnapshot, s);
        // A changed child goes through the same path as a new one, so an edit re-publishes the
        // pair and replaces the stored one.
        onChildAdded(dataSnapshot, s);
    }

    @Override
    public void onChildRemoved(DataSnapshot dataSnapshot) {
        // Removals only decode the event; nothing is stored or published for them.
        CallEvent callEvent = dataSnapshot.getValue(CallEvent.class);
        if (callEvent != null) {
            callEvent.eventKey = dataSnapshot.getKey();
        }
    }
}
