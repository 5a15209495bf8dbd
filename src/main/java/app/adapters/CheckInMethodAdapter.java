/*
 * Supplies the four check-in method choices for a dropdown, each row showing an icon and the
 * method's name. The icon set is switched by whether the local store reports any SKU held. The
 * constructor fills the static two-row labels table with icon-prefixed text and registers
 * dataListener with that store, so rows redraw when its state changes; unsubscribe removes the
 * listener again. The filter never narrows the list and only turns a chosen method id back into
 * its label, while getIdForLabel maps such label text back to the id. isItemLocked tells which
 * rows are locked while no SKU is held.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DrawableMarginSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import ar.com.soltator.ezturnscast.App;
import ar.com.soltator.ezturnscast.R;
import app.billing.BillingManager;
import app.printing.Callback;
import ar.com.soltator.ezturnscast.utils.UserDataStore;

import java.lang.reflect.Array;

import compat.DrawableUtils;
import markers.AppDialogMarker;

public class CheckInMethodAdapter extends BaseAdapter implements Filterable, AppDialogMarker {

    /**
     * Shown when no SKU is held. Kept in the same order and length as standardIcons,
     * checkInMethodIds and the check_in_methods string array, since all are read by the same
     * position.
     */
    private static final int[] premiumIcons =
            {
                    R.drawable.ic_ticket_dispenser,
                    R.drawable.ic_ticket,
                    R.drawable.ic_keyboard_premium,
                    R.drawable.ic_keyboard_ticket_premium
            };

    private static final int[] standardIcons =
            {
                    R.drawable.ic_ticket_dispenser,
                    R.drawable.ic_ticket,
                    R.drawable.ic_keyboard,
                    R.drawable.ic_keyboard_ticket
            };

    /**
     * Position i of the dropdown maps to checkInMethodIds[i]; getItem returns these values and
     * getIdForLabel answers with them.
     */
    public static final Long[] checkInMethodIds = new Long[]
            {
                    UserDataStore.checkInOff,
                    UserDataStore.checkInWindow,
                    UserDataStore.checkInQueue,
                    UserDataStore.checkInTicket
            };


    // Row 0 holds the labels with premium icons, row 1 the labels with standard icons.
    private static final CharSequence[][] labels =
            (CharSequence[][]) Array.newInstance(CharSequence.class, 2, checkInMethodIds.length);
    private final Activity activity;
    private final BillingManager premiumState;

    /**
     * Fired by the billing store on a state change; redrawing lets getView pick the other icon
     * set.
     */
    private final Callback<Void> dataListener = new Callback<Void>()
    {
        @Override
        public void call(Void object)
        {
            notifyDataSetChanged();
        }
    };

    private final Filter labelFilter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // The item is one of the Long ids from getItem, and its int value is used directly as
            // the column into labels.
            int idx = ((Long)resultValue).intValue();
            // Row 1 (standard icons) once any SKU is held, row 0 (premium icons) otherwise, the
            // same choice getIdForLabel makes.
            int i = UserDataStore.getLocalStore().hasAnySku() ? 1 : 0;
            return labels[i][idx];
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Returning null and publishing nothing leaves the list unchanged for any typed text.
            return null;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) { }
    };

    public CheckInMethodAdapter(Activity activity)
    {
        this.activity = activity;
        premiumState = UserDataStore.getLocalStore();
        // Must be balanced by unsubscribe; until then the store holds this adapter through
        // dataListener.
        premiumState.addCallback(dataListener);

        // labels is static, so each new adapter rebuilds the one table shared by every instance.
        String[] checkInMethods = App.getAppContext().getResources().getStringArray(R.array.check_in_methods);
        for (int i = 0; i < labels[0].length; ++i) {
            // Both variants carry two leading spaces, so their toString text, e.g. "  Name" for a
            // resource entry "Name", is what getIdForLabel must be given.
            labels[0][i] = new SpannableString("  " + checkInMethods[i]);
            Drawable d = DrawableUtils.getDrawable(App.getAppContext().getResources(), premiumIcons[i], null);
            // A missing drawable leaves the label as plain text rather than failing.
            if (d != null) {
                // Bounds are set to the intrinsic size before the span is attached, since a
                // drawable with empty bounds draws nothing.
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                ((SpannableString)labels[0][i]).setSpan(new DrawableMarginSpan(d, 0), 0, labels[0][i].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            labels[1][i] = new SpannableString("  " + checkInMethods[i]);
            d = DrawableUtils.getDrawable(App.getAppContext().getResources(), standardIcons[i], null);
            if (d != null) {
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                ((SpannableString)labels[1][i]).setSpan(new DrawableMarginSpan(d, 0), 0, labels[1][i].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    public void unsubscribe()
    {
        premiumState.removeCallback(dataListener);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0; the method id is available through getItem.
        return 0;
    }

    @Override
    public Filter getFilter() {
        return labelFilter;
    }

    @Override
    public int getCount() {
        // Four rows, one per entry of the icon and id arrays.
        return premiumIcons.length;
    }

    @Override
    public Object getItem(int position) {
        return checkInMethodIds[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createItemView(activity, position, convertView, parent, premiumState);
    }

    public static View createItemView(Context context, int position, View convertView, ViewGroup parent, BillingManager premiumState)
    {
        // Static, so the billing state is passed in rather than read from a field; each call
        // inflates a fresh row.
        View v = LayoutInflater.from(context).inflate(R.layout.item_with_left_image_list, parent, false);
        ImageView iv = v.findViewById(R.id.img_item);
        TextView tv = v.findViewById(R.id.txt_item);

        // True when any SKU is held, which picks standardIcons; false picks premiumIcons.
        boolean standard = premiumState.hasAnySku();

        iv.setImageResource(standard ? standardIcons[position] : premiumIcons[position]);
        // Plain resource text, without the leading spaces or icon span of the labels table.
        tv.setText(context.getResources().getStringArray(R.array.check_in_methods)[position]);

        return v;
    }

    /**
     * Compares against the same label row the filter hands out, so label must include the two
     * leading spaces. No match returns -1; if two labels were equal the later one's id would win,
     * because the loop does not stop at the first match.
     */
    public long getIdForLabel(String label)
    {
        long idx = -1L;

        int i = UserDataStore.getLocalStore().hasAnySku() ? 1 : 0;

        for (int j = 0; j < labels[i].length; ++j) {
            if (labels[i][j].toString().equals(label))
                idx = checkInMethodIds[j];
        }

        return idx;
    }

    public boolean isItemLocked(int i) {
        // Rows 2 and 3 are locked only when a store is present and holds no SKU. For example, i=2
        // without an SKU gives true, while i=1 always gives false.
        return i > 1 && premiumState !=null && !premiumState.hasAnySku();
    }
}
