/*
 * Lists services from UserDataStore in a RecyclerView, each row showing its name, a colour ribbon
 * and a checkbox for whether it is in the Settings managed-services set. The constructor registers
 * with EventBus, the store's services callback and the managed-services listener. Each bind adds a
 * per-row options callback, which is tracked so that either onViewRecycled or
 * onDetachedFromRecyclerView can remove it. Detaching the adapter undoes every registration.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ar.com.soltator.ezturnscast.R;
import ar.com.soltator.ezturnscast.utils.UserDataStore;
import ar.com.soltator.ezturnscast.utils.Settings;

import app.data.ServiceNumberMaps;

import app.printing.Callback;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import markers.AppDialogMarker;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import listeners.ChildListenerAdapter;
import listeners.ValueListenerAdapter;

public class ServiceListAdapter extends RecyclerView.Adapter<ServiceListAdapter.ServiceViewHolder>
    implements AppDialogMarker {
  private final Settings settings;
  private Callback<String> onServiceSelected = null;
  /**
   * Rebinds all rows when the managed set changes, so the checkboxes follow the settings.
   */
  private final Callback<Set<String>> favoritesListener = new Callback<Set<String>>() {
    @Override public void call(Set<String> param) {
      notifyDataSetChanged();
    }
  };
  /**
   * Replaces the whole list with a freshly sorted copy of the incoming map and rebinds every row.
   */
  private final Callback<Map<String, Map<String, Object>>> servicesListener
      = new Callback<Map<String, Map<String, Object>>>() {
    @Override
    public void call(Map<String, Map<String, Object>> param) {
      services = toSortedList(param);
      notifyDataSetChanged();
    }
  };
  /**
   * These counts are filled from the ServiceNumberMaps event.
   */
  private Map<String, Long> activeCounts;
  private Map<String, Long> totalCounts;
  private List<Map<String, Object>> services;
  /**
   * Options callbacks that are still registered from binds, so detaching can remove any that were
   * never recycled.
   */
  private final Set<Callback<Map<String, Object>>> optionsCallbacks = new HashSet<>();

  public ServiceListAdapter(Settings settings, Callback<String> onServiceSelected) {
    this.settings = settings;
    this.onServiceSelected = onServiceSelected;
    // Because the subscriber is sticky, registering here delivers the last posted
    // ServiceNumberMaps at once if one exists.
    EventBus.getDefault().register(this);
    if (UserDataStore.instance != null) {
      UserDataStore.instance.addServicesCallback(servicesListener);
    }
    settings.addManagedServicesListener(favoritesListener);
  }

  /**
   * A null map gives an empty list. Each entry's key is stored under "prefix" before putAll, so a
   * "prefix" field in the value map overwrites it. Sorting ignores case, and a pair with any null
   * prefix compares as equal (0).
   */
  private static List<Map<String, Object>> toSortedList(Map<String, Map<String, Object>> data) {
    List<Map<String, Object>> result = new LinkedList<>();
    if (data != null) {
      for (Map.Entry<String, Map<String, Object>> entry : data.entrySet()) {
        Map<String, Object> enhanced = new HashMap<>();
        enhanced.put("prefix", entry.getKey());
        enhanced.putAll(entry.getValue());
        result.add(enhanced);
      }
      Collections.sort(result, new Comparator<Map<String, Object>>() {
        @Override
        public int compare(Map<String, Object> s1, Map<String, Object> s2) {
          String prefix1 = (String) s1.get("prefix");
          String prefix2 = (String) s2.get("prefix");

          return prefix1 != null && prefix2 != null ? prefix1.compareToIgnoreCase(prefix2) : 0;
        }
      });
    }
    return result;
  }

  @Override public int getItemCount() {
    return services == null ? 0 : services.size();
  }

  @Override public void onBindViewHolder(final ServiceViewHolder holder, final int pos) {
    // Skips binding when the store is gone or the position is past the current list, leaving the
    // row's old content in place.
    if (UserDataStore.instance == null || services == null || pos >= services.size()) return;

    final Map<String, Object> data = services.get(pos);
    final String prefix = (String) data.get("prefix");
    final String name = (String) data.get("name");
    holder.nameText.setText(name);
    // The checked state is set before this bind attaches its change listener, so restoring it does
    // not write back to the settings.
    holder.checkBox.setChecked(settings.getManagedServices().contains(prefix));
    holder.colorRibbon
        .setBackgroundColor(UserDataStore.instance.getServiceColor(prefix));

    // Re-colours the ribbon whenever options change. It is registered per bind and removed in
    // onViewRecycled or when the adapter is detached.
    holder.valueListener = new Callback<Map<String, Object>>() {
      @Override
      public void call(Map<String, Object> param) {
        if (UserDataStore.instance != null) {
          holder.colorRibbon
              .setBackgroundColor(UserDataStore.instance.getServiceColor(prefix));
        }
      }
    };
    UserDataStore.instance.addOptionsCallback(holder.valueListener);
    optionsCallbacks.add(holder.valueListener);

    // Ticking adds this row's prefix to the managed services, and unticking removes it.
    holder.checkBox
        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            if (isChecked) {
              settings.addManagedService(prefix);
            } else {
              settings.removeManagedService(prefix);
            }
          }
        });
    holder.menuButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Hands the row's prefix to the selection callback given in the constructor or by
        // setOnServiceSelected.
        onServiceSelected.call(prefix);
      }
    });
  }

  @Override
  public ServiceViewHolder onCreateViewHolder(ViewGroup parent, int i) {
    View v = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.card_service_list, parent, false);
    return new ServiceViewHolder(v);
  }

  @Override
  public void onViewRecycled(ServiceViewHolder holder) {
    // The listener is cleared first so a later reset of the checkbox cannot change the settings
    // for the old prefix.
    holder.checkBox.setOnCheckedChangeListener(null);

    // Each listener pair is released only when both the source and the listener are set. Both are
    // then cleared, so a second recycle does nothing.
    if (holder.activeQuery != null && holder.queryListener != null) {
      holder.activeQuery.removeEventListener(holder.queryListener);
      holder.queryListener = null;
      holder.activeQuery = null;
    }

    if (holder.databaseRef != null && holder.databaseListener != null) {
      holder.databaseRef.removeEventListener(holder.databaseListener);
      holder.databaseListener = null;
      holder.databaseRef = null;
    }

    if (UserDataStore.instance != null && holder.valueListener != null) {
      UserDataStore.instance.removeOptionsCallback(holder.valueListener);
      optionsCallbacks.remove(holder.valueListener);
      holder.valueListener = null;
    }
    super.onViewRecycled(holder);
  }

  @SuppressLint("RestrictedApi")
  public void setOnServiceSelected(Callback<String> onServiceSelected) {
    this.onServiceSelected = onServiceSelected;
  }

  /**
   * Undoes every registration from the constructor plus all options callbacks still tracked, then
   * empties the tracking set.
   */
  @Override public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
    if (UserDataStore.instance != null) {
      UserDataStore.instance.removeServicesCallback(servicesListener);
      for (Callback<Map<String, Object>> callback : optionsCallbacks) {
        UserDataStore.instance.removeOptionsCallback(callback);
      }
    }
    optionsCallbacks.clear();
    EventBus.getDefault().unregister(this);
    settings.removeManagedServicesListener(favoritesListener);
    super.onDetachedFromRecyclerView(recyclerView);
  }

  /**
   * Delivered on the main thread because it calls notifyDataSetChanged. Being sticky, it also
   * receives the latest event at registration.
   */
  @Subscribe(threadMode = ThreadMode.MAIN, sticky = true) public void onServicesNumbersUpdateEvent(
      ServiceNumberMaps data) {
    activeCounts = data.getServices();
    totalCounts = data.getCustomers();
    notifyDataSetChanged();
  }

  /**
   * Besides the row views, the holder keeps database listener fields that onViewRecycled detaches
   * and nulls.
   */
  static class ServiceViewHolder extends RecyclerView.ViewHolder {
    View root;
    View contentView;

    View colorRibbon;
    TextView nameText;
    ImageButton menuButton;
    CheckBox checkBox;

    DatabaseReference databaseRef;
    ValueListenerAdapter databaseListener;

    Query activeQuery;
    ChildListenerAdapter queryListener;
    Callback<Map<String, Object>> valueListener = null;

    ServiceViewHolder(View itemView) {
      super(itemView);
      this.root = itemView;
      this.contentView = itemView.findViewById(R.id.itemView);
      this.colorRibbon = itemView.findViewById(R.id.service_color_ribbon);
      this.nameText = (TextView) itemView.findViewById(R.id.name);
      this.menuButton = (ImageButton) itemView.findViewById(R.id.service_menu_button);
      this.checkBox = (CheckBox) itemView.findViewById(R.id.service_check);
    }
  }
}
