/*
 * Shows the cast routes of one cast category in a RecyclerView and reports list changes and taps
 * to a CastDeviceListener. The constructor fills the map from the routes the MediaRouter already
 * knows and notifies the listener once. It then registers a callback filtered to the same
 * category, so each later route addition, removal or change updates the map, fires the matching
 * RecyclerView notification and notifies the listener again. Binding turns a position into a key
 * by walking the sorted key set. stopDiscovery is the only place here that unregisters the
 * callback.
 */
package app.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ar.com.soltator.ezturnscast.CastOptionsProvider;
import ar.com.soltator.ezturnscast.R;

import com.google.android.gms.cast.CastMediaControlIntent;

import markers.AppDialogMarker;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Lists cast routes in a TreeMap keyed by route.getId(). Adapter positions therefore follow the keys'
 * sorted order, and each position is recomputed from the key set on every change.
 */
public class CastDeviceAdapter extends RecyclerView.Adapter<CastDeviceAdapter.CastDeviceViewHolder> implements AppDialogMarker {

    private final CastDeviceListener listener;
    TreeMap<String, MediaRouter.RouteInfo> devices = new TreeMap<>();
    private MediaRouter router;

    public interface CastDeviceListener {
        void onDevicesChanged(Map<String, MediaRouter.RouteInfo> devices);
        void onDeviceSelected(MediaRouter.RouteInfo device);
    }

    public CastDeviceAdapter(Activity activity, CastDeviceListener listener) {
        this.router = MediaRouter.getInstance(activity);
        this.listener = listener;

        // Of the routes present at construction, only routes of that category are
        // kept.
        String applicationId = CastMediaControlIntent.categoryForCast(CastOptionsProvider.getCurrentAppID());
        List<MediaRouter.RouteInfo> availableRoutes = router.getRoutes();

        for (MediaRouter.RouteInfo route : availableRoutes) {
            if (route.supportsControlCategory(applicationId)) {
                devices.put(route.getId(), route);
            }
        }

        // The listener receives the live map field itself, not a copy, before any callback is
        // registered, so it must be usable by the time the adapter is constructed.
        this.listener.onDevicesChanged(devices);

        // The selector uses the same category as the filter above, so later callbacks cover routes
        // of that category.
        router.addCallback(
                new MediaRouteSelector.Builder()
                        .addControlCategory(applicationId)
                        .build(),
                routeCallback,
                1
        );
    }

    public void stopDiscovery() {
        router.removeCallback(routeCallback);
    }

    /**
     * Although this field is declared below the constructor, its initializer runs before the
     * constructor body, so it is non-null when passed to addCallback.
     */
    MediaRouter.Callback routeCallback = new MediaRouter.Callback() {

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            String key = route.getId();
            devices.put(key, route);
            // The index is read after the put so that it is the new key's sorted slot: with keys
            // "a" and "c", adding "b" gives index 1.
            int index = new LinkedList<>(devices.keySet()).indexOf(key);
            notifyItemInserted(index);
            listener.onDevicesChanged(devices);
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            String key = route.getId();
            // The index has to be read before the key is removed, because afterwards indexOf would
            // return -1.
            int index = new LinkedList<>(devices.keySet()).indexOf(key);
            devices.remove(key);
            notifyItemRemoved(index);
            listener.onDevicesChanged(devices);
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            String key = route.getId();
            // Putting under the same id replaces the stored route but keeps the key, so the row
            // stays in place and only that row is rebound.
            devices.put(key, route);
            int index = new LinkedList<>(devices.keySet()).indexOf(key);
            notifyItemChanged(index);
            listener.onDevicesChanged(devices);
        }
    };

    @Override
    public int getItemCount() {
        return devices.size();
    }

    @Override
    public CastDeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cast_device, parent, false);
        return new CastDeviceViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(CastDeviceViewHolder holder, int position) {
        // The key list is rebuilt on each bind, in the same sorted order used for the notify
        // indexes, so positions and rows stay in step.
        String key = new LinkedList<>(devices.keySet()).get(position);
        MediaRouter.RouteInfo route =  devices.get(key);

        if (route != null) {
            holder.nameText.setText(route.getName());
            holder.descriptionText.setText(route.getDescription());
        } else {
            holder.nameText.setText(R.string.unnamed);
            holder.descriptionText.setText("");
        }

        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap reports the route captured when this row was bound.
                listener.onDeviceSelected(route);
            }
        });
    }

    public static class CastDeviceViewHolder extends RecyclerView.ViewHolder {

        View view;
        TextView nameText;
        TextView descriptionText;

        public CastDeviceViewHolder(View itemView) {
            super(itemView);

            view = itemView;

            nameText = (TextView) itemView.findViewById(R.id.tv_device_name);
            descriptionText = (TextView) itemView.findViewById(R.id.tv_device_description);
        }
    }

}
