/*
 * Offers a single choice among text-to-speech languages shown as radio buttons. Entries are read
 * once at construction from the store's text-to-speech settings, turned into (name, value) pairs
 * and sorted by name. A value that is a Map may hold a "language_code". One selectedIndex, which
 * starts at 0, marks the choice. It moves when a button is checked or when selectLanguage finds a
 * matching code, and only the rows between the old and new choice are redrawn.
 * getSelectedLanguageCode reads the code back out of the selected entry.
 */
package app.adapters;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.soltator.ezturnscast.utils.AppUtils;
import ar.com.soltator.ezturnscast.utils.UserDataStore;

import com.google.android.material.radiobutton.MaterialRadioButton;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import ui.binding.VoiceLanguageItemBinding;

public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder> implements markers.AppDialogMarker {
    private final List<Pair<String, Object>> languages;

    public static class LanguageViewHolder extends RecyclerView.ViewHolder {

        private final MaterialRadioButton radioButton;

        LanguageViewHolder(VoiceLanguageItemBinding languageItemBinding)
        {
            super(languageItemBinding.getRootView());
            languageItemBinding.getRootView();

            this.radioButton = languageItemBinding.radioButton;
        }
    }

    /**
     * It defaults to 0, so the first entry by name is selected until something else is chosen.
     */
    private int selectedIndex;

    private final RecyclerView recyclerView;
    private final RecyclerView.LayoutManager layoutManager;

    private void onLanguageChecked(int position, CompoundButton compoundButton, boolean isChecked) {
        {
            int inferiorIndex = selectedIndex;
            selectedIndex = position;

            // The refreshed range spans the old and new rows: from 2 to 5 gives
            // notifyItemRangeChanged(2, 4), which rebinds rows 2 to 5 so the old button is shown
            // unchecked.
            notifyItemRangeChanged(Math.min(inferiorIndex, selectedIndex), Math.abs(selectedIndex - inferiorIndex) + 1);
        }
    }

    public LanguageAdapter(RecyclerView recyclerView, RecyclerView.LayoutManager layoutManager)
    {
        this.recyclerView = recyclerView;
        this.layoutManager = layoutManager;

        // UserDataStore.instance must be set before construction, since it is read here without a
        // check.
        this.languages = AppUtils.toSortableList(UserDataStore.instance.getTextToSpeechSettings());

        Collections.sort(this.languages, new Comparator<Pair<String, Object>>() {
            @Override
            public int compare(Pair<String, Object> pair, Pair<String, Object> t1) {
                // String.compareTo orders the names case-sensitively, so uppercase names sort
                // before lowercase ones.
                return pair.first.compareTo(t1.first);
            }
        });
    }

    @Override
    public int getItemCount() {
        return languages.size();
    }

    public String getSelectedLanguageCode() {
        // The list must not be empty, since get(0) would throw. The method returns null when the
        // entry has no Map value or no "language_code" key.
        Pair<String, Object> info = languages.get(selectedIndex);
        if (info != null) {
            if (info.second instanceof Map) {
                Map<String, Object> infoMap = (Map<String, Object>)info.second;
                if (infoMap.containsKey("language_code")) {
                    return (String)infoMap.get("language_code");
                }
            }
        }

        return null;
    }

    @Override
    public void onBindViewHolder(LanguageViewHolder holder, int position){
        Pair<String, Object> info = languages.get(position);

        holder.radioButton.setText(info.first);
        // The listener is removed first so that setChecked on a recycled row does not move the
        // selection.
        holder.radioButton.setOnCheckedChangeListener(null);
        holder.radioButton.setChecked(position == selectedIndex);
        holder.radioButton.setOnCheckedChangeListener((compoundButton, isChecked) -> onLanguageChecked(position, compoundButton, isChecked));
        // Each row copies the RecyclerView's enabled state when it is bound, so a later change
        // shows only after the rows are rebound.
        holder.radioButton.setEnabled(recyclerView.isEnabled());
    }

    @Override
    public LanguageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        VoiceLanguageItemBinding binding = VoiceLanguageItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);

        return new LanguageViewHolder(binding);
    }

    public void selectLanguage(@NonNull String code) {
        // The list is scrolled to the top first, so if no entry matches, it ends up at the top
        // with the selection unchanged.
        layoutManager.scrollToPosition(0);

        for (int i = 0; i < languages.size(); i++) {
            Pair<String, Object> info = languages.get(i);
            if (info.second != null) {
                if (info.second instanceof Map) {
                    Map<String, Object> tagMap = (Map<String, Object>)info.second;
                    if (tagMap.containsKey("language_code")) {
                        String tag = (String)tagMap.get("language_code");
                        // The loop does not stop at a match. If several entries share a code, each
                        // one triggers a refresh and the last one stays selected.
                        if (tag.equals(code)) {
                            int inferiorIndex = selectedIndex;
                            selectedIndex = i;
                            notifyItemRangeChanged(Math.min(inferiorIndex, selectedIndex), Math.abs(selectedIndex - inferiorIndex) + 1);
                            layoutManager.scrollToPosition(i);
                        }
                    }
                }
            }
        }
    }
}
