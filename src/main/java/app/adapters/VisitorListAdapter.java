/*
 * Shows waiting visitors in a RecyclerView. Without a service filter it shows the visitors of
 * every managed service; with one it shows only that service's visitors. init registers callbacks
 * on Settings and UserDataStore that call refreshVisitors, which swaps in a new list and
 * dispatches a DiffUtil result. It also starts a Handler loop that rebinds all rows every 10
 * seconds until onDetachedFromRecyclerView sets detached. Each row's layout depends on the
 * service's check-in method. The row's call button and popup menu talk to the rest of the app
 * through EventBus posts, dialogs and the visitorClickListener callback.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.soltator.ezturnscast.R;
import ar.com.soltator.ezturnscast.database.VisitorEvent;
import ar.com.soltator.ezturnscast.utils.AppUtils;
import ar.com.soltator.ezturnscast.utils.Settings;
import ar.com.soltator.ezturnscast.utils.UserDataStore;

import app.data.FilterSpec;
import app.data.TaggedPayload;
import app.data.TimestampedCount;

import app.dialogs.ConfirmDialogFragment;
import app.dialogs.ForwardVisitorDialog;

import app.printing.Callback;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import markers.AppDialogMarker;

public class VisitorListAdapter extends RecyclerView.Adapter<VisitorListAdapter.VisitorViewHolder> implements AppDialogMarker {
    private Context context;
    private List<VisitorEvent> visitors;
    private Callback<VisitorEvent> visitorClickListener;
    /**
     * True only when init received a non-null serviceFilter. It decides which store query
     * refreshVisitors uses and which listeners are registered and removed.
     */
    private boolean filtered;
    private String serviceFilter;
    /**
     * Box name from Settings, kept current by prefixListener and sent in the FilterSpec posted
     * when a call starts.
     */
    private String selectedPrefix;
    /**
     * Set on detach. It stops the periodic rebind loop the next time the loop runs.
     */
    private boolean detached = false;

    private Handler handler;

    private Settings settings;

    @Override
    public int getItemViewType(int position) {
        // The view type is the service's checkInMethod value cast to int, falling back to
        // CHECK_IN_METHOD_BASIC when the store, the service entry or the value is missing.
        // onCreateViewHolder maps this value to a layout.
        long checkInMethod = UserDataStore.CHECK_IN_METHOD_BASIC;
        if (UserDataStore.instance != null) {
            String servicePrefix = visitors.get(position).servicePrefix;
            Map<String, Object> serviceData = UserDataStore.instance.getServicesData().get(servicePrefix);
            if (serviceData != null) {
                Long _checkInMethod = (Long) serviceData.get("checkInMethod");
                if (_checkInMethod != null) {
                    checkInMethod = _checkInMethod;
                }
            }
        }
        return (int) checkInMethod;
    }

    public static class VisitorViewHolder extends RecyclerView.ViewHolder {
        View cardView;

        ImageView icon;
        TextView enterTimeText;
        TextView ticketText;
        TextView idLabelText;
        TextView idValueText;
        ProgressBar callProgress;
        Button callButton;
        ImageButton menuButton;

        /**
         * The two layouts share these ids. findViewById yields null for an id that the inflated
         * layout lacks, which is why onBindViewHolder checks menuButton before use.
         */
        VisitorViewHolder(View cardView) {
            super(cardView);
            this.cardView = cardView;
            ConstraintLayout itemLayout = cardView.findViewById(R.id.ly_visitor_item);
            icon = cardView.findViewById(R.id.iv_service_color);
            enterTimeText = cardView.findViewById(R.id.tv_visitor_enter_time);
            ticketText = cardView.findViewById(R.id.tv_ticket);
            idLabelText = cardView.findViewById(R.id.tv_id_label);
            idValueText = cardView.findViewById(R.id.tv_id_value);
            callProgress = cardView.findViewById(R.id.pb_making_call);
            callButton = cardView.findViewById(R.id.btn_call_visitor);
            menuButton = cardView.findViewById(R.id.ib_menu);
        }
    }

    /**
     * Compares a snapshot of the old list with the adapter's visitors field as it stands when the
     * diff runs. The field must therefore already hold the new list when calculateDiff is called.
     */
    class VisitorDiffCallback extends DiffUtil.Callback {
        List<VisitorEvent> oldVisitorEvents;

        VisitorDiffCallback(List<VisitorEvent> oldVisitorEvents) {
            this.oldVisitorEvents = oldVisitorEvents;
        }

        @Override
        public int getOldListSize() {
            return this.oldVisitorEvents.size();
        }

        @Override
        public int getNewListSize() {
            return visitors.size();
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return this.oldVisitorEvents.get(oldItemPosition).equals(visitors.get(newItemPosition));
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            // Rows are the same visitor when eventKey matches. areContentsTheSame then uses
            // VisitorEvent.equals to decide whether a matched row needs rebinding.
            return this.oldVisitorEvents.get(oldItemPosition).eventKey.equals(visitors.get(newItemPosition).eventKey);
        }

        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            // Defers to the base class, so no partial payload is produced and a changed row gets a
            // full rebind.
            return super.getChangePayload(oldItemPosition, newItemPosition);
        }
    }

    /**
     * Lint is suppressed because MenuBuilder and MenuPopupHelper are restricted androidx APIs.
     * They are used here so the menu can be shown with icons.
     */
    @SuppressLint("RestrictedApi")
    private void showVisitorMenu(View itemView, VisitorEvent visitorEvent) {
        final androidx.appcompat.view.ContextThemeWrapper popupContext = new androidx.appcompat.view.ContextThemeWrapper(context, R.style.PopupMenu);
        PopupMenu popup = new PopupMenu(popupContext, itemView);
        final VisitorEvent visitor = visitorEvent;
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Posted before any action, so the visitors list is told to dismiss even for an
                // item id that falls through to return false.
                EventBus.getDefault().post(new TaggedPayload("dismiss_visitors_list", null));
                switch (item.getItemId()) {
                    case R.id.menu_item_forward:
                        ForwardVisitorDialog.showForVisitor((FragmentActivity) context, visitor);
                        return true;
                    case R.id.menu_item_send_message:
                        visitorClickListener.call(visitor);
                        return true;
                    case R.id.menu_item_delete:
                        String formattedNumber = AppUtils.formatVisitorNumber(visitor.servicePrefix, visitor.number, UserDataStore.instance.getTurnDigits(), context);
                        ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
                        Bundle args = new Bundle();
                        args.putString(ConfirmDialogFragment.titleKey, context.getString(R.string.confirm_delete_visitor_title));
                        args.putString(ConfirmDialogFragment.messageKey, context.getString(R.string.confirm_delete_visitor_body,formattedNumber));
                        // Putting a CharSequence under the same messageKey replaces the plain
                        // string stored on the line above, so the dialog receives the HTML-styled
                        // text.
                        args.putCharSequence(ConfirmDialogFragment.messageKey, Html.fromHtml(context.getString(R.string.confirm_delete_visitor_body,formattedNumber)));
                        args.putString(ConfirmDialogFragment.okButtonKey, context.getString(R.string.delete));
                        confirmDialog.setArguments(args);
                        confirmDialog.show(((FragmentActivity)context).getSupportFragmentManager(), "ConfirmDialogFragment");
                        // Deletes the visitor once the confirmation dialog reports its result
                        EventBus eventBus = EventBus.getDefault();
                        // A one-shot subscriber: it unregisters on the first TimestampedCount it
                        // receives, and deletes the captured visitor only when that event's count
                        // is 0 and the store exists.
                        eventBus.register(new Object() {
                            @Subscribe(threadMode = ThreadMode.MAIN)
                            public void onConfirmationDialogResultEvent(TimestampedCount event) {
                                EventBus.getDefault().unregister(this);
                                if (event.getCount() == 0 && UserDataStore.instance != null) {
                                    UserDataStore.instance.deleteVisitor(visitor);
                                }
                            }
                        });
                        return true;
                }
                return false;
            }
        });
        Menu menu = popup.getMenu();
        MenuInflater menuInflater = popup.getMenuInflater();
        menuInflater.inflate(R.menu.visitor_actions, menu);
        MenuItem sendMessageItem = menu.findItem(R.id.menu_item_send_message);
        // Send message appears only when the visitor has a messaging id, and forward only when the
        // service has at least one chained service.
        sendMessageItem.setVisible(visitor.hasMessagingID());
        MenuItem forwardItem = menu.findItem(R.id.menu_item_forward);
        List<String> linkedServices = UserDataStore.instance.getChainedServices(visitor.servicePrefix);
        forwardItem.setVisible(linkedServices.size() > 0);
        // The menu is shown through MenuPopupHelper rather than popup.show(), with icons forced
        // on, using the same themed context and anchor.
        MenuPopupHelper menuHelper = new MenuPopupHelper(popupContext, (MenuBuilder) menu, itemView);
        menuHelper.setForceShowIcon(true);
        menuHelper.show();
    }

    /**
     * Filtered mode asks the store for one service's visitors. Otherwise it asks for all managed
     * services. Moves are not detected (false), so a reordered visitor is handled as a removal
     * plus an insertion.
     */
    private void refreshVisitors() {
        List<VisitorEvent> oldVisitors = visitors;
        if (!filtered) {
            visitors = UserDataStore.instance.getVisitorsForServices(settings.getManagedServices());
        } else {
            visitors = UserDataStore.instance.getVisitorsByService(serviceFilter);
        }
        VisitorDiffCallback diffCallback = new VisitorDiffCallback(oldVisitors);
        DiffUtil.calculateDiff(diffCallback, false).dispatchUpdatesTo(this);
    }

    private final Callback<String> serviceListener = new Callback<String>() {
        @Override
        public void call(String service) {
            // Refreshes when the change is unspecified (null), when it matches the filter, or,
            // when unfiltered, when it is a managed service. Example: with the filter "A", a
            // change for "B" is ignored.
            if (service == null || (filtered && service.equals(serviceFilter)) || (!filtered && settings.getManagedServices().contains(service))) {
                refreshVisitors();
            }
        }
    };
    /**
     * Fires when the set of managed services changes. It is registered only in unfiltered mode.
     */
    private final Callback<Set<String>> optionsListener = new Callback<Set<String>>() {
        @Override
        public void call(Set<String> services) {
            refreshVisitors();
        }
    };
    private final Callback<String> prefixListener = new Callback<String>() {
        @Override
        public void call(String prefix) {
            selectedPrefix = prefix;
        }
    };

    /**
     * Fires on any change to the store's services map and is registered only in unfiltered mode.
     * It always refreshes, whichever service changed.
     */
    private final Callback<Map<String, Map<String, Object>>> queueListener = new Callback<Map<String, Map<String, Object>>>() {
        @Override
        public void call(Map<String, Map<String, Object>> map) {
            refreshVisitors();
        }
    };

    /**
     * Anchors the popup on the row's menu button rather than on the clicked view passed in.
     */
    private void onMenuButtonClick(VisitorViewHolder holder, VisitorEvent visitorEvent, View view) {
        showVisitorMenu(holder.menuButton, visitorEvent);
    }

    @Override
    public int getItemCount() {
        return visitors.size();
    }

    @Override
    public void onBindViewHolder(VisitorViewHolder holder, int position) {
        // With no store, nothing is bound and the recycled view keeps whatever it last showed.
        if (UserDataStore.instance != null) {
            VisitorEvent visitor = visitors.get(position);
            String servicePrefix = visitor.servicePrefix;
            Map<String, Object> serviceData = UserDataStore.instance.getServicesData().get(servicePrefix);
            int serviceColor = UserDataStore.instance.getServiceColor(servicePrefix);
            if (filtered) {
                holder.icon.setVisibility(View.GONE);
            } else {
                // mutate() gives this row its own drawable state, so tinting layer 1 with the
                // service color does not change other rows that use the same resource.
                LayerDrawable drawable = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.ic_color_icon).mutate();
                ((GradientDrawable)drawable.getDrawable(1)).setColorFilter(serviceColor, PorterDuff.Mode.SRC_ATOP);
                holder.icon.setImageDrawable(drawable);
            }
            String formattedNumber = AppUtils.formatVisitorNumber(servicePrefix, visitor.number, UserDataStore.instance.getTurnDigits(), context);
            holder.ticketText.setText(formattedNumber);

            if (holder.menuButton != null) {
                holder.menuButton.setOnClickListener(view -> onMenuButtonClick(holder, visitor, view));
            }

            // Whole minutes since the visitor's timestamp, rounded down and clamped at 0 for
            // timestamps in the future. Example: 150 seconds ago gives 2 minutes; 30 seconds gives
            // 0, which shows the "right now" text.
            long minutes = Math.max(0, (System.currentTimeMillis() - visitor.timestamp) / 1000 / 60);
            String waitTime = minutes == 0 ? context.getString(R.string.right_now) : context.getResources().getQuantityString(R.plurals.minutes_passed, (int) minutes, (int) minutes);

            // The id label and value are shown only for window check-in services. The label keeps
            // its previous text when the service data has no idLabel.
            boolean registration = UserDataStore.instance.isWindowCheckIn(servicePrefix);
            holder.idLabelText.setVisibility(registration ? View.VISIBLE : View.GONE);
            holder.idValueText.setVisibility(registration ? View.VISIBLE : View.GONE);

            if (registration) {
                if (serviceData != null) {
                    String idLabel = (String) serviceData.get("idLabel");
                    if (idLabel != null) {
                        holder.idLabelText.setText(idLabel);
                    }
                }
                holder.idValueText.setText(visitor.id);
            }

            holder.enterTimeText.setText(waitTime);
            // Resets the call state, because a reused holder may still show the progress bar from
            // an earlier call.
            holder.callProgress.setVisibility(View.INVISIBLE);
            holder.callButton.setVisibility(View.VISIBLE);
            holder.callButton.setOnClickListener(new View.OnClickListener() {

                // Hides the button, shows progress and posts a FilterSpec with the current box
                // name, the visitor's service prefix and number. Nothing in this adapter restores
                // the button afterwards except the next bind.
                private void startCall(VisitorViewHolder holder, VisitorEvent visitorEvent, Void __) {
                    holder.callButton.setVisibility(View.INVISIBLE);
                    holder.callProgress.setVisibility(View.VISIBLE);
                    EventBus.getDefault().post(new FilterSpec(selectedPrefix, visitorEvent.servicePrefix, visitorEvent.number, null, null));
                }

                @Override
                public void onClick(View view) {
                    // The call starts only through the authentication callback. The dismiss event
                    // is posted as soon as requireAuthentication returns, whether or not
                    // authentication later succeeds.
                    AppUtils.requireAuthentication((FragmentActivity) context, (lambdaParam) -> startCall(holder, visitor, lambdaParam));
                    EventBus.getDefault().post(new TaggedPayload("dismiss_visitors_list", null));
                }
            });
        }
    }

    @Override
    public VisitorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View cardView = null;
        long viewTypeLong = viewType;
        // Both registration methods share the registration layout, and basic uses the plain card.
        if (viewTypeLong == UserDataStore.CHECK_IN_METHOD_REGISTRATION || viewTypeLong == UserDataStore.CHECK_IN_METHOD_REGISTRATION_ALT) {
            cardView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_visitor_with_registration, parent, false);
        } else if (viewTypeLong == UserDataStore.CHECK_IN_METHOD_BASIC) {
            cardView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_visitor, parent, false);
        }
        return new VisitorViewHolder(cardView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView view) {
        // Removal mirrors init's conditions: the Settings listeners and the services callback
        // exist only in unfiltered mode, and the prefix callback in either mode.
        detached = true;
        if (settings != null && !filtered) {
            settings.removeBoxNameListener(prefixListener);
            settings.removeManagedServicesListener(optionsListener);
        }
        if (UserDataStore.instance != null) {
            UserDataStore.instance.removePrefixCallback(serviceListener);
            if (!filtered) {
                UserDataStore.instance.removeServicesCallback(queueListener);
            }
        }
        super.onDetachedFromRecyclerView(view);
    }

    /**
     * Both constructors call this. Fields are set before any listener is registered, and visitors
     * starts empty until a callback calls refreshVisitors. Filtered mode skips the Settings
     * listeners and the services callback.
     */
    public void init(Activity activity, Settings settings, String serviceFilter, final Callback<VisitorEvent> visitorClickListener) {
        this.serviceFilter = serviceFilter;
        this.selectedPrefix = settings.getBoxName();
        context = (Context) activity;
        visitors = new LinkedList<>();
        this.settings = settings;
        this.visitorClickListener = visitorClickListener;
        filtered = this.serviceFilter != null;
        if (!filtered) {
            settings.addManagedServicesListener(optionsListener);
            settings.addBoxNameListener(prefixListener);
        }
        if (UserDataStore.instance != null) {
            UserDataStore.instance.addPrefixCallback(serviceListener);
            if (!filtered) {
                UserDataStore.instance.addServicesCallback(queueListener);
            }
            // A no-argument Handler posts to the calling thread's Looper, so the rebinds run on
            // the thread that built the adapter. The loop and handler are created only when the
            // store exists.
            handler = new Handler();
            // Rebinds every 10 seconds so the waiting times stay current
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Each run rebinds every row so the waiting times update, then schedules
                    // itself 10000 ms later. Once detached is true it stops rescheduling.
                    if (!detached) {
                        notifyDataSetChanged();
                        handler.postDelayed(this, 10000);
                    }
                }
            };
            handler.post(runnable);
        }
    }

    public VisitorListAdapter(Activity activity, Settings settings, String serviceFilter, final Callback<VisitorEvent> visitorClickListener) {
        super();
        init(activity, settings, serviceFilter,visitorClickListener);
    }

    /**
     * Passes a null service filter, which makes the adapter show all managed services.
     */
    public VisitorListAdapter(Activity activity, Settings settings, final Callback<VisitorEvent> visitorClickListener) {
        super();
        init(activity, settings, null,visitorClickListener);
    }
}
