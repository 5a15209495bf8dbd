/*
 * Shows the services that have check-in as a checkbox list and tracks which are selected.
 * servicesListener fills the list whenever UserDataStore reports service changes. The selection
 * starts as every check-in service minus an excluded set, through refreshSelection.
 * selectionListener gets the full count from refreshSelection and the constructor, but checkbox
 * taps only report the moves to 1 and to 0. Callers read the result as a set, its complement, or a
 * comma-separated string.
 */
package app.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.soltator.ezturnscast.R;
import app.printing.Callback;
import ar.com.soltator.ezturnscast.utils.Settings;
import ar.com.soltator.ezturnscast.utils.UserDataStore;

import com.google.android.material.checkbox.MaterialCheckBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import markers.AppDialogMarker;

public class ServiceOfferAdapter extends RecyclerView.Adapter<ServiceOfferAdapter.ServiceOfferHolder> implements AppDialogMarker {
    private final Activity activity;
    private final Settings settings;

    /**
     * Service keys, kept sorted; empty until servicesListener first runs.
     */
    private List<String> serviceNames = new LinkedList<>();
    private Callback<Integer> selectionListener;
    private Set<String> selectedServices = new HashSet<>();


    private final Callback<Map<String, Map<String, Object>>> servicesListener = new Callback<Map<String, Map<String, Object>>>() {
        @Override
        public void call(Map<String, Map<String, Object>> servicesMap) {
            if (UserDataStore.instance != null) {
                // Sorted in plain String order, which is case-sensitive.
                serviceNames = new ArrayList<>(UserDataStore.instance.getServicesWithCheckIn().keySet());
                Collections.sort(serviceNames);
                notifyDataSetChanged();
            }
        }
    };

    static class ServiceOfferHolder extends RecyclerView.ViewHolder {
        MaterialCheckBox checkBox;
        View itemView;

        ServiceOfferHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            ConstraintLayout layout = itemView.findViewById(R.id.ly_service_offered_item);
            checkBox = itemView.findViewById(R.id.chb_service_offered);
        }
    }

    public ServiceOfferAdapter(Activity activity, Callback<Integer> selectionListener) {
        this(activity, false, null, selectionListener);
    }

    public int getItemCount() {
        return serviceNames.size();
    }

    public void refreshSelection(Set<String> excluded) {
        // Requires UserDataStore.instance to be non-null. A new set replaces the old one, so a set
        // obtained earlier from getSelectedServices no longer follows the selection.
        selectedServices = new HashSet<>(UserDataStore.instance.getServicesWithCheckIn().keySet());
        if (excluded != null) {
            selectedServices.removeAll(excluded);
        }
        selectionListener.call(selectedServices.size());
        notifyDataSetChanged();
    }

    public Set<String> getUnselectedServices() {
        // Every listed key that is not currently selected.
        Set<String> unselectedServices = new HashSet<>(serviceNames);
        unselectedServices.removeAll(selectedServices);
        return unselectedServices;
    }

    public Set<String> getSelectedServices() {
        // Returns the live set, so changes made by the caller alter the adapter's selection.
        return selectedServices;
    }

    /**
     * Joins with commas and no trailing comma. For example, {a, b} gives "a,b" or "b,a", since
     * HashSet order is not defined; an empty set gives an empty string.
     */
    public String getSelectedServicesCsv() {
        StringBuilder result = new StringBuilder();
        int i = 0;
        for (String s : selectedServices) {
            if (i < selectedServices.size() - 1) {
                result.append(s);
                result.append(",");
            }
            else {
                result.append(s);
            }
            ++i;
        }

        return result.toString();
    }

    public ServiceOfferAdapter(Activity activity, boolean allSelected, Set<String> excluded, Callback<Integer> selectionListener) {
        new Comparator<Pair<String, Map<String, Object>>>() {
            @Override
            public int compare(Pair<String, Map<String, Object>> o1, Pair<String, Map<String, Object>> o2) {
                String k1 = o1.first;
                String k2 = o2.first;
                Map<String, Integer> orderMap = ServiceOfferAdapter.this.settings.getServiceButtonsOrder();

                if (orderMap.containsKey(k1) && orderMap.containsKey(k2)) {
                    return orderMap.get(k2).compareTo(orderMap.get(k1));
                }

                if (orderMap.containsKey(k1) && !orderMap.containsKey(k2)) {
                    return -1;
                }

                if (!orderMap.containsKey(k1) && orderMap.containsKey(k2)) {
                    return 1;
                }

                return k1.compareToIgnoreCase(k2);
            }
        };

        this.activity = activity;
        this.selectionListener = selectionListener;
        settings = Settings.instance;

        // Reports 0 first, since the selection is still empty; refreshSelection below then reports
        // the real count when a store exists.
        selectionListener.call(selectedServices.size());

        if (UserDataStore.instance != null) {
            UserDataStore.instance.addServicesCallback(servicesListener);
            refreshSelection(excluded);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // Stops the list updates registered in the constructor.
        if (UserDataStore.instance != null) {
            UserDataStore.instance.removeServicesCallback(servicesListener);
        }
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(@NonNull ServiceOfferAdapter.ServiceOfferHolder holder, int position) {
        final String name = serviceNames.get(position);

        // Cleared before setChecked, so rebinding a recycled holder does not fire the previous
        // row's listener and change its selection.
        holder.checkBox.setOnCheckedChangeListener(null);

        activity.getResources().getColor(R.color.primary_light);

        String buttonName = "";

        if (UserDataStore.instance != null) {
            // The label comes from the store's name map by key; without a store it stays empty.
            buttonName = (String) UserDataStore.instance.getServiceNameMap().get(name);
            UserDataStore.instance.getServiceColor(name);
        }

        Drawable d = activity.getResources().getDrawable(R.drawable.ic_enqueue_arrow).mutate();
        d.setColorFilter(0xFF000000, PorterDuff.Mode.SRC_ATOP);

        holder.checkBox.setText(buttonName);
        holder.checkBox.setTextColor(Color.BLACK);
        // Checked state always comes from selectedServices, so recycled rows show the right state.
        holder.checkBox.setChecked(selectedServices.contains(name));

        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    selectedServices.add(name);
                    // Only the change from none to one is reported. For example, checking a third
                    // box with two already selected calls nothing, and the count itself is not
                    // sent.
                    if (selectedServices.size() == 1) {
                        selectionListener.call(1);
                    }

                }
                else {
                    selectedServices.remove(name);
                    // Likewise, only reaching empty is reported, as 0.
                    if (selectedServices.isEmpty()) {
                        selectionListener.call(0);
                    }
                }

            }
        });
    }

    @NonNull
    @Override
    public ServiceOfferAdapter.ServiceOfferHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_service_offer_list, parent, false);
        return new ServiceOfferHolder(v);
    }

}
