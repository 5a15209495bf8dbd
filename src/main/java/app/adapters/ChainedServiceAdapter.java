/*
 * Shows the services chained to one chain id as colored buttons and reports a tap as a (chainId,
 * serviceId) pair to the selection callback. The contents come from UserDataStore.instance. The
 * constructor registers a per-chain callback that reloads the id list and redraws everything
 * whenever the store reports a change, and detaching from the RecyclerView unregisters it. Until
 * that callback first fires, the list is empty. Each button is filled with the service's color,
 * and its text, stroke and icon are white or black depending on whether that color counts as dark.
 */
package app.adapters;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.soltator.ezturnscast.R;
import ar.com.soltator.ezturnscast.utils.AppUtils;
import ar.com.soltator.ezturnscast.utils.UserDataStore;

import app.printing.Callback;

import com.google.android.material.button.MaterialButton;

import androidx.core.content.res.ResourcesCompat;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ChainedServiceAdapter extends RecyclerView.Adapter<ChainedServiceAdapter.ChainedServiceViewHolder> implements markers.AppDialogMarker
{
    private final Activity activity;
    private String chainId;
    private List<String> chainedServices = new LinkedList<>();
    private final Callback<Pair<String, String>> selectionCallback;
    /**
     * The map argument is ignored; the ids are re-read from the store for this chain. If the store
     * instance is gone, the old list stays in place.
     */
    private final Callback<Map<String, Object>> servicesCallback = new Callback<Map<String, Object>>() {
        @Override
        public void call(Map<String, Object> object) {
            if (UserDataStore.instance != null) {
                chainedServices = UserDataStore.instance.getChainedServices(chainId);
                notifyDataSetChanged();
            }
        }
    };

    static class ChainedServiceViewHolder extends RecyclerView.ViewHolder {
        View view;

        MaterialButton button;

        ChainedServiceViewHolder(View v) {
            super(v);
            view = v;

            ConstraintLayout itemLayer = (ConstraintLayout) v.findViewById(R.id.ly_chained_service_item);
            button = (MaterialButton) v.findViewById(R.id.btn_chained_service);
        }
    }

    public ChainedServiceAdapter(Activity activity, String chainId, Callback<Pair<String, String>> selectionCallback) {
        this.chainId = chainId;
        this.activity = activity;
        this.selectionCallback = selectionCallback;

        // With no store instance at construction, no callback is registered, so the list stays
        // empty for the life of this adapter.
        if (UserDataStore.instance != null) {
            UserDataStore.instance.addServiceCallback(chainId, servicesCallback);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        if (UserDataStore.instance != null) {
            UserDataStore.instance.removeServiceCallback(servicesCallback);
        }
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        return chainedServices.size();
    }

    @Override
    public void onBindViewHolder(final ChainedServiceViewHolder holder, int position) {
        final String serviceId = chainedServices.get(position);

        String title = "";
        // These defaults are used only when the store is absent: an empty title and the
        // primary_light color.
        int normalColor = activity.getResources().getColor(R.color.primary_light);
        if (UserDataStore.instance != null) {
            title = UserDataStore.instance.getServiceNameMap().get(serviceId);
            normalColor = UserDataStore.instance.getServiceColor(serviceId);
        }

        // The contrast color is used for the text, the stroke and the icon tint, so all three
        // always match.
        int textColor = AppUtils.isDarkColor(normalColor) ? Color.WHITE : Color.BLACK;

        Drawable iconDrawable = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_enqueue_arrow, null);
        if (iconDrawable != null) {
            // SRC_ATOP paints the contrast color over the icon's opaque pixels and keeps its
            // shape.
            iconDrawable.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
        }

        holder.button.setText(title);
        holder.button.setTextColor(textColor);
        holder.button.setStrokeColor(ColorStateList.valueOf(textColor));
        // The background tint carries the service color, so the button fill follows the store's
        // value for this id.
        holder.button.setBackgroundTintList(ColorStateList.valueOf(normalColor));
        holder.button.setIcon(iconDrawable);

        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // serviceId is fixed at bind time, while chainId is read from the field when the
                // tap happens.
                selectionCallback.call(new Pair<String, String>(chainId, serviceId));
            }
        });
    }

    @Override
    public ChainedServiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ChainedServiceViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.card_chained_service_list, parent, false)
        );
    }
}
