/*
 * Lists check-in invitations, newest first, below a fixed first row that stands for creating a new
 * one. The constructor subscribes to the store's invitation updates. Each update replaces the
 * list, sorts it by st in descending order and redraws, and detaching unsubscribes. Position 0
 * binds a null invitation, shown with the "new" label and a plus icon, and position p binds
 * invitations[p-1]. A tap hands the same value, null for the first row, to the listener.
 * createSelectedView applies the same binding to a different, non-clickable layout.
 */
package app.adapters;

import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.soltator.ezturnscast.MainActivity;
import ar.com.soltator.ezturnscast.R;
import ar.com.soltator.ezturnscast.database.CheckInInvitation;
import ar.com.soltator.ezturnscast.utils.UserDataStore;

import app.printing.Callback;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class CheckInAdapter extends RecyclerView.Adapter<CheckInAdapter.CheckInViewHolder> implements markers.AppDialogMarker {
    private final MainActivity activity;
    /**
     * The two view types only tell the header apart. onCreateViewHolder ignores viewType, so both
     * rows use the same layout.
     */
    private int headerViewType = 0;
    private int itemViewType = 1;
    private List<CheckInInvitation> invitations = new LinkedList<>();
    private final Callback<CheckInInvitation> invitationListener;
    private Callback<List<CheckInInvitation>> invitationsCallback = new Callback<List<CheckInInvitation>>() {
        @Override
        public void call(List<CheckInInvitation> object) {
            invitations = object;
            // The list received from the store is sorted in place and then held as is, not copied.
            Collections.sort(invitations, invitationComparator);
            notifyDataSetChanged();
        }
    };

    private Comparator<? super CheckInInvitation> invitationComparator = new Comparator<CheckInInvitation>() {
        @Override
        public int compare(CheckInInvitation o1, CheckInInvitation o2) {
            if (o1 != null && o2 != null && o1.st != null && o2.st != null) {
                // Negating the comparison puts the larger st first: st 200 sorts before st 100. A
                // pair where either side or its st is null compares as equal.
                return -o1.st.compareTo(o2.st);
            } else {
                return 0;
            }
        }
    };

    public CheckInAdapter(MainActivity activity, Callback<CheckInInvitation> invitationListener) {
        this.activity = activity;
        this.invitationListener = invitationListener;

        activity.getSettings();
        if (UserDataStore.instance != null) {
            UserDataStore.instance.listenCheckInInvitations(invitationsCallback);
        }
    }

    @Override
    public int getItemCount() {
        // The extra row is the header, so even with no invitations there is one row.
        return 1 + invitations.size();
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ?  headerViewType : itemViewType;
    }

    public static class CheckInViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        TextView titleText;
        AppCompatImageView iconView;

        CheckInViewHolder(View v) {
            super(v);

            itemView = v;
            titleText = (TextView) itemView.findViewById(R.id.tv_request_title);
            iconView = (AppCompatImageView)itemView.findViewById(R.id.iv_request_icon);
        }
    }

    public View createSelectedView(ViewGroup parent, CheckInInvitation invitation) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_check_in_request_selected, parent, false);

        CheckInViewHolder holder = new CheckInViewHolder(v);
        bindInvitation(holder, invitation);

        // The returned view is made inert, so it only displays the invitation.
        holder.itemView.setOnClickListener(null);
        holder.itemView.setClickable(false);
        holder.itemView.setFocusable(false);

        return v;
    }

    public void bindInvitation(CheckInViewHolder holder, CheckInInvitation invitation) {
        String title;
        @DrawableRes int iconId;

        if (invitation == null) {
            title = activity.getString(R.string._new);
            iconId = R.drawable.ic_link_plus;
        }
        else {
            if (invitation.st == null) {
                // A missing st is filled with the current time and stored on the invitation
                // itself, so later sorts and binds see that value.
                invitation.st = System.currentTimeMillis();
            }

            // The title shows the invitation's date and time in abbreviated form.
            title = DateUtils.formatDateTime(activity, invitation.st, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_TIME);
            iconId = R.drawable.ic_link_24dp;
        }

        holder.titleText.setText(title);
        holder.iconView.setImageResource(iconId);
    }

    @Override
    public void onBindViewHolder(CheckInViewHolder holder, int position) {
        CheckInInvitation invitation = null;

        if (position != 0) {
            // Minus one skips the header row.
            invitation = invitations.get(position - 1);
        }

        bindInvitation(holder, invitation);

        holder.itemView.setOnClickListener((view) -> {
            if (position == 0) {
                invitationListener.call(null);
            }
            else {
                // The position is fixed at bind time, but the invitation is looked up in whichever
                // list is current when the tap happens.
                invitationListener.call(invitations.get(position - 1));
            }
        });
    }

    @Override
    public CheckInViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v =  LayoutInflater.from(parent.getContext()).inflate(R.layout.item_check_in_request_selection, parent, false);
        return new CheckInViewHolder(v);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        if (UserDataStore.instance != null) {
            UserDataStore.instance.removeInvitationCallback(invitationsCallback);
        }

        super.onDetachedFromRecyclerView(recyclerView);
    }
}
