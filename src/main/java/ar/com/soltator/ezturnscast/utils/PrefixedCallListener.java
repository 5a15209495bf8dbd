/*
 * Listens to call events and publishes each added or changed one as a (call, visitor) pair under a
 * single string key. The check-in test and the visitor lookup use each event's own servicePrefix
 * rather than a fixed prefix. With check-in on, PrefixedCallDispatch finishes the work once the
 * visitor is found. Otherwise the pair gets a null visitor and is stored and published here
 * directly.
 */
package ar.com.soltator.ezturnscast.utils;

import android.util.Pair;

import ar.com.soltator.ezturnscast.database.CallEvent;
import ar.com.soltator.ezturnscast.database.VisitorEvent;

import app.printing.Callback;

import com.google.firebase.database.DataSnapshot;

import java.util.Set;

import listeners.ChildListenerAdapter;

class PrefixedCallListener extends ChildListenerAdapter {

    final UserDataStore store;
    final String pairKey;

    PrefixedCallListener(UserDataStore store, String pairKey) {
        this.store = store;
        this.pairKey = pairKey;
    }

    @Override
    public void onChildAdded(DataSnapshot dataSnapshot, String s) {
        CallEvent callEvent = dataSnapshot.getValue(CallEvent.class);
        if (callEvent != null) {
            // Subscribers receive the event with its database key taken from the snapshot.
            callEvent.eventKey = dataSnapshot.getKey();
            if (store.isCheckInEnabled(callEvent.servicePrefix)) {
                store.findVisitorByNumber(callEvent.servicePrefix, callEvent.number,
                        new PrefixedCallDispatch(this, callEvent));
            } else {
                Pair pair = new Pair(callEvent, null);
                store.latestCallPairs.put(pairKey, pair);
                Set<Callback<Pair<CallEvent, VisitorEvent>>> callbacks =
                        store.callSubscribers.get(pairKey);
                // Without subscribers, the pair is still kept as the latest for this key.
                if (callbacks != null) {
                    for (Callback<Pair<CallEvent, VisitorEvent>> callback : callbacks)
                        callback.call(pair);
                }
            }
        }
    }

    @Override
    public void onChildChanged(DataSnapshot dataSnapshot, String s) {
        super.onChildChanged(dataSnapshot, s);
        // A change re-runs the add path, replacing the latest pair for this key and notifying
        // subscribers again.
        onChildAdded(dataSnapshot, s);
    }

    @Override
    public void onChildRemoved(DataSnapshot dataSnapshot) {
        // Removed events are only decoded; the stored pair and subscribers are left unchanged.
        CallEvent callEvent = dataSnapshot.getValue(CallEvent.class);
        if (callEvent != null) {
            callEvent.eventKey = dataSnapshot.getKey();
        }
    }
}
