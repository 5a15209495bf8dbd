/*
 * Lists saved announcements from UserDataStore in a RecyclerView, newest first, and lets the user
 * rename or play each one. The constructor subscribes to the store's refresh callback. Each
 * refresh rebuilds items from the store, sorts them with comparator and dispatches a DiffUtil
 * result, so the list stays empty until the store first reports a change. Tapping a name opens a
 * rename dialog. Its result comes back through the fragment result listener registered in the
 * constructor, and a renamed clone is written back to the store. Play taps go to the optional
 * listener, and detaching from the RecyclerView removes the refresh callback.
 */
package app.adapters;

import android.app.Activity;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.soltator.ezturnscast.R;
import ar.com.soltator.ezturnscast.database.AnnouncementEvent;
import ar.com.soltator.ezturnscast.utils.AppUtils;
import ar.com.soltator.ezturnscast.utils.UserDataStore;

import app.dialogs.OptionsDialogFragment;

import app.printing.Callback;

import com.google.android.gms.tasks.Task;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import ui.binding.AnnouncementItemBinding;

public class AnnouncementListAdapter extends RecyclerView.Adapter<AnnouncementListAdapter.AnnouncementViewHolder> {
    private final AppCompatActivity activity;

    /**
     * Set through setListener. onPlayClicked calls it with PLAY and the event that was bound to
     * the tapped row.
     */
    public interface AnnouncementActionListener {
        enum AnnouncementAction {
            PLAY,
            DELETE
        }
        void onAction(AnnouncementAction action, AnnouncementEvent announcementEvent);
    }
    
    public static class AnnouncementViewHolder extends RecyclerView.ViewHolder {
        private final AnnouncementItemBinding binding;

        public AnnouncementViewHolder(AnnouncementItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    /**
     * Key/event pairs built by AppUtils.pairByKey and kept in comparator order after each refresh.
     * Binding, getAnnouncementTask and the diff all use indexes into this list as adapter
     * positions.
     */
    private final List<Pair<String, AnnouncementEvent>> items = new ArrayList<>();
    private AnnouncementActionListener listener;

    /**
     * Held in a field so that removeRefreshCallback on detach receives the same object that the
     * constructor registered. A newly evaluated method reference there is not guaranteed to match
     * it.
     */
    private final Callback<Void> dataChangedCallback = this::onDataChanged;
    // Newest first; entries without a timestamp go last
    private final Comparator<? super Pair<String, AnnouncementEvent>> comparator = new Comparator<Pair<String, AnnouncementEvent>>() {
        @Override
        public int compare(Pair<String, AnnouncementEvent> a, Pair<String, AnnouncementEvent> b) {
            Long x = a.second.timestamp;
            Long y = b.second.timestamp;
            // Null timestamps become Long.MIN_VALUE, so they compare lowest and land last under
            // the reversed comparison. Example: timestamps 100, null, 300 sort as 300, 100, null.
            x = x == null ? Long.MIN_VALUE : x;
            y = y == null ? Long.MIN_VALUE : y;
            return y.compareTo(x);
        }
    };

    private void onDataChanged(Void __) {
        refreshItems();
    }

    /**
     * Linear scan by key. It returns null when no pair matches, and with duplicate keys the last
     * match wins because the loop never stops early.
     */
    private AnnouncementEvent findEventByKey(String key) {
        AnnouncementEvent result = null;
        for (Pair<String, AnnouncementEvent> item : items) {
            if (item.first.equals(key)) {
                result = item.second;
            }
        }
        return result;
    }

    private String getAnnouncementName(AnnouncementEvent announcementEvent) {
        String result = announcementEvent.name;
        return result == null ? activity.getString(R.string.undefined) : result;
    }
    
    /**
     * Handles results for "edit_name_req_key". Only RESULT_OK goes on. The event key arrives under
     * otherDataKey, as set in showRenameDialog. If the event has left items in the meantime,
     * nothing is saved.
     */
    private void onRenameResult(String requestKey, Bundle result) {
        int resultCode = result.getInt("result_code");
        if (resultCode == Activity.RESULT_OK) {
            String name = result.getString(OptionsDialogFragment.editableKey);
            AnnouncementEvent item = findEventByKey((String) result.getSerializable(OptionsDialogFragment.otherDataKey));
            if (item != null) {
                // The clone, not the object held in items, takes the new name. The row shows the
                // change only after the store's refresh callback runs refreshItems.
                item = (AnnouncementEvent) item.clone();
                item.name = name;
                UserDataStore.instance.updateAnnouncement(item);
            }
        }
    }

    /**
     * The prefilled name comes from the item that was bound, not from the item that currently sits
     * at the bound position.
     */
    private void showRenameDialog(AnnouncementEvent announcementEvent, View __) {
        OptionsDialogFragment.Builder b = new OptionsDialogFragment.Builder(activity);
        b.setTitle(R.string.rename)
                .setRequestKey("edit_name_req_key")
                .setPositiveButton(android.R.string.ok)
                .setOtherData(announcementEvent.eventKey)
                .setEditableText(getAnnouncementName(announcementEvent));
        b.build().show();
    }

    private void onPlayClicked(AnnouncementEvent announcementEvent, View __) {
        if (this.listener != null) {
            listener.onAction(AnnouncementActionListener.AnnouncementAction.PLAY, announcementEvent);
        }
    }

    /**
     * The current list is copied before clearing because items is reused as the new list, and
     * DiffUtil needs old and new positions side by side. Move detection is on (true) because
     * re-sorting can reorder rows.
     */
    private void refreshItems() {
        final List<Pair<String, AnnouncementEvent>> previousList = new LinkedList<>(items);
        items.clear();
        items.addAll(AppUtils.pairByKey(UserDataStore.instance.getAnnouncements()));
        Collections.sort(items, comparator);

        DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return previousList.size();
            }

            @Override
            public int getNewListSize() {
                return items.size();
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                Pair<String, AnnouncementEvent> oldEvent = previousList.get(oldItemPosition);
                Pair<String, AnnouncementEvent> newEvent = items.get(newItemPosition);
                // url must be non-null here, since it is dereferenced directly. A missing
                // timestamp matches only another missing one.
                return oldEvent.second.url.equals(newEvent.second.url) &&
                        Objects.equals(oldEvent.second.timestamp, newEvent.second.timestamp);
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                AnnouncementEvent oldItem = previousList.get(oldItemPosition).second;
                AnnouncementEvent newItem = items.get(newItemPosition).second;

                // Identity needs an equal eventKey and also an equal name and timestamp, where two
                // nulls match and a single null does not. A rename therefore makes DiffUtil remove
                // the old row and insert a new one.
                boolean equal = oldItem.eventKey.equals(newItem.eventKey);

                if (oldItem.name == null && newItem.name == null) {

                } else if (oldItem.name == null || newItem.name == null)  {
                    equal = false;
                } else {
                    equal &= oldItem.name.equals(newItem.name);
                }

                if (oldItem.timestamp == null && newItem.timestamp == null) {

                } else if (oldItem.timestamp == null || newItem.timestamp == null)  {
                    equal = false;
                } else {
                    equal &= oldItem.timestamp.equals(newItem.timestamp);
                }

                return equal;
            }
        }, true).dispatchUpdatesTo(this);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Passes the event at position to UserDataStore.deleteAnnouncement and returns that task.
     * Position must be a valid index into items.
     */
    public Task<AnnouncementEvent> getAnnouncementTask(int position) {
        return UserDataStore.instance.deleteAnnouncement(items.get(position).second);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView view) {
        // The store may be null here, the same case the constructor checks before registering.
        if (UserDataStore.instance != null) {
            UserDataStore.instance.removeRefreshCallback(dataChangedCallback);
        }
        super.onDetachedFromRecyclerView(view);
    }

