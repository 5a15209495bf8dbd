/*
 * Second step of loading services. For each color entry whose key is a known service prefix, it
 * stores the string as that service's "color", then hands the completed services map to the
 * loader's callback. Colors for unknown prefixes are ignored.
 */
package ar.com.soltator.ezturnscast.utils;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.Map;

class ServiceColorListener implements ValueEventListener {

    final ServiceColorsLoader loader;
    final Map services;

    ServiceColorListener(ServiceColorsLoader loader, Map services) {
        this.loader = loader;
        this.services = services;
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
            String key = snapshot.getKey();
            if (services.containsKey(key)) {
                String value = snapshot.getValue(String.class);
                ((Map)services.get(key)).put("color", value);
            }
        }
        loader.callback.call(services);
    }

    /**
     * A cancelled color read never reaches the callback.
     */
    @Override
    public void onCancelled(DatabaseError databaseError) {
    }
}
