/*
 * Builds a map of services from a snapshot whose children are prefix-to-name strings. Each child
 * becomes a map with "prefix" and "name", keyed by the prefix. It then reads
 * config/options/serviceColors once under rootRef, and ServiceColorListener adds the colors and
 * delivers the result, so the callback runs only after both reads.
 */
package ar.com.soltator.ezturnscast.utils;

import app.printing.Callback;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

class ServiceColorsLoader implements ValueEventListener {
    final DatabaseReference rootRef;
    final Callback callback;

    ServiceColorsLoader(UserDataStore store, DatabaseReference rootRef, Callback callback) {
        this.rootRef = rootRef;
        this.callback = callback;
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        Map services = new HashMap();
        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
            String key = snapshot.getKey();
            String value = snapshot.getValue(String.class);
            Map service = new HashMap();
            service.put("prefix", key);
            service.put("name", value);
            services.put(key, service);
        }
        rootRef.child("config/options/serviceColors")
                .addListenerForSingleValueEvent(new ServiceColorListener(this, services));
    }

    /**
     * Cancellation ends the load without calling the callback.
     */
    @Override
    public void onCancelled(DatabaseError databaseError) {
    }
}
