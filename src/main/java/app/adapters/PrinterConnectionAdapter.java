/*
 * Lists five printer connection types for a dropdown, each row an icon and a name from the
 * printer_types string array. The icon set depends on whether the billing state holds any SKU. A
 * callback registered in the constructor redraws the rows when that state changes, until
 * unsubscribe removes it. isTypeLocked answers from the legacy-user flag instead.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ar.com.soltator.ezturnscast.R;
import app.billing.BillingManager;
import app.printing.Callback;

import markers.AppDialogMarker;

public class PrinterConnectionAdapter extends BaseAdapter implements AppDialogMarker {
    /**
     * Shown without an SKU; same order as standardIcons, printerTypeIds and the printer_types
     * array.
     */
    private static final int[] premiumIcons =
    {
            R.drawable.ic_ticket_printer_off,
            R.drawable.ic_bluetooth_premium,
            R.drawable.ic_access_point_network_premium,
            R.drawable.ic_serial_port_premium,
            R.drawable.ic_usb_premium
    };

    private static final int[] standardIcons =
    {
            R.drawable.ic_ticket_printer_off,
                    R.drawable.ic_bluetooth,
                    R.drawable.ic_access_point_network,
                    R.drawable.ic_serial_port,
                    R.drawable.ic_usb
    };

    /**
     * Ids equal positions, so getItem and getItemId both give the row index.
     */
    public static final int[] printerTypeIds = new int[] {0, 1, 2, 3, 4};
    private final Activity activity;
    private final BillingManager state;

    public PrinterConnectionAdapter(Activity activity, BillingManager premiumState)
    {
        this.activity = activity;
        this.state = premiumState;
        // Must be balanced by unsubscribe, or the billing state keeps a reference to this adapter.
        this.state.addCallback(dataListener);
    }

    public static View createItemView(Context context, int position, View convertView, ViewGroup parent, BillingManager premiumState) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_printer_connection, parent, false);
        ImageView iv = v.findViewById(R.id.img_item);
        TextView tv = v.findViewById(R.id.txt_item);

        // True when any SKU is held, which selects standardIcons.
        boolean standard = premiumState.hasAnySku();

        iv.setImageResource(standard ? standardIcons[position] : premiumIcons[position]);
        tv.setText(context.getResources().getStringArray(R.array.printer_types)[position]);

        return v;
    }

    public void unsubscribe()
    {
        state.removeCallback(dataListener);
    }

    private final Callback<Void> dataListener = new Callback<Void>()
    {
        @Override
        public void call(Void object)
        {
            notifyDataSetChanged();
        }
    };

    @Override
    public int getCount()
    {
        return premiumIcons.length;
    }

    @Override
    public Object getItem(int position) {
        return printerTypeIds[position];
    }

    @Override
    public long getItemId(int position) {
        return printerTypeIds[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createItemView(activity, position, convertView, parent, state);

    }

    public boolean isTypeLocked(int type)
    {
        // Every type except 0 is locked for a non-legacy user, and a null state locks nothing. For
        // example, type 2 for a non-legacy user gives true.
        return type > 0 && state != null && !state.isLegacyUser();
    }
}
