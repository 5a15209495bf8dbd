/*
 * Lists the stored visitor message templates with the platform's two-line row, title over body,
 * latest saved first. The constructor copies the list from Settings once, so templates saved
 * afterwards appear only in a new adapter. A tap on a row sends that row's template to the
 * callback.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ar.com.soltator.ezturnscast.utils.Settings;

import app.printing.Callback;
import app.printing.MessageTemplate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the saved visitor message templates, newest first, as title and body. Tapping a row hands
 * its template to the callback.
 */
public class MessageHistoryAdapter extends RecyclerView.Adapter<MessageHistoryAdapter.MessageViewHolder> {

    private final Context context;
    /**
     * A reversed copy, so an adapter position indexes it directly.
     */
    private final List<MessageTemplate> messages;
    private final Callback<MessageTemplate> callback;

    static class MessageViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView bodyText;

        MessageViewHolder(View v) {
            super(v);
            titleText = v.findViewById(android.R.id.text1);
            bodyText = v.findViewById(android.R.id.text2);
        }
    }

    /**
     * The templates are read once, from the current Settings.
     */
    public MessageHistoryAdapter(Context context, Callback<MessageTemplate> callback) {
        this.context = context;
        this.callback = callback;
        // Without a shared Settings instance, one is built from this context.
        Settings settings = Settings.instance != null ? Settings.instance : new Settings(context);
        messages = new ArrayList<>(settings.getVisitorMessages());
        // Templates are appended as they are saved, so the newest is last.
        Collections.reverse(messages);
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(android.R.layout.simple_list_item_2, parent, false);
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MessageViewHolder holder, int position) {
        MessageTemplate message = messages.get(position);
        holder.titleText.setText(message.title);
        holder.bodyText.setText(message.body);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time because the holder may have been rebound.
                // NO_POSITION comes back while the row is being removed, and the tap is then
                // ignored, as it is when there is no callback.
                int current = holder.getBindingAdapterPosition();
                if (current != RecyclerView.NO_POSITION && callback != null) {
                    callback.call(messages.get(current));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }
}
