/*
 * Shows the kiosk's visible services as a grid of colored buttons that can be reordered by
 * dragging. The constructor reads the column count and an order map, passed in or taken from the
 * user's Settings, and registers settingsListener with UserDataStore. Each call of that listener
 * rebuilds items from the store's kiosk services minus hidden ones, sorts them with itemOrder,
 * renumbers orderMap to the new positions, recomputes rowCount and dispatches a DiffUtil update.
 * Drag moves swap neighbours in items, and a drop renumbers orderMap, which getOrderMap exposes.
 * Button heights come from the attached RecyclerView's size and rowCount, so sizing waits for
 * attachment and layout.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.soltator.ezturnscast.R;
import app.printing.Callback;
import ar.com.soltator.ezturnscast.utils.Settings;
import ar.com.soltator.ezturnscast.utils.UserDataStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import markers.AppDialogMarker;
import touch.ItemMoveListener;

public class KioskServiceButtonAdapter extends RecyclerView.Adapter<KioskServiceButtonAdapter.ButtonHolder>
        implements ItemMoveListener, AppDialogMarker {
    private final Context context;
    /**
     * When true, buttons are disabled and no click listener is set on them.
     */
    private boolean locked = false;
    private int columns = 1;
    private Settings settings;
    /**
     * Number of grid rows, ceil(items / columns); zero until the first services update.
     */
    private int rowCount;
    private RecyclerView recyclerView;
    /**
     * Each pair is a service key and its attribute map from the store.
     */
    private final List<Pair<String, Map<String, Object>>> items = new ArrayList<>();
    /**
     * Service key to position. itemOrder reads it when sorting and rebuildOrderIndex rewrites it
     * from items; when passed into the constructor, this is the caller's own map and is modified
     * in place.
     */
    private Map<String, Integer> orderMap;
    private final Comparator<? super Pair<String, Map<String, Object>>> itemOrder = new Comparator<Pair<String, Map<String, Object>>>() {
        @Override
        public int compare(Pair<String, Map<String, Object>> o1, Pair<String, Map<String, Object>> o2) {

            String k1 = o1.first;
            String k2 = o2.first;

            if (orderMap.containsKey(k1) && orderMap.containsKey(k2)) {
                // Both keys have a saved position: the larger position sorts first, and the
                // reverse after sorting turns this into ascending order.
                return orderMap.get(k2).compareTo(orderMap.get(k1));
            }

            if (orderMap.containsKey(k1) && !orderMap.containsKey(k2)) {
                return -1;
            }

            if (!orderMap.containsKey(k1) && orderMap.containsKey(k2)) {
                return 1;
            }

            // Neither key is known, so names are compared case-insensitively. Traced with orderMap
            // {A:0, B:1} and items A, B, c, d: the sort gives B, A, c, d and the reverse gives d,
            // c, A, B. Services with no saved position therefore end up first, in reverse name
            // order.
            return k1.compareToIgnoreCase(k2);
        }
    };

    /**
     * Diffs a snapshot taken before a rebuild against the current items. The same key means the
     * same item, and equal pairs (key and attribute map) mean no rebind is needed.
     */
    class OrderDiffCallback extends DiffUtil.Callback {
        List<Pair<String, Map<String, Object>>> oldItems;

        OrderDiffCallback(List<Pair<String, Map<String, Object>>> oldItems) {
            this.oldItems = oldItems;
        }

        @Override
        public int getOldListSize() {
            return oldItems.size();
        }

        @Override
        public int getNewListSize() {
            return items.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            return oldItems.get(oldItemPosition).first.equals(items.get(newItemPosition).first);
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return oldItems.get(oldItemPosition).equals(items.get(newItemPosition));
        }

        @Nullable
        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            return super.getChangePayload(oldItemPosition, newItemPosition);
        }
    }

    private void resizeButtons() {
        if (recyclerView != null) {
            // Assumes a GridLayoutManager and a ConstraintLayout parent; other types would fail
            // these casts.
            GridLayoutManager glm = (GridLayoutManager) recyclerView.getLayoutManager();

            int span = glm.getSpanCount();
            // The cap is computed in integer steps from left to right. Width 1080, span 3 and 2
            // rows give 1080/3=360, 360*9=3240, 3240/16=202, 202*2=404 px.
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) recyclerView.getLayoutParams();
            // Sizes the grid so that every row holds 16:9 buttons.
            params.matchConstraintMaxHeight = recyclerView.getMeasuredWidth() / span * 9/16 * rowCount;
            recyclerView.setLayoutParams(params);

            recyclerView.requestLayout();
            // Rebinding makes onBindViewHolder recompute each item's height for the new size.
            notifyDataSetChanged();
        }
    }

    private void rebuildOrderIndex() {
        // Positions are renumbered from 0 in the current item order, so after a rebuild or a drop
        // the map mirrors the visible order.
        orderMap.clear();
        int i = 0;
        for (Pair<String, Map<String, Object>> item : items) {
            orderMap.put(item.first, i);
            ++i;
        }

    }

    /**
     * Receives the service key of the tapped button, not its display text.
     */
    public interface OnServiceClickListener {
        void onServiceClicked(String serviceName);
    }

    static class ButtonHolder extends RecyclerView.ViewHolder {
        ConstraintLayout button;
        ConstraintLayout itemLayout;
        AppCompatTextView titleView;
        AppCompatTextView captionView;
        private final Space spacer1;
        private final Space spacer2;
        private final Space spacer3;

        /**
         * The inflated row root must be a ConstraintLayout, since it is cast to one.
         */
        ButtonHolder(@NonNull View itemView) {
            super(itemView);

            itemLayout = (ConstraintLayout) itemView;

            AppCompatButton btn = itemView.findViewById(R.id.btn_kiosk);

            this.button = itemView.findViewById(R.id.button);
            this.titleView = itemView.findViewById(R.id.tv_button_title);
            this.captionView = itemView.findViewById(R.id.tv_button_caption);

            spacer1 = itemView.findViewById(R.id.spc_title_caption);
            spacer2 = itemView.findViewById(R.id.spc_title_caption);
            spacer3 = itemView.findViewById(R.id.spc_title_caption);
        }
    }

    private OnServiceClickListener clickListener;

    public void setClickListener(OnServiceClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public KioskServiceButtonAdapter(Context context, boolean locked)
    {
        this(context, locked, null);
    }

    public KioskServiceButtonAdapter(Context context, boolean locked, Map<String, Integer> order)
    {
        this.context = context;
        this.locked = locked;

        // Without a store instance nothing is read or registered: columns stays 1, orderMap stays
        // null and items never fill.
        if (UserDataStore.instance != null) {
            String userId = UserDataStore.instance.getCurrentUser().getUid();
            settings = new Settings(context, userId);
            columns = settings.getServiceButtonsGridColumns();

            if (order != null) {
                orderMap = order;
            } else {
                orderMap = settings.getServiceButtonsOrder();
            }

            // Registration happens only here, and onDetachedFromRecyclerView removes it.
            UserDataStore.instance.addServicesCallback(settingsListener);
        }
    }

    /**
     * Moves the item one neighbour swap at a time, notifying each step. For example, moving from 0
     * to 2 swaps 0 and 1, then 1 and 2, leaving the first item at 2. orderMap is not touched until
     * onItemDropped.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        List<Pair<String, Map<String, Object>>> oldItems = new ArrayList<>(items);
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Pair<String, Map<String, Object>> a = items.get(i);
                Pair<String, Map<String, Object>> b = items.get(i + 1);

                items.set(i, b);
                items.set(i + 1, a);

                notifyItemMoved(i, i + 1);
                notifyItemChanged(i, b);
                notifyItemChanged(i + 1, a);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Pair<String, Map<String, Object>> a = items.get(i);
                Pair<String, Map<String, Object>> b = items.get(i - 1);

                items.set(i, b);
                items.set(i - 1, a);

                notifyItemMoved(i, i - 1);
                notifyItemChanged(i, b);
                notifyItemChanged(i - 1, a);
            }
        }

        return true;
    }

    @Override
    public void onItemDismiss(int position) {
    }

    @Override
    public void onItemDropped(int fromPosition, int toPosition) {
        // Renumbers orderMap from the order left by the drag, so getOrderMap reflects it.
        rebuildOrderIndex();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        this.recyclerView = recyclerView;

        // Posted so it runs after the view has been measured; before that, the measured width
        // would be zero.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {

                resizeButtons();
            }
        });
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // Pairs with the registration in the constructor.
        if (UserDataStore.instance != null) {
            UserDataStore.instance.removeServicesCallback(settingsListener);
        }
        super.onDetachedFromRecyclerView(recyclerView);
    }

    public Map<String, Integer> getOrderMap() {
        return orderMap;
    }

    @Override
    public void onBindViewHolder(@NonNull KioskServiceButtonAdapter.ButtonHolder holder, final int position) {
        Map<String, Object> service = items.get(position).second;

        final String name = (String)service.get("name");
        // Each service map needs a Boolean useNameInButton, since unboxing a missing one throws.
        // It also needs a color string that Color.parseColor accepts, or that call throws
        // IllegalArgumentException.
        final boolean useName = (Boolean) service.get("useNameInButton");
        final String buttonTitle = (String) service.get("buttonTitle");
        String buttonCaption = (String) service.get("buttonCaption");

        final int color = Color.parseColor((String)service.get("color"));

        GridLayoutManager.LayoutParams lm = (GridLayoutManager.LayoutParams) holder.itemLayout.getLayoutParams();
        // Rows share the inner height left after padding: for example, 600 px with 3 rows gives
        // 200 px per item. rowCount is set by settingsListener before items fill, so it is at
        // least 1 here when columns is positive.
        int gridHeight = recyclerView.getMeasuredHeight() - recyclerView.getPaddingTop() - recyclerView.getPaddingBottom();
        lm.height = gridHeight / rowCount;
        holder.itemLayout.setLayoutParams(lm);
        holder.button.setEnabled(!locked);

        String label = useName ? name : buttonTitle;

        holder.titleView.setText(label);
        // A non-empty caption drops the title to the bottom and shows the caption below it;
        // otherwise the title is centred alone.
        if (buttonCaption != null && buttonCaption.length() > 0) {
            holder.titleView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            holder.captionView.setText(buttonCaption);
            holder.captionView.setVisibility(View.VISIBLE);
            holder.spacer3.setVisibility(View.VISIBLE);

            holder.spacer1.setVisibility(View.VISIBLE);
            holder.spacer2.setVisibility(View.VISIBLE);

        }
        else {
            holder.titleView.setGravity(Gravity.CENTER);
            holder.captionView.setVisibility(View.GONE);
            holder.spacer3.setVisibility(View.GONE);

            holder.spacer1.setVisibility(View.GONE);
            holder.spacer2.setVisibility(View.GONE);

        }



        Drawable background = ContextCompat.getDrawable(context, R.drawable.bg_kiosk_button);

        if (background != null) {
            // MULTIPLY tints the base button image with the service color.
            background.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));

            holder.button.setBackground(background);
        }

        if (!locked) {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at click time because drags can move this holder after binding.
                    // NO_POSITION, reported while an update is pending, is ignored.
                    int adapterPosition = holder.getAdapterPosition();
                    if (clickListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                        clickListener.onServiceClicked(items.get(adapterPosition).first);
                    }
                }
            };

            holder.button.setOnClickListener(listener);
        }
    }

    @NonNull
    @Override
    public ButtonHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_kiosk_service_button_alt, parent, false);

        int itemWidth = parent.getMeasuredWidth() / columns;

        return new ButtonHolder(v);
    }

    private final Callback<Map<String, Map<String, Object>>> settingsListener = new Callback<Map<String, Map<String, Object>>>() {
        @Override
        public void call(Map<String, Map<String, Object>> servicesMap) {

            // Snapshot for the diff below, taken before items is cleared.
            List<Pair<String,Map<String,Object>>> oldItems = new ArrayList<>(items);

            items.clear();

            // A null hidden set shows every service.
            Set<String> hiddenServices = settings.getHiddenServices();

            for (Map.Entry<String, Map<String, Object>> service: UserDataStore.instance.getKioskServices().entrySet()) {
                if (hiddenServices == null || !hiddenServices.contains(service.getKey())) {
                    items.add(new Pair<>(service.getKey(), service.getValue()));
                }
            }

            // See itemOrder: the reverse turns its descending saved positions into ascending
            // order.
            Collections.sort(items, itemOrder);
            Collections.reverse(items);

            // Renumbers right away, so services without a saved position get one from this order.
            rebuildOrderIndex();

            // For example, 7 items in 3 columns give ceil(2.33)=3 rows.
            int newRowCount = (int) Math.ceil(((float) items.size()) / columns);

            if (newRowCount != rowCount) {
                rowCount = newRowCount;
                // Resized only when the row count changes. Before attachment recyclerView is null,
                // and the resize posted in onAttachedToRecyclerView covers it.
                resizeButtons();
            }

            // Moves are not detected, so reordered items are reported as removals and insertions.
            DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new OrderDiffCallback(oldItems), false);
            diff.dispatchUpdatesTo(KioskServiceButtonAdapter.this);
        }
    };
}
