/*
 * Drives a ViewPager of per-service pages for the current box, each showing the called token, an
 * optional visitor ID, forward controls, a jump ribbon and a slide-up list of waiting visitors.
 * The page list comes from UserDataStore.instance.getServicePages, and instantiateItem inflates
 * each page, tags it with its service prefix and its (box, service) pair, wires its buttons and
 * subscribes callEventListener once per pair. Store callbacks and an EventBus message feed back
 * into the pages: call updates go to the page found by its tag, while prefix and service changes
 * rebuild the pages through notifyDataSetChanged. registerListeners runs in the constructor, and
 * unregisterListeners must be called to detach from the store, the fragment manager and EventBus.
 */
package app.adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.SpannableString;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.TransitionManager;
import androidx.transition.ChangeBounds;
import androidx.transition.Fade;
import androidx.transition.TransitionSet;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ar.com.soltator.ezturnscast.MainActivity;
import ar.com.soltator.ezturnscast.R;
import ar.com.soltator.ezturnscast.database.CallEvent;
import ar.com.soltator.ezturnscast.database.VisitorEvent;
import ar.com.soltator.ezturnscast.utils.AppUtils;
import ar.com.soltator.ezturnscast.utils.Settings;
import ar.com.soltator.ezturnscast.utils.UserDataStore;

import app.billing.BillingManager;
import app.data.FilterSpec;
import app.data.TaggedPayload;
import app.dialogs.CreateVisitorMessageDialog;
import app.dialogs.ForwardVisitorDialog;
import app.dialogs.NoVisitorCallDialog;
import app.dialogs.OptionsDialogFragment;

import app.printing.Callback;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import markers.AppDialogMarker;

public class ServicePagerAdapter extends PagerAdapter implements AppDialogMarker {

    private final MainActivity activity;
    private final Settings settings;
    private List<Pair<String, Map<String, Object>>> pages;
    /**
     * Last visitor reported for each call, keyed by (servicePrefix, window) as written by
     * callEventListener; the visitor message button reads it back with the service prefix and the
     * box name, so it finds an entry only when the call's window equals the box name.
     */
    private Map<Pair<String, String>, VisitorEvent> visitorEvents = new HashMap<>();
    private final TabLayout tabLayout;
    private final ViewPager viewPager;
    private final BillingManager session;
    private final Callback<VisitorEvent> visitorListener;
    /**
     * (box, service) pairs already subscribed through subscribeToPair, so a page created again for
     * the same pair replays the current call instead of adding a second subscription.
     */
    private final Set<Pair<String, String>> registeredPages = new HashSet<>();
    /**
     * Service prefixes whose token is mid-refresh; callEventListener ignores updates for them
     * until the forwardCall callback or destroyItem removes the prefix.
     */
    private final Set<String> refreshingServices = new HashSet<>();
    /**
     * A null argument means the set of prefixes itself changed, so the pages are rebuilt; a
     * non-null prefix only needs its tab titles redrawn.
     */
    private final Callback<String> prefixListener = new Callback<String>() {
        @Override
        public void call(String asPrefixModified) {
            if (asPrefixModified == null) {
                notifyDataSetChanged();
            } else {
                refreshTabTitles();
            }
        }
    };

    /**
     * Any change to the services data can alter names, colors or the page list, so the whole pager
     * is rebuilt.
     */
    private final Callback<Map<String, Map<String, Object>>> statusListener = new Callback<Map<String, Map<String, Object>>>() {
        @Override
        public void call(Map<String, Map<String, Object>> ignore) {
            notifyDataSetChanged();
        }
    };