    @Override
    public void onBindViewHolder(AnnouncementViewHolder announcementViewHolder, int i) {
        AnnouncementItemBinding b = announcementViewHolder.binding;
        AnnouncementEvent item = items.get(i).second;
        b.descriptionText.setText(getAnnouncementName(item));
        // A missing timestamp shows as empty text. In an English locale the pattern
        // gives, for example, "3:05 PM, Mon, Jan 6".
        SimpleDateFormat formatter = new SimpleDateFormat("h:mm a, EEE, MMM d", Locale.getDefault());
        String dateString = item.timestamp == null ? "" : formatter.format(new Date(item.timestamp));
        b.tvTimestamp.setText(dateString);
        b.descriptionText.setOnClickListener(view -> showRenameDialog(item, view));
        b.btnPlay.setOnClickListener(view -> onPlayClicked(item, view));
    }

    @Override
    public AnnouncementViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        AnnouncementViewHolder holder;
        AnnouncementItemBinding binding = AnnouncementItemBinding.inflate(LayoutInflater.from(viewGroup.getContext()), viewGroup, false);
        holder = new AnnouncementViewHolder(binding);
        return holder;
    }

    @Override
    public void onViewRecycled(AnnouncementViewHolder item) {
        super.onViewRecycled(item);
    }

    public AnnouncementListAdapter(AppCompatActivity activity) {
        this.activity = activity;
        UserDataStore dataStore = UserDataStore.instance;
        if (dataStore != null) {
            dataStore.addRefreshCallback(dataChangedCallback);
        }
        // The listener is tied to the activity's lifecycle, and its request key must equal the one
        // set in showRenameDialog.
        FragmentManager fm = activity.getSupportFragmentManager();
        fm.setFragmentResultListener("edit_name_req_key", activity, this::onRenameResult);
    }

    public void setListener(AnnouncementActionListener listener) {
        this.listener = listener;
    }
}
