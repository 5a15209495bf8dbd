/*
 * Lists window names in sorted order, gives the window matching the activity's current prefix a
 * distinct icon, and reports taps on a row or on its menu button to a WindowActionListener. The
 * names are the keys of the store's windows data and are reloaded each time the store's
 * window-count callback fires. A box-name change in Settings only redraws the rows. Both
 * subscriptions are made in the constructor only when the store exists and are removed when the
 * adapter is detached. Until the first window callback, windows is null and the list shows
 * nothing.
 */
package app.adapters;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.soltator.ezturnscast.MainActivity;
import ar.com.soltator.ezturnscast.R;
import ar.com.soltator.ezturnscast.utils.Settings;
import ar.com.soltator.ezturnscast.utils.UserDataStore;

import app.printing.Callback;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class WindowListAdapter extends RecyclerView.Adapter<WindowListAdapter.WindowViewHolder> implements markers.AppDialogMarker {

    // Metodo invocado al recibir evento de seleccion de una ventana
    public interface WindowActionListener {
        void onWindowSelected(String window);
        void onMenuRequested(String window);
    }

    /**
     * It stays null when no store existed at construction, and detaching then skips the listener
     * removal.
     */
    private Settings settings = null;
    private final MainActivity activity;
    private List<String> windows;
    private WindowActionListener listener;

    /**
     * The argument is ignored; the rows are rebound so they show the current data.
     */
    private final Callback<String> windowChangedCallback = new Callback<String>() {
        @Override
        public void call(String object) {
            notifyDataSetChanged();
        }
    };

    static class WindowViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        ImageView menuButton;
        ImageView iconView;
        View itemView;

        WindowViewHolder(View v) {
            super(v);

            itemView = v.findViewById(R.id.itemView);
            nameText = (TextView) v.findViewById(R.id.name);
            menuButton = (ImageView)v.findViewById(R.id.menu_button);
            iconView = (ImageView)v.findViewById(R.id.window_item_icon);

            // Names shrink in 1 sp steps, from 18 sp down to 1 sp, to fit the row.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(nameText, 1,18,1, TypedValue.COMPLEX_UNIT_SP );
        }
    }

    private void onMenuClicked(WindowViewHolder holder, View view) {
        // The position is read when the tap happens, not at bind time, so a row moved by later
        // changes reports its current window. A tap during a pending layout, which gives
        // NO_POSITION, is ignored.
        int position = holder.getBindingAdapterPosition();
        if (listener != null && position != RecyclerView.NO_POSITION) {
            listener.onMenuRequested(windows.get(position));
        }
    }

    public WindowListAdapter(MainActivity context) {
        this.activity = context;

        if (UserDataStore.instance != null) {
            UserDataStore.instance.addWindowCountCallback(windowsCallback);

            settings = context.getSettings();
            settings.addBoxNameListener(windowChangedCallback);
        }
    }

    /**
     * Only the keys are used. Their order does not matter because the caller sorts them, and null
     * data gives an empty list.
     */
    private List<String> extractWindowNames(Map<String, Map<String, Map<String, Object>>> windowsData) {
        List<String> windowNames = new LinkedList<>();

        if (windowsData != null) {
            for (String key : windowsData.keySet()) {
                windowNames.add(key);
            }
        }

        return windowNames;
    }

    @Override
    public int getItemCount() {
        // windows is null until the first window callback fires.
        return windows == null ? 0 : windows.size();
    }

    @Override
    public void onBindViewHolder(final WindowViewHolder holder, int position) {
        // If the store is gone, a recycled holder keeps whatever it showed before.
        if (UserDataStore.instance != null && position < windows.size()) {
            String windowName = windows.get(position);
            String actualWindow = activity.getCurrentWindowPrefix();

            // A null prefix means no row is marked as selected.
            boolean isSelected = actualWindow != null ? actualWindow.equals(windowName) : false;
            holder.iconView.setImageResource(isSelected ? R.drawable.ic_window_selected : R.drawable.ic_window);

            holder.nameText.setText(windowName);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String actualWindow = activity.getCurrentWindowPrefix();
                    int selectedPosition = holder.getBindingAdapterPosition();
                    if (selectedPosition == RecyclerView.NO_POSITION) {
                        return;
                    }
                    String selectedWindow = windows.get(selectedPosition);

                    // Tapping the window that is already selected does nothing. The listener has
                    // to be set through setListener before any other row is tapped.
                    if (actualWindow == null || !actualWindow.equals(selectedWindow)) {
                        listener.onWindowSelected(selectedWindow);
                    }
                }
            });

            holder.menuButton.setOnClickListener((view) -> onMenuClicked(holder, view));
        }
    }

    @Override
    public WindowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_window_list, parent, false);
        return new WindowViewHolder(v);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        if (UserDataStore.instance != null) {
            UserDataStore.instance.removeWindowCountCallback(windowsCallback);
        }

        if (settings != null) {
            settings.removeBoxNameListener(windowChangedCallback);
        }

        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * Although declared last, this field initializer runs before the constructor body, so the
     * callback is non-null when it is registered.
     */
    private final Callback<Map<String, Map<String, Long>>> windowsCallback = new Callback<Map<String, Map<String, Long>>>() {
            @Override
            public void call(Map<String, Map<String, Long>> object) {
                // The callback's argument is ignored, and the names are re-read from the store's
                // windows data.
                windows = WindowListAdapter.this.extractWindowNames(UserDataStore.instance.getWindowsData());
                // The names use natural String order, which is case-sensitive.
                Collections.sort(windows);
                notifyDataSetChanged();
        }
    };

    /**
     * The listener can be swapped at any time, since both click paths read this field when the tap
     * happens.
     */
    public void setListener (WindowActionListener listener) {
        this.listener = listener;
    }
}