    /**
     * Receives two shapes of pair: two Strings naming a (window, service) page, which only marks
     * that page as no longer on its first run, or a (CallEvent, VisitorEvent) update that repaints
     * the token, visitor ID and forward controls of the matching page.
     */
    private final Callback<Pair<?, ?>> callEventListener = new Callback<Pair<?, ?>>() {
        @Override
        public void call(Pair<?, ?> dbInfo) {
            if (dbInfo.first instanceof String && dbInfo.second instanceof String) {
                ViewGroup page = findPageByWindow((Pair<String, String>)dbInfo);
                if (page != null) {
                    page.setTag(R.id.service_page_first_run, false);
                }
                return;
            }
            CallEvent call = (CallEvent) dbInfo.first;
            VisitorEvent visitor = (VisitorEvent) dbInfo.second;
            String window = call.window;
            String servicePrefix = call.servicePrefix;
            ViewGroup page = findPageByWindow(new Pair<String, String>(window, servicePrefix));
            // No page is showing this pair, or its token is being refreshed by
            // refreshTokenAnimated, so the update is dropped.
            if (page == null || refreshingServices.contains(servicePrefix)) {
                return;
            }

            // A page with no first-run tag is treated as first run, so its texts are set directly;
            // later updates animate the change instead.
            Boolean firstRun = (Boolean) page.getTag(R.id.service_page_first_run);
            if (firstRun == null) {
                firstRun = true;
            }

            Long turn = call.number;
            String forwardedWindow = call.fw;
            // A call counts as forwarded only when fw holds a non-empty window name.
            boolean canForwardCall = forwardedWindow != null && !forwardedWindow.isEmpty();
            visitorEvents.put(new Pair<>(servicePrefix, window), visitor);
            // The visitor ID row and message button are touched only for services with check-in
            // enabled and a visitor present; otherwise they keep whatever state they had.
            if (UserDataStore.instance.isCheckInEnabled(servicePrefix) && visitor != null) {
                final String visitorId = visitor.id;
                final TextView idLabel = (TextView)page.findViewById(R.id.tv_service_page_id_label);
                final TextView idWrapper = (TextView)page.findViewById(R.id.tv_service_page_id_value);
                final ImageButton visitorMessageButton = (AppCompatImageButton)page.findViewById(R.id.ib_visitor_message);
                if (visitorId != null) {
                    idLabel.setVisibility(View.VISIBLE);
                    idWrapper.setVisibility(View.VISIBLE);
                    if (firstRun == true) {
                        idWrapper.setText(visitorId);
                    } else {
                        // The text is swapped in onAnimationStart so the new ID appears as the
                        // animation runs rather than before it.
                        AppUtils.animateTextChange(idWrapper, new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                idWrapper.setText(visitorId);
                            }
                        });
                    }
                } else {
                    idLabel.setVisibility(View.GONE);
                    idWrapper.setVisibility(View.GONE);
                }
                visitorMessageButton.setVisibility(visitor.hasMessagingID() ? View.VISIBLE : View.GONE);
            }
            final TextView label = (TextView)page.findViewById(R.id.tv_token);
            final TextView forwardedToLabel = (TextView)page.findViewById(R.id.tv_forwarded_to_label);
            final TextView forwardedToText = (TextView)page.findViewById(R.id.tv_forwarded_to);
            Button forwardButton = (Button)page.findViewById(R.id.btn_forward);
            final String labelText = AppUtils.formatToken(servicePrefix, turn, UserDataStore.instance.getTurnDigits(), activity);
            // Skipping an unchanged token avoids replaying the animation on repeated updates of
            // the same call.
            if (!label.getText().equals(labelText) ) {
                if (firstRun == false) {
                    AppUtils.animateTextChange(label, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            label.setText(labelText);
                        }
                    });
                } else {
                    label.setText(labelText);
                }
            }

            // Worked cases with chained services: button hidden and call not forwarded gives
            // VISIBLE; button visible and call not forwarded gives -1, so it stays visible; button
            // hidden and call forwarded gives -1, so it stays hidden; button visible and call
            // forwarded gives GONE. Without chained services the button is always GONE.
            boolean forward = UserDataStore.instance.hasChainedServices(servicePrefix);
            // -1 leaves the forward button visibility unchanged
            int showForwardButton = -1;
            if (forward && (forwardButton.getVisibility() != View.VISIBLE || !canForwardCall)) {
                if (forwardButton.getVisibility() != View.VISIBLE && !canForwardCall) {
                    showForwardButton = View.VISIBLE;
                }
            } else {
                showForwardButton = View.GONE;
            }
            String forwardedToName = null;
            Map<String, Map<String,Object>> statuses = UserDataStore.instance.getServicesData();
            // The forwarded-to name is looked up in the services data under the target window; a
            // missing entry leaves it null and hides the forwarded-to row.
            if (forward && canForwardCall && statuses.get(forwardedWindow) != null ){
                forwardedToName = (String)statuses.get(forwardedWindow).get("name");
            }

            int showForwardedToLabel;
            if (canForwardCall && forwardedToName != null){
                forwardedToText.setText(forwardedToName);
                showForwardedToLabel = View.VISIBLE;
            } else {
                forwardedToText.setText("");
                showForwardedToLabel = View.GONE;
            }
            setForwardVisibility((ConstraintLayout) page, showForwardButton, showForwardedToLabel);
            // Marks the page so every later update to it is animated.
            page.setTag(R.id.service_page_first_run, false);
        }
    };

    private void registerListeners() {
        if (UserDataStore.instance != null) {
            UserDataStore.instance.addPrefixCallback(prefixListener);
            UserDataStore.instance.addServicesCallback(statusListener);
        }
        // The result listener is bound to the activity as its lifecycle owner and uses the same
        // request key that showCallMenu puts on the options dialog.
        activity.getSupportFragmentManager().setFragmentResultListener("call_delete_rk", activity, ServicePagerAdapter::onCallDeleted);
        // Registers onMessageEvent, which EventBus finds through its Subscribe annotation.
        EventBus.getDefault().register(this);
    }

    /**
     * Spins the token of each page of the service and passes the current call number to
     * forwardCall; pages without a CallEvent, without a number, or whose call is already forwarded
     * (non-empty fw) are skipped. If session.isOverpassed() is true, only the upgrade prompt is
     * shown.
     */
    private void refreshTokenAnimated(final String asPrefix, final String servicePrefix) {
        if (!session.isOverpassed()) {
            Set<ViewGroup> pages = findPagesForService(servicePrefix);
            for (ViewGroup p : pages) {
                if (p == null) continue;
                // The call pair depends only on the two prefixes, so every page of the service
                // reads the same call.
                Pair<?, ?> callInfo = UserDataStore.instance.getCallPair(asPrefix, servicePrefix);
                if (callInfo == null || !(callInfo.first instanceof CallEvent)) continue;
                CallEvent call = (CallEvent)callInfo.first;
                if (call != null && call.number != null) {
                    String fw = call.fw;
                    if (fw != null && fw.isEmpty() ==  false) {
                        continue;
                    }
                    final TextView label = (TextView)p.findViewById(R.id.tv_token);
                    // Added before the call so callEventListener ignores the store update that
                    // forwardCall may produce until the callback removes the prefix again.
                    refreshingServices.add(servicePrefix);
                    label.animate().rotationBy(360.0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // rotationBy adds to the current angle, so resetting to 0 after each
                            // spin keeps the next 360-degree spin starting from upright.
                            label.setRotation(0.0f);
                        }
                    }).start();
                    UserDataStore.instance.forwardCall(asPrefix, servicePrefix, call.number, new Callback<Long>() {
                        @Override
                        public void call(Long aLong) {
                            refreshingServices.remove(servicePrefix);
                        }
                    });
                }
        }
        } else {
            activity.showUpgradeOverpassed();
        }
    }

    /**
     * A null prefix hides the visitor list on every page; otherwise only pages tagged with that
     * prefix are affected. Pages whose service tag is not a String are skipped.
     */
    private void hideVisitorsForService(@Nullable String servicePrefix) {
        for (int i = 0; i < this.viewPager.getChildCount(); i++) {
            ViewGroup pageLayout = (ViewGroup)this.viewPager.getChildAt(i);
            Object tagged = pageLayout.getTag(R.id.page_service);
            if (tagged instanceof String == false) {
                continue;
            }
            String serviceName = (String)tagged;
            if (servicePrefix != null && !servicePrefix.equals(serviceName)) {
                continue;
            }
            ViewGroup visitorList = (RecyclerView) pageLayout.findViewById(R.id.rv_awaiting_visitors);
            if (visitorList != null && visitorList.getVisibility() == View.VISIBLE) {
                hideVisitorsPanel(pageLayout);
            }
        }
    }
    /**
     * A page's service tag may be a single prefix String or a Set of prefixes; a page matches if
     * the prefix equals the String or is in the Set.
     */
    private Set<ViewGroup> findPagesForService(String servicePrefix) {
        Set<ViewGroup> ret = new HashSet<>();
        for (int i = 0; i < this.viewPager.getChildCount(); i++) {
            ViewGroup pageLayout = (ViewGroup) this.viewPager.getChildAt(i);
            Object tagged = pageLayout.getTag(R.id.page_service);
            if (tagged instanceof String && servicePrefix.equals((String)tagged)) {
                ret.add(pageLayout);
            } else if (tagged instanceof Set && ((Set<?>)tagged).contains(servicePrefix)) {
                ret.add(pageLayout);
            }
        }
        return ret;
    }
    /**
     * Compares against the (window, service) tag set in instantiateItem; when several children
     * match, the last one in child order is returned, and null when none does.
     */
    private ViewGroup findPageByWindow(Pair<String, String> windowService) {
        ViewGroup ret = null;
        for (int i = 0; i < this.viewPager.getChildCount(); i++) {
            ViewGroup pageLayout = (ViewGroup) this.viewPager.getChildAt(i);
            Object tagged = pageLayout.getTag(R.id.page_window_service);
            if  (windowService.equals(tagged)) {
                ret = pageLayout;
            }
        }
        return ret;
    }
    private void hideVisitorsPanel(ViewGroup pageLayout) {
        final RecyclerView visitorList = (RecyclerView)pageLayout.findViewById(R.id.rv_awaiting_visitors);

        // fillAfter keeps the list drawn at the slid-down end position until the delayed runnable
        // clears the animation and sets it GONE after the animation's duration.
        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.slide_down);
        anim.setFillAfter(true);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                    visitorList.clearAnimation();
                    visitorList.setVisibility(View.GONE);
                    anim.setAnimationListener(null);
            }
        }, anim.getDuration());
        // The overlay is hidden at once, so taps reach the page while the list is still sliding
        // away.
        View overlay = pageLayout.findViewById(R.id.service_page_overlay);
        overlay.setVisibility(View.GONE);

        visitorList.startAnimation(anim);
    }
    /**
     * The ribbon counts as shown when its end is constrained to the parent's end; hideJumpRibbon
     * instead pins its start to the parent's end, which places it just past the right edge.
     */
    private boolean isJumpRibbonShown(ConstraintLayout pageLayout) {
        View ribbon = pageLayout.findViewById(R.id.jump_ribbon);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)ribbon.getLayoutParams();
        return params.endToEnd == ConstraintSet.PARENT_ID;
    }

    /**
     * Moves the ribbon on screen by swapping its START constraint for END-to-parent-END, hides the
     * ribbon tab and toggle, shows the overlay, and animates the change with a 250 ms linear
     * bounds-and-fade transition.
     */
    private void showJumpRibbon(ConstraintLayout pageLayout) {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(pageLayout);
        constraintSet.clear(R.id.jump_ribbon, ConstraintSet.START);
        constraintSet.connect(R.id.jump_ribbon, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);

        // Hide tab and other buttons
        constraintSet.setVisibility(R.id.tab_jump_ribbon, ConstraintSet.INVISIBLE);
        constraintSet.setVisibility(R.id.btn_toggle_jump, ConstraintSet.INVISIBLE);
        constraintSet.setVisibility(R.id.service_page_overlay, ConstraintSet.VISIBLE);
        TransitionSet transition = new TransitionSet();
        transition.addTransition(new ChangeBounds());
        transition.addTransition(new Fade());
        transition.setInterpolator(new LinearInterpolator());
        transition.setDuration(250);
        // beginDelayedTransition must be called before applyTo so the transition captures the
        // layout before and after the constraint change.
        TransitionManager.beginDelayedTransition(pageLayout, transition);
        constraintSet.applyTo(pageLayout);
    }

    /**
     * Reverse of showJumpRibbon: the ribbon's start is pinned to the parent's end so it slides off
     * the right edge, the tab and toggle return, and the overlay becomes INVISIBLE.
     */
    private void hideJumpRibbon(ConstraintLayout pageLayout) {

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(pageLayout);
        constraintSet.clear(R.id.jump_ribbon, ConstraintSet.END);
        constraintSet.connect(R.id.jump_ribbon, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.END);

        // Show tab and other buttons
        constraintSet.setVisibility(R.id.tab_jump_ribbon, ConstraintSet.VISIBLE);
        constraintSet.setVisibility(R.id.btn_toggle_jump, ConstraintSet.VISIBLE);
        constraintSet.setVisibility(R.id.service_page_overlay, ConstraintSet.INVISIBLE);
        TransitionSet transition = new TransitionSet();
        transition.addTransition(new ChangeBounds());
        transition.addTransition(new Fade());
        transition.setInterpolator(new LinearInterpolator());
        transition.setDuration(250);
        TransitionManager.beginDelayedTransition(pageLayout, transition);
        constraintSet.applyTo(pageLayout);
    }
    /**
     * Always consumes the long click; the call menu opens only when the stored pair currently
     * holds a CallEvent.
     */
    private boolean onTokenLongClick(String asPrefix, String servicePrefix, View view) {
        Pair<?, ?> callInfo = UserDataStore.instance.getCallPair(asPrefix, servicePrefix);
        Object call = callInfo.first;
        if (call instanceof CallEvent) {
              showCallMenu((CallEvent) call);
        }
        return true;
    }
    private void onForwardClick(String servicePrefix, View view) {
        ForwardVisitorDialog.showForService(this.activity, servicePrefix);
    }
    /**
     * Without check-in, posts a FilterSpec with no number; with check-in, posts the number of the
     * first visitor returned by getVisitorsByService, or opens NoVisitorCallDialog when none wait.
     * The ID value is animated only when it is visible.
     */
    private void callNext(String servicePrefix, TextView label, TextView idValueView, Void v) {
        if (!this.session.isOverpassed()) {
            if (!UserDataStore.instance.isCheckInEnabled(servicePrefix)) {
                AppUtils.animateCall(label, null);
                EventBus.getDefault().post(new FilterSpec(this.activity.getSettings().getBoxName(), servicePrefix, null, null));
            } else {
                List<VisitorEvent> awaitingVisitors = UserDataStore.instance
                    .getVisitorsByService(servicePrefix);
                if (awaitingVisitors.size() > 0) {
                    if (idValueView.getVisibility() == View.VISIBLE) {
                        AppUtils.animateCall(idValueView, null);
                    }
                    AppUtils.animateCall(label, null);
                    EventBus.getDefault().post(new FilterSpec(this.activity.getSettings().getBoxName(), servicePrefix, awaitingVisitors.get(0).number, null, null));
                } else {
                    NoVisitorCallDialog.show(this.activity,
                        this.activity.getSettings().getBoxName(), servicePrefix);
                }
            }
        } else {
            this.activity.showUpgradeOverpassed();
        }
    }
    /**
     * The call runs only through AppUtils.runAfterCheck, which hands callNext the Void argument it
     * passes on.
     */
    private void onNextClick(String servicePrefix, TextView label, TextView idValueView, View view) {
        AppUtils.runAfterCheck(this.activity, v11 -> callNext(servicePrefix, label, idValueView, v11));
    }

    private void onAgainConfirmed(String service, Void v) {
        refreshTokenAnimated(this.activity.getSettings().getBoxName(), service);
    }
    private void onAgainClick(String servicePrefix, View view) {
        AppUtils.runAfterCheck(this.activity, v11 -> onAgainConfirmed(servicePrefix, v11));
    }

    /**
     * Returns true only for an ACTION_DOWN that closed the jump ribbon, the visitor list, or both;
     * every other event returns false and is left to the views below.
     */
    private boolean onOverlayTouch(ConstraintLayout pageLayout, RecyclerView visitorList, View overlay, MotionEvent motionEvent) {
        // catch real taps in overlay and dismiss panels if shown,
        // otherwise let other touch events pass to rest of layout
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            boolean dismissedSomething = false;
            if (isJumpRibbonShown(pageLayout)) {
                hideJumpRibbon(pageLayout);
                dismissedSomething = true;
            }
            if (visitorList.getVisibility() == View.VISIBLE) {
                hideVisitorsPanel(pageLayout);
                dismissedSomething = true;
            }
            return dismissedSomething;
        }
        return false;
    }

    /**
     * Static so the fragment result listener does not hold this adapter; it deletes the CallEvent
     * carried in the result only when the dialog returned RESULT_OK and the first item of
     * call_context_items was chosen.
     */
    private static void onCallDeleted(String requestKey, Bundle result) {
        int resultCode = result.getInt("result_code");

        if (resultCode == Activity.RESULT_OK) {
            int selectedItem = result.getInt(OptionsDialogFragment.selectedItemKey);
            Serializable data = result.getSerializable(OptionsDialogFragment.otherDataKey);
            if (selectedItem == 0 && data instanceof CallEvent) {
                CallEvent callEvent = (CallEvent)data;
                UserDataStore.instance.deleteCall(callEvent);
            }
        }
    }
    /**
     * The CallEvent rides along as the dialog's other data and comes back in the result bundle
     * read by onCallDeleted.
     */
    private void showCallMenu(CallEvent callEvent) {
        new OptionsDialogFragment.Builder(this.activity)
            .setRequestKey("call_delete_rk")
            .setItems(R.array.call_context_items)
            .setOtherData(callEvent)
            .build()
            .show();
    }

    /**
     * The overlay is shown first so taps outside the list reach onOverlayTouch; the slide_up
     * animation keeps fillAfter so the list stays at its end position.
     */
    private void showVisitorsPanel(ViewGroup pageLayout) {
        ViewGroup visitorList = (RecyclerView) pageLayout.findViewById(R.id.rv_awaiting_visitors);

        View overlay = pageLayout.findViewById(R.id.service_page_overlay);
        overlay.setVisibility(View.VISIBLE);
        visitorList.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.slide_up);
        anim.setFillAfter(true);
        visitorList.startAnimation(anim);
    }

    /**
     * A showForwardButton of -1 leaves the button as it is, while the forwarded-to label and text
     * always take the same visibility.
     */
    private void setForwardVisibility(ConstraintLayout pageLayout, int showForwardButton, int showForwardedToLabel) {
        if (showForwardButton != -1) {
            View forwardButton = pageLayout.findViewById(R.id.btn_forward);
            forwardButton.setVisibility(showForwardButton);
        }

        View forwardedToText = pageLayout.findViewById(R.id.tv_forwarded_to);
        forwardedToText.setVisibility(showForwardedToLabel);
        View forwardedToLabel = pageLayout.findViewById(R.id.tv_forwarded_to_label);
        forwardedToLabel.setVisibility(showForwardedToLabel);
    }
    /**
     * UserDataStore.instance is dereferenced here to load the pages, so it must exist before
     * construction. The pages are loaded before the listeners are registered.
     */
    public ServicePagerAdapter(MainActivity anActivity, TabLayout tabGroup,
            ViewPager pager, BillingManager sessionInstance, Callback<VisitorEvent> visitorListener) {
        this.activity = anActivity;
        this.tabLayout = tabGroup;
        this.viewPager = pager;
        this.session = sessionInstance;
        this.settings = this.activity.getSettings();
        this.visitorListener = visitorListener;
        this.pages = UserDataStore.instance.getServicePages(this.settings);

        registerListeners();
    }

    /**
     * Reapplies getPageTitle to each existing tab so names and waiting-visitor badges update
     * without rebuilding the pages.
     */
    private void refreshTabTitles() {
        int tabCount = this.getCount();
        for(int i = 0; i < tabCount; i++) {
            TabLayout.Tab tab = this.tabLayout.getTabAt(i);
            if (tab != null) tab.setText(getPageTitle(i));
        }
    }
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        ViewGroup pageLayout = (ConstraintLayout)object;
        RecyclerView visitorList = (RecyclerView) pageLayout.findViewById(R.id.rv_awaiting_visitors);
        if (visitorList != null) {
            visitorList.setAdapter(null);
        }
        Object servicePrefixObj = pageLayout.getTag(R.id.page_service);
        Object callListener = pageLayout.getTag(R.id.page_call_update_listener);
        // Removes a call listener only when the page carries one under page_call_update_listener.
        if (UserDataStore.instance != null && callListener instanceof Callback){
            UserDataStore.instance.removePairSubscriber((Callback) callListener);
        }
        this.refreshingServices.remove(servicePrefixObj);
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // With no store or no box name, the pager shows no pages, which matches the bare page
        // instantiateItem returns in that state.
        if (UserDataStore.instance == null || this.settings.getBoxName() == null) return 0;
        return this.pages.size();
    }

    /**
     * Must be paired with the constructor's registerListeners, or the store, EventBus and fragment
     * manager keep references to this adapter.
     */
    public void unregisterListeners() {
        if (UserDataStore.instance != null) {
            UserDataStore.instance.removeServicesCallback(this.statusListener);
            UserDataStore.instance.removePrefixCallback(this.prefixListener);
            UserDataStore.instance.removePairSubscriber(this.callEventListener);
        }
        activity.getSupportFragmentManager().clearFragmentResultListener("call_delete_rk");
        EventBus.getDefault().unregister(this);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        List<Pair<String, Map<String, Object>>> statuses = UserDataStore.instance.getSortedServices();
        // remove prohibited services to show in tabs layout
        Set<String> servicesToShow = this.settings.getManagedServices();
        // Removing through the iterator avoids a ConcurrentModificationException while filtering.
        Iterator<Pair<String,Map<String, Object>>> pagesIt = statuses.iterator();
        while(pagesIt.hasNext()) {
            Pair<String,Map<String, Object>> pair = pagesIt.next();
            if (!servicesToShow.contains(pair.first)) {
                pagesIt.remove();
            }
        }

        String title = (String)statuses.get(position).second.get("name");
        // A service with no name falls back to the unnamed string resource.
        if (title == null) {
            title = this.activity.getString(R.string.unnamed);
        }
        CharSequence pageTitle = title.toUpperCase();
        Long method = (Long)statuses.get(position).second.get("checkInMethod");
        String dotSeparator = "";
        // The badge is added only when the service uses a check-in method other than CHECK_IN_NONE
        // and at least one visitor waits.
        if (method != null && !method.equals(UserDataStore.CHECK_IN_NONE)) {
            int numWaitingVisitors = UserDataStore.instance.getVisitorsByService(statuses.get(position).first).size();
            if (numWaitingVisitors > 0) {
                BitmapDrawable wrapperDrawable = new BitmapDrawable(this.activity.getResources(), AppUtils.createBadgeBitmap(this.activity, String.valueOf(numWaitingVisitors)));
                dotSeparator = "\u00b7";
                pageTitle = new SpannableString(AppUtils.appendImage(pageTitle + dotSeparator, wrapperDrawable));
            }
        }
        return pageTitle;
    }

    @SuppressLint("ClickableViewAccessibility")
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(this.activity);
        String asPrefix = this.settings.getBoxName();
        ConstraintLayout pageLayout = (ConstraintLayout)inflater.inflate(R.layout.page_single_service, container, false);

        // The view is added before the early return, so even without a store or box name the
        // ViewPager has a page to show.
        container.addView(pageLayout);
        if (UserDataStore.instance == null || asPrefix == null) {
            return pageLayout;
        }

        TextView turnLabelView = (TextView)pageLayout.findViewById(R.id.turn_label);
        Button nextButton = (Button)pageLayout.findViewById(R.id.btn_next);
        Button againButton = (Button)pageLayout.findViewById(R.id.btn_again);
        Button forwardButton = (Button)pageLayout.findViewById(R.id.btn_forward);
        TextView forwardedToLabelView = (TextView)pageLayout.findViewById(R.id.tv_forwarded_to_label);
        TextView forwardedToView = (TextView)pageLayout.findViewById(R.id.tv_forwarded_to);
        ImageButton visitorListButton = (ImageButton)pageLayout.findViewById(R.id.btn_visitors_list);
        TextView turnTextView = (TextView)pageLayout.findViewById(R.id.tv_token);
        RecyclerView visitorList = (RecyclerView)pageLayout.findViewById(R.id.rv_awaiting_visitors);
        final TextView idLabel = (TextView)pageLayout.findViewById(R.id.tv_service_page_id_label);
        final TextView idWrapper = (TextView)pageLayout.findViewById(R.id.tv_service_page_id_value);
        final ImageButton visitorMessageButton = (AppCompatImageButton) pageLayout.findViewById(R.id.ib_visitor_message);
        final ImageButton toggleJumpButton = (ImageButton) pageLayout.findViewById(R.id.btn_toggle_jump);
        final Button jumpButton = (Button)pageLayout.findViewById(R.id.btn_jump);
        ConstraintLayout jumpRibbon = (ConstraintLayout)pageLayout.findViewById(R.id.jump_ribbon);
        View overlay = pageLayout.findViewById(R.id.service_page_overlay);
        // mutate gives each page its own drawable state, so the color filters set below do not
        // recolor the same icon on other pages.
        Drawable nextButtonDrawable = this.activity.getResources().getDrawable(R.drawable.ic_notifications_gray_next_button).mutate();
        nextButton.setCompoundDrawablesWithIntrinsicBounds(null, nextButtonDrawable, null, null);
        Drawable forwardDrawable = this.activity.getResources().getDrawable(R.drawable.ic_enqueue_white).mutate();
        Drawable visitorListDrawable = this.activity.getResources().getDrawable(R.drawable.ic_enqueue_white).mutate();
        Drawable againButtonDrawable = this.activity.getResources().getDrawable(R.drawable.ic_autorenew_again_button).mutate();
        againButton.setCompoundDrawablesWithIntrinsicBounds(null, againButtonDrawable, null, null);

        String servicePrefix = this.pages.get(position).first;
        pageLayout.setTag(R.id.page_service, servicePrefix);
        Pair<String, String> windowService = new Pair<String, String>(asPrefix, servicePrefix);
        pageLayout.setTag(R.id.page_window_service, windowService);

        // The picker shows the service prefix before each number, e.g. prefix A and value 12
        // display A12; the range runs from 0 to Integer.MAX_VALUE with no wrap-around.
        NumberPicker jumpPicker = (NumberPicker)pageLayout.findViewById(R.id.npk_turn);
        jumpPicker.setMinValue(0);
        jumpPicker.setMaxValue(Integer.MAX_VALUE);
        jumpPicker.setWrapSelectorWheel(false);
        jumpPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int nro) {
                return servicePrefix + nro;
            }
        });
        jumpPicker.invalidate();
        View child = jumpPicker.getChildAt(0);
        // Clears the input filters of the picker's first child when it is the text field.
        if (child instanceof EditText) ((EditText) child).setFilters(new InputFilter[]{});
        Map<String, Object> serviceInfo = UserDataStore.instance.getServicesData().get(servicePrefix);

        int textColor = this.activity.getResources().getColor(R.color.LighterBlack);
        int backgroundColor = this.activity.getResources().getColor(R.color.primary_light);
        // The service color replaces the default background; the stroke and fill are derived from
        // it for the rounded background.
        if (UserDataStore.instance != null) {
            backgroundColor = UserDataStore.instance.getServiceColor(servicePrefix);
        }
        int strokeColor = AppUtils.getStrokeColor(backgroundColor);
        GradientDrawable bg = AppUtils.createRoundedBackground(strokeColor, AppUtils.toFillColor(backgroundColor));
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                pageLayout.setBackground(bg);
            } else {
                pageLayout.setBackgroundDrawable(bg);
            }
            int fontColor = Color.BLACK;
            // On a dark background the main texts turn white and the labels LightGrey; otherwise
            // they stay black and LighterBlack.
            if (AppUtils.isDarkColor(backgroundColor)) {
                fontColor = Color.WHITE;
                textColor = this.activity.getResources().getColor(R.color.LightGrey);
            }

            turnLabelView.setTextColor(textColor);
            turnTextView.setTextColor(fontColor);
            idLabel.setTextColor(textColor);
            idWrapper.setTextColor(fontColor);
            forwardButton.setTextColor(fontColor);
            forwardedToLabelView.setTextColor(textColor);
            forwardedToView.setTextColor(fontColor);
            forwardDrawable.setColorFilter(fontColor, PorterDuff.Mode.SRC_ATOP);
            visitorListDrawable.setColorFilter(fontColor, PorterDuff.Mode.SRC_ATOP);
            visitorListButton.setImageDrawable(visitorListDrawable);
            MaterialButton materialButton =(MaterialButton)forwardButton;
            materialButton.setIcon(forwardDrawable);
            materialButton.setStrokeColor(ColorStateList.valueOf(fontColor));
            materialButton.setBackgroundTintList(ColorStateList.valueOf(backgroundColor));
            ImageViewCompat.setImageTintList(visitorMessageButton, ColorStateList.valueOf(fontColor));
        }

        final String prefixForLambdas = servicePrefix;
        // Services without data or with no check-in hide the visitor list button and give the next
        // button the plain background with vertical padding; all others open the list only when
        // visitors wait and it is not already shown.
        if (serviceInfo == null || serviceInfo.get("checkInMethod") == UserDataStore.CHECK_IN_NONE) {
            visitorListButton.setVisibility(View.GONE);
            nextButton.setBackground(ContextCompat.getDrawable(this.activity, R.drawable.bg_button));
            int verticalPadding = (int) this.activity.getResources().getDimension(R.dimen.service_button_vertical_padding);
            nextButton.setPadding(0, verticalPadding, 0, verticalPadding);
        } else {
            visitorListButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (UserDataStore.instance != null &&
                        UserDataStore.instance.getVisitorsByService(prefixForLambdas).size() > 0 &&
                        visitorList.getVisibility() != View.VISIBLE) {
                        showVisitorsPanel(pageLayout);
                    }
                }
            });
        }
        if (serviceInfo != null) idLabel.setText((String)serviceInfo.get("idLabel"));
        final String boxName = asPrefix;
        turnTextView.setOnLongClickListener(view -> onTokenLongClick(boxName, prefixForLambdas, view));
        forwardButton.setOnClickListener(view -> onForwardClick(prefixForLambdas, view));
        visitorMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Looks up the visitor stored by callEventListener; no dialog opens when none is
                // stored under this key.
                final VisitorEvent visitor = visitorEvents
                    .get(new Pair<>(prefixForLambdas, settings.getBoxName()));
                if (visitor != null) CreateVisitorMessageDialog.newInstance(activity, visitor);
            }
        });
        nextButton.setOnClickListener(v -> onNextClick(prefixForLambdas, turnTextView, idWrapper, v));
        againButton.setOnClickListener(view -> onAgainClick(prefixForLambdas, view));
        // overlay is meant to get taps outside visitor list in case it gets shown
        overlay.setOnTouchListener((view, motionEvent) -> onOverlayTouch(pageLayout, visitorList, view, motionEvent));

        // Closing the visitor panel first keeps the list and the ribbon from being open at once.
        // Opening seeds the picker from the service counter, clamping negatives to 0, and does not
        // open the ribbon when the service has no counter.
        toggleJumpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideVisitorsForService(prefixForLambdas);
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)jumpRibbon.getLayoutParams();
                if (params.endToEnd == ConstraintSet.PARENT_ID) {
                    hideJumpRibbon(pageLayout);
                } else {
                    Map<String,Long> defaultTurns = UserDataStore.instance.getServiceCounters();

                    Long go = defaultTurns.get(prefixForLambdas);
                    if (go != null) {
                        jumpPicker.setValue(go >= 0 ? go.intValue() : 0);
                        showJumpRibbon(pageLayout);
                    }
                }
            }
        });
        jumpButton.setOnClickListener(new View.OnClickListener() {
            // Posts the picked number for the activity's current window prefix and closes the
            // ribbon; if session.isOverpassed() is true, only the upgrade prompt is shown.
            private void jump(NumberPicker picker, ConstraintLayout pageLayout, String servicePrefix, Void ignore) {
                if (!session.isOverpassed()) {
                    Long go = (long) picker.getValue();
                    hideJumpRibbon(pageLayout);
                    EventBus.getDefault().post(new FilterSpec(activity.getCurrentWindowPrefix(), servicePrefix, go, null, null));
                } else {
                    activity.showUpgradeOverpassed();
                }
            }
            @Override
            public void onClick(View view) {
                AppUtils.runAfterCheck(activity, v13 -> jump(jumpPicker, pageLayout, prefixForLambdas, v13));
            }
        });

        LinearLayoutManager visitorsLayoutManager = new LinearLayoutManager(this.activity);
        visitorsLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Reverse layout with stack-from-end puts item 0 at the bottom, next to the buttons, and
        // scrollToPosition(0) brings it into view.
        visitorsLayoutManager.setStackFromEnd(true);
        visitorsLayoutManager.setReverseLayout(true);
        VisitorListAdapter visitorListAdapter = new VisitorListAdapter(this.activity, this.settings, servicePrefix, this.visitorListener);
        visitorList.setAdapter(visitorListAdapter);
        visitorList.setLayoutManager(visitorsLayoutManager);
        visitorList.setVisibility(View.GONE);
        visitorList.scrollToPosition(0);

        // The first page for a pair subscribes to the store; a later page for the same pair is
        // filled at once from the current call pair, since the subscription already exists.
        if (!this.registeredPages.contains(windowService)) {
            this.registeredPages.add(windowService);
            UserDataStore.instance.subscribeToPair(boxName, servicePrefix, this.callEventListener);
        } else {
            this.callEventListener.call(UserDataStore.instance.getCallPair(boxName, servicePrefix));
        }
        return pageLayout;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE makes the ViewPager destroy and recreate every page on each
        // notifyDataSetChanged, so pages always reflect the reloaded list.
        return POSITION_NONE;
    }

    @Override
    public void notifyDataSetChanged() {
        // The page list is reloaded before super so getCount and instantiateItem use the new list
        // during the rebuild.
        if (UserDataStore.instance == null) return;
        this.pages = UserDataStore.instance.getServicePages(this.settings);
        super.notifyDataSetChanged();
    }

    /**
     * Runs on the main thread because it touches views; only the dismiss_visitors_list tag is
     * handled, with its payload as the service prefix, or null for all pages.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TaggedPayload payload) {
        switch (payload.tag) {
            case "dismiss_visitors_list":
                hideVisitorsForService((String)payload.payload);
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
