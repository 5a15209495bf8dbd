/*
 * Shows a drop-down preference whose rows are drawn by CheckInMethodAdapter from a BillingManager,
 * and redraws them when that manager reports a change. setModel must be called to supply the
 * manager and subscribe dataChangeListener. createAdapter builds the adapter that the listener
 * later refreshes. onDetached unsubscribes, so the manager stops calling into a preference that is
 * no longer shown.
 */
package ar.com.soltator.ezturnscast.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.preference.DropDownPreference;

import app.adapters.CheckInMethodAdapter;
import ar.com.soltator.ezturnscast.R;
import app.billing.BillingManager;
import app.printing.Callback;

public class DropDownCheckInPreference extends DropDownPreference {

    public DropDownCheckInPreference(Context context) {
        super(context);
    }

    public DropDownCheckInPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DropDownCheckInPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DropDownCheckInPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onAttached() {
        super.onAttached();
    }

    @Override
    public void onDetached() {
        // Null when setModel was never called, so there is nothing to unsubscribe.
        if (model != null) {
            model.removeCallback(dataChangeListener);
        }
        super.onDetached();
    }

    private BillingManager model;
    private ArrayAdapter<View> adapter;

    /**
     * Registered with the model in setModel; it makes the adapter rebuild its item views so they
     * show the model's new state.
     */
    private final Callback<Void> dataChangeListener = new Callback<Void>() {
        @Override
        public void call(Void data) {
            // adapter stays null until createAdapter builds it, so callbacks that arrive earlier are ignored.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected ArrayAdapter<View> createAdapter() {
        // Kept in a field so dataChangeListener can reach it; the row count and row views ignore
        // the base adapter's own list and come from CheckInMethodAdapter instead.
        adapter = new ArrayAdapter<View>(getContext(), R.layout.item_with_left_image_list, R.id.txt_item) {

            @Override
            public int getCount() {
                // One row per check-in method id, whatever the base adapter holds.
                return CheckInMethodAdapter.checkInMethodIds.length;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // The open list and the closed selection use the same builder with the current
                // model, so the chosen row looks like its list entry.
                return CheckInMethodAdapter.createItemView(getContext(), position, convertView, parent, model);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return CheckInMethodAdapter.createItemView(getContext(), position, convertView, parent, model);
            }
        };

        return adapter;
    }

    public void setModel(BillingManager model) {
        // Unsubscribe from the previous model first, so that replacing the model never leaves the
        // listener attached to two managers. The new model must be non-null, because addCallback
        // is called on it directly.
        if (this.model != null) {
            this.model.removeCallback(dataChangeListener);
        }
        this.model = model;
        model.addCallback(dataChangeListener);
    }

    public void refresh() {
        // Reuses the base click handling, which for a drop-down preference opens its list.
        onClick();
    }
}
