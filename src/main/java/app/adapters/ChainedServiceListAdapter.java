/*
 * Backs a list of checkboxes, one per chained service, and lets the user toggle each service's
 * enabled flag. A change is written straight into the item object held in the list passed to the
 * constructor, so the caller reads the result from its own list and no callback is involved. Items
 * are Parcelable, so the list can be written to a Parcel and rebuilt, enabled flags included.
 */
package app.adapters;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import ar.com.soltator.ezturnscast.R;

import java.util.List;

public class ChainedServiceListAdapter extends ArrayAdapter<ChainedServiceListAdapter.ChainedServiceItem> {
    private final int itemLayout;
    private final Context context;
    /**
     * This is the caller's list itself. Count, lookup and toggling all go through it, so items
     * added to or changed in this list by the caller show up on the next redraw.
     */
    private final List<ChainedServiceItem> services;


    /**
     * The sort order is carried through the parcel round trip.
     */
    public static class ChainedServiceItem implements Parcelable {
        private final String serviceId;
        private final String title;
        private final int sortOrder;
        private boolean enabled;

        public ChainedServiceItem(String serviceId, String title, int order, boolean enabled) {
            this.serviceId = serviceId;
            this.title = title;
            this.sortOrder = order;
            this.enabled = enabled;
        }

        public String getTitle () {
            return title;
        }

        public String getServiceId() {
            return serviceId;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags){
            dest.writeString(this.serviceId);
            dest.writeString(this.title);
            dest.writeInt(this.sortOrder);
            // The boolean is written as one byte, 1 or 0. The Parcel constructor reads the four
            // values back in exactly this order, so the two must be changed together.
            dest.writeByte((byte) (this.enabled ? 1 : 0));
        }

        public static final Creator<ChainedServiceItem> CREATOR = new Creator<ChainedServiceItem>() {
            public ChainedServiceItem createFromParcel(Parcel source) {
                return new ChainedServiceItem(source);
            }
            public ChainedServiceItem[] newArray(int size) {
                return new ChainedServiceItem[size];
            }
        };

        protected ChainedServiceItem(Parcel source) {
            this.serviceId = source.readString();
            this.title = source.readString();
            this.sortOrder = source.readInt();
            // Any nonzero byte reads back as enabled.
            this.enabled = source.readByte() != 0;
        }
    }

    public ChainedServiceListAdapter(Context context, int resource, List<ChainedServiceItem> services) {
        super(context, resource, services);

        this.context = context;
        this.itemLayout = resource;
        this.services = services;
    }

    @Override
    public int getCount () {
        return services.size();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View v = view;
        // A recycled row view is reused as is. Only when none is given is the layout id passed to
        // the constructor inflated.
        if (v == null) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            v = inflater.inflate(this.itemLayout, null);
        }

        CheckBox serviceEnabledCheckBox = (CheckBox)v.findViewById(R.id.chb_chained_service_enabled);

        final ChainedServiceItem item = services.get(position);

        // The old listener is detached first. Otherwise setChecked on a recycled row would fire
        // the listener of the item that row showed before and flip that item's flag.
        serviceEnabledCheckBox.setOnCheckedChangeListener(null);
        serviceEnabledCheckBox.setChecked(item.isEnabled());
        serviceEnabledCheckBox.setText(item.getTitle());
        serviceEnabledCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) -> setServiceChecked(item, compoundButton, isChecked));

        return v;
    }

    /**
     * Only the item's flag changes. The list is not redrawn, since the checkbox already shows the
     * new state.
     */
    private static void setServiceChecked(ChainedServiceItem item, CompoundButton compoundButton, boolean isChecked) {
        item.setEnabled(isChecked);
    }
}
