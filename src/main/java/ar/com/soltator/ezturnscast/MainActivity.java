/*
 * Runs the operator's main screen: it shows the ticket last called at the selected window and lets
 * the operator call the next visitor, recall a ticket, and manage windows, services, kiosk and
 * display modes and account options from a navigation drawer. UserDataStore.instance pushes live
 * data into the Callback fields, which onResume registers and onPause removes. Settings keeps the
 * per-user choices, above all the selected window (box name) and the managed services, and its
 * listeners redraw the lists when these change. EventBus carries TaggedPayload, FilterSpec and
 * TimestampedCount messages from dialogs and adapters, and is registered in onStart and
 * unregistered in onStop. The calls must come in order: onCreate builds settings and views, or
 * leaves for the splash screen when there is no data store, and onCreateOptionsMenu creates
 * windowMenuItem, which later updates and the tutorial rely on.
 */
package ar.com.soltator.ezturnscast;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;
import androidx.viewpager.widget.ViewPager;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import ar.com.soltator.ezturnscast.cast.CastMenuHelper;
import ar.com.soltator.ezturnscast.database.CallEvent;
import ar.com.soltator.ezturnscast.database.VisitorEvent;
import ar.com.soltator.ezturnscast.ui.DisplayNotLaunchedNotificationLayout;
import ar.com.soltator.ezturnscast.utils.AppUtils;
import ar.com.soltator.ezturnscast.utils.Settings;
import ar.com.soltator.ezturnscast.utils.UserDataStore;

import app.adapters.ServiceListAdapter;
import app.adapters.ServicePagerAdapter;
import app.adapters.VisitorListAdapter;
import app.adapters.WindowListAdapter;
import markers.AppDialogMarker;
import ui.binding.ContentServicesManagementBinding;
import ui.binding.ContentWindowsManagementBinding;
import app.dialogs.AddServiceDialog;
import app.dialogs.AnnouncementRecordDialog;
import app.dialogs.CastDialogFragment;
import app.dialogs.CheckInInvitationDialog;
import app.dialogs.ConfirmDialogFragment;
import app.dialogs.CreateVisitorMessageDialog;
import app.dialogs.DisplayWizardDialog;
import app.dialogs.ForwardVisitorDialog;
import app.dialogs.OpenWebDialog;
import app.dialogs.OptionsDialogFragment;
import app.dialogs.QrScanFragment;
import app.dialogs.RenameWindowDialog;
import app.dialogs.SubscriptionDialog;
import app.dialogs.VerifyEmailDialog;
import app.data.FilterSpec;
import app.data.TaggedPayload;
import app.data.TimestampedCount;
import app.printing.AuthHelper;
import app.printing.Callback;
import app.printing.ShareHelper;
import app.progress.TaskCounterViewModel;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.FocusShape;
import me.toptas.fancyshowcase.listener.DismissListener;
import me.toptas.fancyshowcase.listener.OnViewInflateListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements VerifyEmailListener, so the email verification dialog reports back through
 * onEmailVerified, which starts the tutorial, and onSignOut, which runs the sign-out flow.
 */
public class MainActivity extends SplashGateActivity implements AppDialogMarker, VerifyEmailDialog.VerifyEmailListener {
  /**
   * Background colour of every tutorial showcase overlay, parsed once from an ARGB hex string when
   * the class loads.
   */
  private static final int HIGHLIGHT_COLOR = Color.parseColor("#E83FB531");
  /**
   * Static, so it outlives a recreated activity: the display wizard that follows the drawer tour
   * opens at most once per process.
   */
  private static boolean showDrawerTour = true;
  /**
   * Static for the same reason: the blinking "display not started" hint runs at most once per
   * process.
   */
  private static boolean showNotificationHint = true;
  /**
   * A new receiver is created and registered in each onResume and unregistered in onPause, so this
   * stays null until the first resume.
   */
  private ConnectivityReceiver connectivityReceiver = null;
  /**
   * Given to both the pager adapter and the arrival-order list adapter; when either calls it with
   * a visitor, a visitor message dialog is created for that visitor.
   */
  private Callback<VisitorEvent> forwardVisitorCallback = new Callback<VisitorEvent>() {
    @Override
    public void call(VisitorEvent visitor) {
      CreateVisitorMessageDialog.newInstance(MainActivity.this, visitor);
    }
  };
  private ActionBarDrawerToggle drawerToggle;
  /**
   * Activity-scoped view model; the service tools menu starts its tasks here, and its pending
   * state is observed in onCreate.
   */
  private TaskCounterViewModel viewModel;
  private ActionBar actionBar;
  private TextView versionText;
  private TextView uidText;
  private TextView subscriptionPlanText;
  private ImageButton subscriptionSettingsButton;
  private ConstraintLayout kioskModeLayout;
  private MaterialButton kioskModeButton;
  private ConstraintLayout displayModeLayout;
  private MaterialButton displayModeButton;
  private LinearLayout webManagerLayout;
  private LinearLayout receptionLayout;
  private LinearLayout statsLayout;
  private LinearLayout invitesLayout;
  private LinearLayout supportLayout;
  private LinearLayout settingsLayout;
  private LinearLayout subscriptionLayout;
  private ImageView ticketImage;
  private TextView ticketNumberText;
  private ImageButton menuButton;
  private RecyclerView multiServiceList;
  private Button multiServiceNextButton;
  private Button multiServiceAgainButton;
  private TextView pageIdLabelText;
  private TextView pageIdValueText;
  /**
   * Drop-down of the account's windows, built once in onCreate with servicesPopupBinding as
   * content and anchored to the window menu item when opened.
   */
  private PopupWindow windowsPopup;
  private Animation shakeAnimation;
  private SoundPool soundPool;
  private int deskBellSoundId;
  private FirebaseAnalytics firebaseAnalytics;
  private InterstitialAd interstitialAd;
  /**
   * The latest call for the selected window, written only by callEventCallback; null means nothing
   * has been called there yet.
   */
  private CallEvent lastCallEvent;
  /**
   * Visitor behind lastCallEvent, kept only when that call's service has check-in enabled; the
   * ticket view and the visitor menu read it.
   */
  private VisitorEvent lastVisitorEvent;
  /**
   * The tutorial overlay on screen now; each step replaces it, and the OK button wired by
   * showcaseCustomizer hides it.
   */
  private FancyShowCaseView showcase;
  final private Callback<Boolean> booleanCallback = new Callback<Boolean>() {
    @Override
    public void call(Boolean enabled) {
      enabled.booleanValue();
    }
  };
  /**
   * Attached to each interstitial after it loads; an interstitial can be shown only once, so it is
   * dropped as soon as it shows.
   */
  final private FullScreenContentCallback fullScreenCallback = new FullScreenContentCallback() {
    @Override
    public void onAdClicked() {
      super.onAdClicked();
    }

    @Override
    public void onAdDismissedFullScreenContent() {
      super.onAdDismissedFullScreenContent();
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
      super.onAdFailedToShowFullScreenContent(adError);
    }

    @Override
    public void onAdImpression() {
      super.onAdImpression();
    }

    @Override
    public void onAdShowedFullScreenContent() {
      super.onAdShowedFullScreenContent();
      interstitialAd = null;
      // Starts loading the next ad right away, so one is usually ready by the time
      // onCallNumberEvent next reaches its threshold.
      loadInterstitialAd();
    }
  };
  private LinearLayout shareLayout;
  private TextView shareText;
  private ImageButton shareFacebookButton;
  private ImageButton shareInstagramButton;
  private ImageButton shareTwitterButton;
  private ImageButton shareWhatsappButton;
  private ImageButton shareUrlButton;
  private MenuItem castMenuItem;
  private MediaRouter mediaRouter;
  private MediaRouteSelector mediaRouteSelector;
  private MediaRouter.Callback mediaRouterCallback;
  private View managementOverlay;
  private View connectionOverlay;
  private TextView connectionOffText;
  private ImageView connectionOffIcon;
  private FrameLayout progressBarHolder;
  /**
   * Set from the launch intent's "manual_sign_in" extra; when true, onStart resets the managed
   * services to every existing service, as on a first launch.
   */
  private boolean openedManually = false;
  /**
   * Subscribed to the selected window's last call; it receives a (call, visitor) pair, or null
   * when the window has no call, and then redraws the ticket area.
   */
  final private Callback<Pair<CallEvent, VisitorEvent>> callEventCallback = new Callback<Pair<CallEvent, VisitorEvent>>() {
    @Override
    public void call(Pair<CallEvent, VisitorEvent> value) {
      if (value != null) {
        CallEvent callEvent = value.first;
        VisitorEvent visitorEvent = value.second;
        // A call now exists that can be repeated, so recall is enabled; it is disabled again while
        // a new window is loading.
        multiServiceAgainButton.setEnabled(true);
        lastCallEvent = callEvent;
        // Without check-in on that service, the visitor is dropped, so updateTicketView shows only
        // the call number and hides the ticket image.
        if (UserDataStore.instance != null && UserDataStore.instance.isCheckInEnabled(callEvent.servicePrefix)) {
          lastVisitorEvent = visitorEvent;
        } else {
          lastVisitorEvent = null;
        }
      } else {
        lastCallEvent = null;
        lastVisitorEvent = null;
      }
      updateTicketView();
    }
  };
  private WindowListAdapter windowsAdapter;
  private RecyclerView.LayoutManager windowsLayoutManager;
  private ViewSwitcher viewSwitcher;
  private View viewTypeButton;
  private ImageView viewTypeIcon;
  private ImageView noVisitorsIcon;
  private TextView noVisitorsTopText;
  private TextView noVisitorsBottomText;
  private VisitorListAdapter multiServiceAdapter;
  /**
   * Added to the local store in onStart and removed in onStop; the store calls it when edition
   * data changes, and the drawer is then rebuilt.
   */
  final private Callback<Void> drawerContentCallback = new Callback<Void>() {
    @Override
    public void call(Void state) {
      updateDrawerContent();
    }
  };
  /**
   * Counts the visitors waiting in the managed services to enable "next" and to switch the
   * no-visitors art on or off. The icon's visibility is the guard, so the scale-in animation
   * starts only on the change from some visitors to none; for example 3 → 0 animates, and a later
   * 0 → 0 update leaves it alone.
   */
  final private Callback<String> servicesChangedCallback = new Callback<String>() {
    @Override
    public void call(String callingModule) {
      if (UserDataStore.instance != null) {
        int visitorCount = UserDataStore.instance.getVisitorsForServices(getServiceNamesSorted()).size();
        multiServiceNextButton.setEnabled(visitorCount > 0);
        if (visitorCount == 0) {
          if (noVisitorsIcon.getVisibility() != View.VISIBLE) {
            noVisitorsTopText.setVisibility(View.VISIBLE);
            noVisitorsBottomText.setVisibility(View.VISIBLE);
            noVisitorsIcon.setVisibility(View.VISIBLE);
            noVisitorsTopText.startAnimation(createScaleAnimation());
            noVisitorsBottomText.startAnimation(createScaleAnimation());
            noVisitorsIcon.startAnimation(createScaleAnimation());
          }
        } else {
          if (noVisitorsIcon.getVisibility() == View.VISIBLE) {
            noVisitorsIcon.clearAnimation();
            noVisitorsTopText.clearAnimation();
            noVisitorsBottomText.clearAnimation();
            noVisitorsIcon.setVisibility(View.GONE);
            noVisitorsTopText.setVisibility(View.GONE);
            noVisitorsBottomText.setVisibility(View.GONE);
          }
        }
      }
    }
  };
  private Settings settings;
  private ServicePagerAdapter visitorsPagerAdapter;
  private ServiceListAdapter serviceListAdapter;
  private LinearLayoutManager serviceLayoutManager;
  private ConstraintLayout noServicesWindowsLayout;
  private TextView windowsHintText;
  private Button servicesButton;
  private TabLayout tabLayout;
  private ViewPager viewPager;
  private MenuItem windowMenuItem;
  private DisplayNotLaunchedNotificationLayout notificationLayout;
  /**
   * When the services map changes, managed services that no longer exist are pruned from the
   * preferences and the empty state is rechecked; a null map counts as no services, so every
   * managed service is removed.
   */
  final private Callback<Map<String, Map<String, Object>>> servicesMapCallback = new Callback<Map<String, Map<String, Object>>>() {
    @Override
    public void call(Map<String, Map<String, Object>> services) {
      if (UserDataStore.instance != null) {
        updateTicketView();
        Set<String> actualServices = services == null ? new HashSet<String>() : services.keySet();
        Set<String> managedServices = settings.getManagedServices();
        // removes managed services which no longer exist from the preferences
        boolean needsUpdate;
        // Removing from a set during a for-each throws ConcurrentModificationException, so each
        // removal breaks out and the scan restarts. Example: managed {A, B, C} and actual {A}:
        // pass one removes B, pass two removes C, pass three finds nothing and the loop ends.
        do {
          needsUpdate = false;
          for (String service : managedServices) {
            if (!actualServices.contains(service)) {
              managedServices.remove(service);
              needsUpdate = true;
              break;
            }
          }
        } while (needsUpdate);
        settings.setManagedServices(managedServices);
        updateEmptyState();
      }
    }
  };
  /**
   * Fires when the window list changes; the empty state is always recomputed, because windows may
   * have been added or removed.
   */
  final private Callback<Map<String, Map<String, Long>>> windowsCallback = new Callback<Map<String, Map<String, Long>>>() {
    @Override
    public void call(Map<String, Map<String, Long>> windows) {
      // invalidating the currently selected box name, if the current box does not exist anymore
      if (windows == null || !windows.containsKey(getCurrentWindowPrefix())) {
        settings.setBoxName(null);
      }
      updateEmptyState();
    }
  };
  /**
   * Registered in onResume and removed in onPause like the other subscriptions; the options map it
   * receives is ignored.
   */
  final private Callback<Map<String, Object>> emptyMapCallbackHolder = new Callback<Map<String, Object>>() {
    @Override
    public void call(Map<String, Object> tData) {
    }
  };
  /**
   * Registered as the box-name listener in onCreateOptionsMenu, so it runs whenever the selected
   * window changes.
   */
  final private Callback<String> windowSelectedCallbackHolder = new Callback<String>() {
    @Override
    public void call(String windowPrefix) {
      // adding a subscriber to load the last call to the current window
      if (UserDataStore.instance != null) {
        // The old subscription is removed first, so only the new window's calls reach the ticket
        // view; the blanked ticket and disabled recall stay that way until the first call for the
        // new window arrives.
        UserDataStore.instance.removeCallSubscriber(callEventCallback);
        clearTicketView();
        multiServiceAgainButton.setEnabled(false);
        UserDataStore.instance.subscribeToCall(windowPrefix, callEventCallback);
      }
      refreshVisitorsList();
      updateWindowNameLabel();
      updateEmptyState();
    }
  };
  private AdView adView;
  /**
   * Announces a new visitor with the desk bell and a custom toast, but only for services this
   * device manages and only once per event key.
   */
  private Callback<VisitorEvent> visitorCallToastCallback = new Callback<VisitorEvent>() {
    @Override
    public void call(VisitorEvent visitorEvent) {
      if (UserDataStore.instance != null) {
        if (settings != null && settings.getManagedServices().contains(visitorEvent.servicePrefix)) {
          // The last announced event key is stored in settings, so the same event delivered again,
          // such as after a resume re-subscribes, does not ring twice.
          if (!visitorEvent.eventKey.equals(settings.getLastCustomerEvent())) {
            settings.setLastCustomerEvent(visitorEvent.eventKey);
            Map<String, Map<String, Object>> servicesMap = UserDataStore.instance.getServicesData();
            if (servicesMap != null) {
              Map<String, Object> serviceInfo = servicesMap.get(visitorEvent.servicePrefix);
              if (serviceInfo != null) {
                String serviceName = (String) serviceInfo.get("name");
                if (serviceName != null) {
                  playDeskBell();
                  // The service name is wrapped in percent signs before AppUtils.formatText
                  // formats the message.
                  CharSequence text = AppUtils.formatText(
                          MainActivity.this,
                          getString(R.string.new_visitor_for_service, "%" + serviceName + "%"));
                  // setting up the toast for the new visitor in a service
                  LayoutInflater inflater = getLayoutInflater();
                  View layout = inflater.inflate(R.layout.toast_new_customer, (ViewGroup) findViewById(R.id.new_customer_toast_container), false);
                  TextView toastText = layout.findViewById(R.id.tv_new_customer_toast);
                  toastText.setText(text);
                  Toast toast = new Toast(getApplicationContext());
                  // Anchored to the bottom, raised by 160 dp converted to pixels, so the toast
                  // sits above the bottom controls.
                  toast.setGravity(Gravity.BOTTOM, 0, AppUtils.dpToPx(160));
                  toast.setDuration(Toast.LENGTH_LONG);
                  toast.setView(layout);
                  toast.show();
                }
              }
            }
          }
        }
      }
    }
  };

  /**
   * onStart calls this each time; the null check makes the adapter and page listener get created
   * only once per activity instance.
   */
  private void initVisitorsPager() {
    if (visitorsPagerAdapter == null) {
      visitorsPagerAdapter = new ServicePagerAdapter(this, tabLayout, viewPager, UserDataStore.getLocalStore(), forwardVisitorCallback);
      viewPager.setAdapter(visitorsPagerAdapter);
      viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
        // Starts at the pager's page when the listener is created and then follows each selection,
        // so it always holds the page being left.
        int lastPosition = viewPager.getCurrentItem();

        @Override
        public void onPageSelected(int position) {
          // Reads UserDataStore.instance without a null check, so it relies on the store still
          // existing while the pager is in use.
          List<Pair<String, Map<String, Object>>> prefixes = UserDataStore.instance.getServicePages(settings);
          // A dismiss event is posted for the page being left, tagged with that page's prefix.
          // prefixes is indexed by pager position, so getServicePages must list services in the
          // same order as the pager's pages. The range check skips the post when the old position
          // is out of range.
          if (lastPosition >= 0 && lastPosition < visitorsPagerAdapter.getCount()) {
            EventBus.getDefault().post(new TaggedPayload("dismiss_visitors_list", prefixes.get(lastPosition).first));
          }
          lastPosition = position;
        }
      });
      // Ties the tabs to the pager after the adapter is set, so the tabs take their titles from
      // it.
      tabLayout.setupWithViewPager(viewPager);
    }
  }

  /**
   * Asks for confirmation with the window name put into an HTML message; on Yes the window is
   * deleted in the store, and the completion result is ignored.
   */
  public void confirmDeleteWindow(final String name) {
    AppUtils.showConfirmDialog(this,
            Html.fromHtml(String.format(getString(R.string.confirm_delete_window), name)),
            R.string.delete, android.R.string.cancel, new Callback<Boolean>() {
              @Override
              public void call(Boolean confirmed) {
                if (confirmed) {
                  if (UserDataStore.instance != null) {
                    UserDataStore.instance.deleteWindow(name, new DatabaseReference.CompletionListener() {
                      @Override
                      public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                      }
                    });
                  }
                }
              }
            });
  }

  /**
   * Opens the rename dialog with the window's current name and the set of every existing window
   * name. commitAllowingStateLoss lets this run even after the activity state was saved, at the
   * cost that the dialog may not be restored.
   */
  public void editWindow(final String name) {
    RenameWindowDialog addWindowDialog = new RenameWindowDialog();
    Bundle bundle = new Bundle();
    HashSet<String> boxNames = new HashSet<>(UserDataStore.instance.getWindowsData().keySet());
    bundle.putString("original_name_key", name);
    bundle.putSerializable("used_names_key", boxNames);
    addWindowDialog.setArguments(bundle);
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.add(addWindowDialog, "AddWindowFragment");
    transaction.commitAllowingStateLoss();
  }

  /**
   * Opens the service's preferences screen; the service is passed by its prefix under
   * "service_prefix_key".
   */
  public void openServicePreferences(String prefix) {
    Intent intent = new Intent(MainActivity.this, ServicePreferencesActivity.class);
    intent.putExtra("service_prefix_key", prefix);
    startActivity(intent);
  }

  /**
   * Each upgrade entry point puts its reason string into the subscription dialog's arguments as a
   * key set to true.
   */
  public void showUpgradeOverpassed() {
    showUpgradeDialog("upgrade_overpassed");
  }

  public void showUpgradeServices() {
    showUpgradeDialog("upgrade_services");
  }

  public void showUpgradeWindows() {
    showUpgradeDialog("upgrade_windows");
  }

  /**
   * Runs the guided tour as a chain: windows button, then services button, then display mode in
   * the drawer. Each step sets its "demo done" flag before showing and calls the next step from
   * its dismiss listener; a step whose flag is already set passes straight to the next, so a
   * finished tour runs no steps. Any open verify-email dialog is dismissed first so it does not
   * cover the overlays.
   */
  final void showTutorials() {
    VerifyEmailDialog.dismissExisting(this);
    // Applied to every showcase layout: it tints the OK button, turns links in the hint into
    // clickable ones, and makes OK hide the current showcase, which fires that step's dismiss
    // listener and so the next step.
    showcaseCustomizer = new OnViewInflateListener() {
      @Override
      public void onViewInflated(final View showcaseView) {
        Button okButton = showcaseView.findViewById(R.id.btn_ok);
        okButton.getBackground().setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.MULTIPLY);
        okButton.setTextColor(ContextCompat.getColor(MainActivity.this, android.R.color.white));
        TextView descriptionText = showcaseView.findViewById(R.id.tv_spannable_hint);
        if (descriptionText != null) {
          descriptionText.setText(AppUtils.formatLinks(descriptionText));
        }
        okButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            showcase.hide();
          }
        });
      }
    };
    // Last step. The first time, the drawer opens after 500 ms, and the highlight follows 100 ms
    // later so the drawer has laid out the display-mode row before it is focused.
    final Callback displayStep = new Callback() {
      @Override
      public void call(Object data) {
        if (!settings.isDisplayDemo()) {
          settings.setDisplayDemo(true);
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              drawerLayout.openDrawer(Gravity.START, true);
              drawerLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                  int[] pos = new int[2];
                  displayModeLayout.getLocationInWindow(pos);
                  showcase = new FancyShowCaseView.Builder(MainActivity.this)
                          .focusOn(displayModeLayout)
                          .focusShape(FocusShape.ROUNDED_RECTANGLE).roundRectRadius(20)
                          .backgroundColor(HIGHLIGHT_COLOR).customView(R.layout.showcase_display_custom_view, showcaseCustomizer)
                          .closeOnTouch(false).dismissListener(new DismissListener() {
                            @Override
                            public void onDismiss(String tag) {
                              // The tour ends here: the drawer closes, and the non-cancelable
                              // display wizard opens once per process.
                              drawerLayout.closeDrawer(Gravity.START, true);
                              if (showDrawerTour) {
                                showDrawerTour = false;
                                DisplayWizardDialog.showNonCancelable(MainActivity.this);
                              }
                            }

                            @Override
                            public void onSkipped(String s) {
                            }
                          }).build();
                  showcase.show();
                }
              }, 100L);
            }
          }, 500L);
        } else {
          // With the tour already done, and the display not yet started, the "display not started"
          // notification blinks instead, once per process.
          if (UserDataStore.instance != null && !UserDataStore.instance.isDisplayStarted()) {
            if (showNotificationHint) {
              showNotificationHint = false;
              notificationLayout.startBlinking();
            }
          }
        }
      }
    };
    // Middle step, highlighting the services button; the 100 ms post goes through the window menu
    // item's view, so the options menu must already exist.
    final Callback servicesStep = new Callback() {
      @Override
      public void call(Object data) {
        if (!settings.isServicesButtonDemo()) {
          settings.setServicesButtonDemo(true);
          windowMenuItem.getActionView().postDelayed(new Runnable() {
            @Override
            public void run() {
              showcase = new FancyShowCaseView.Builder(MainActivity.this)
                      .focusOn(servicesButton)
                      .focusShape(FocusShape.ROUNDED_RECTANGLE).roundRectRadius(20)
                      .backgroundColor(HIGHLIGHT_COLOR).customView(R.layout.showcase_services_custom_view, showcaseCustomizer)
                      .closeOnTouch(false).dismissListener(new DismissListener() {
                        @Override
                        public void onDismiss(String tag) {
                          displayStep.call(null);
                        }

                        @Override
                        public void onSkipped(String s) {
                        }
                      }).build();
              showcase.show();
            }
          }, 100L);
        } else {
          displayStep.call(null);
        }
      }
    };
    // starting the tutorial steps
    final Callback windowsStep = new Callback() {
      // First step, focused on the window selector in the toolbar; windowMenuItem is non-null only
      // after onCreateOptionsMenu.
      @Override
      public void call(Object data) {
        if (!settings.isWindowsButtonDemo()) {
          settings.setWindowsButtonDemo(true);
          final View view = windowMenuItem.getActionView();
          view.postDelayed(new Runnable() {
            @Override
            public void run() {
              showcase = new FancyShowCaseView.Builder(MainActivity.this)
                      .focusOn(view)
                      .focusShape(FocusShape.ROUNDED_RECTANGLE).roundRectRadius(20)
                      .backgroundColor(HIGHLIGHT_COLOR).customView(R.layout.showcase_windows_custom_view, showcaseCustomizer)
                      .closeOnTouch(false).dismissListener(new DismissListener() {
                        @Override
                        public void onDismiss(String tag) {
                          servicesStep.call(null);
                        }

                        @Override
                        public void onSkipped(String s) {
                        }
                      }).build();
              showcase.show();
            }
          }, 100L);
        } else {
          servicesStep.call(null);
        }
      }
    };
    // The 500 ms start delay gives the toolbar and menu time to appear before the first overlay
    // measures them.
    new Handler(getMainLooper()).postDelayed(new Runnable() {
      @Override
      public void run() {
        windowsStep.call(null);
      }
    }, 500L);
  }

  private OnViewInflateListener showcaseCustomizer;

  @SuppressLint("RestrictedApi")
  private void showVisitorMenu(View view) {
    ContextThemeWrapper wrapper = new ContextThemeWrapper(this, R.style.PopupMenu);
    PopupMenu popup = new PopupMenu(wrapper, view);
    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        // Sent with a null tag for any item tapped, before that item is handled.
        EventBus.getDefault().post(new TaggedPayload("dismiss_visitors_list", null));
        switch (item.getItemId()) {
          case R.id.menu_item_delete:
            if (lastVisitorEvent != null) {
              // Formats the ticket for the message from its prefix, its number and the account's
              // configured digit count.
              String ticketNumber = AppUtils.formatTicketNumber(lastVisitorEvent.servicePrefix, lastVisitorEvent.number, UserDataStore.instance.getTurnDigits(), MainActivity.this);
              ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
              Bundle bundle = new Bundle();
              bundle.putString(ConfirmDialogFragment.titleKey, getString(R.string.confirm_delete_visitor_title));
              bundle.putString(ConfirmDialogFragment.messageKey, getString(R.string.confirm_delete_visitor_body, ticketNumber));
              bundle.putCharSequence(ConfirmDialogFragment.messageKey, Html.fromHtml(getString(R.string.confirm_delete_visitor_body, ticketNumber)));
              bundle.putString(ConfirmDialogFragment.okButtonKey, getString(R.string.delete));
              confirmDialog.setArguments(bundle);
              FragmentManager fragmentManager = getSupportFragmentManager();
              if (fragmentManager != null) {
                confirmDialog.show(fragmentManager, "ConfirmDialogFragment");
                // This anonymous subscriber unregisters itself on the first result, so each
                // confirm dialog deletes at most once. The visitor is captured when the dialog
                // opens, so a later call does not change which visitor is deleted.
                final VisitorEvent visitorToDelete = lastVisitorEvent;
                EventBus.getDefault().register(new Object() {
                  @Subscribe(threadMode = ThreadMode.MAIN)
                  public void onConfirmationDialogResultEvent(TimestampedCount result) {
                    EventBus.getDefault().unregister(this);
                    if (result.getCount() == 0) {
                      // User selected Yes
                      if (UserDataStore.instance != null) {
                        UserDataStore.instance.deleteVisitor(visitorToDelete);
                      }
                    }
                  }
                });
              }
            }
            return true;
          case R.id.menu_item_forward:
            ForwardVisitorDialog.showForVisitor(MainActivity.this, lastVisitorEvent);
            return true;
          case R.id.menu_item_send_message:
            if (lastVisitorEvent != null && lastVisitorEvent.hasMessagingID()) {
              CreateVisitorMessageDialog.newInstance(MainActivity.this, lastVisitorEvent);
            }
            return true;
          default: return false;
        }
      }
    });
    Menu menu = popup.getMenu();
    MenuInflater inflater = popup.getMenuInflater();
    inflater.inflate(R.menu.last_visitor_actions, menu);
    // Forwarding is offered only when a call exists, its service has a valid chained service, and
    // the call was not already forwarded (fw null or empty).
    menu.findItem(R.id.menu_item_forward).setVisible(lastCallEvent != null &&
            UserDataStore.instance.isChainedServiceValid(lastCallEvent.servicePrefix) &&
            (lastCallEvent.fw == null || lastCallEvent.fw.isEmpty()));
    // Messaging is offered only when the visitor has a messaging ID; the click handler checks the
    // same condition again.
    menu.findItem(R.id.menu_item_send_message).setVisible(lastVisitorEvent != null && lastVisitorEvent.hasMessagingID());
    MenuPopupHelper popupMenu = new MenuPopupHelper(wrapper, (MenuBuilder) menu, view);
    popupMenu.setForceShowIcon(true);
    popupMenu.show();
  }

  /**
   * The choice comes back through the fragment-result key "service_tools_rk", which onCreate
   * routes to onServiceToolsResult.
   */
  private void showServiceTools() {
    new OptionsDialogFragment.Builder(MainActivity.this)
            .setRequestKey("service_tools_rk")
            .setItems(R.array.service_tools_items)
            .build().show();
  }

  /**
   * The reason string becomes a boolean argument set to true, and the dialog is added without
   * back-stack entry; commitAllowingStateLoss keeps this from failing after state is saved.
   */
  private void showUpgradeDialog(String reason) {
    SubscriptionDialog subscriptionDialog = new SubscriptionDialog();
    Bundle bundle = new Bundle();
    bundle.putBoolean(reason, true);
    subscriptionDialog.setArguments(bundle);
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.add(subscriptionDialog, "UpgradeFragment");
    transaction.commitAllowingStateLoss();
  }

  /**
   * Checks the entry matching the current view type, where 0 is service cards and anything else
   * arrival order. Small screens go through MenuPopupHelper to force icons; large screens show the
   * plain popup.
   */
  @SuppressLint("RestrictedApi")
  private void showViewTypeMenu(View view) {
    ContextThemeWrapper wrapper = new ContextThemeWrapper(this, R.style.PopupMenu);
    PopupMenu popup = new PopupMenu(wrapper, view);
    popup.setOnMenuItemClickListener(this::onViewTypeSelected);
    MenuInflater inflater = popup.getMenuInflater();
    inflater.inflate(R.menu.menu_app_view_type, popup.getMenu());
    MenuItem item;
    if (settings.getAppViewType() == 0) {
      item = popup.getMenu().findItem(R.id.menu_view_type_service_cards);
    } else {
      item = popup.getMenu().findItem(R.id.menu_view_type_arrival_order);
    }
    item.setChecked(true);
    if (!AppUtils.isLargeScreen(this)) {
      MenuPopupHelper popupMenu = new MenuPopupHelper(wrapper, (MenuBuilder) popup.getMenu(), view);
      popupMenu.setForceShowIcon(true);
      popupMenu.show();
    } else {
      popup.show();
    }
  }

  /**
   * The window name goes both into the title and into "other data", so onWindowActionResult knows
   * which window the chosen action applies to.
   */
  private void showWindowActions(String windowName) {
    OptionsDialogFragment.Builder builder = new OptionsDialogFragment.Builder(MainActivity.this);
    String title = getString(R.string._window).concat(" ").concat(windowName);
    builder
            .setRequestKey("window_actions_rk")
            .setTitle(title)
            .setItems(R.array.window_actions_items)
            .setOtherData(windowName)
            .build().show();
  }

  /**
   * Signs the user out: the pager adapter is detached at once so it stops showing visitor data,
   * and a blocking progress dialog is shown.
   */
  private void signOut() {
    // clearing the adapter when signing out
    if (viewPager != null) {
      viewPager.setAdapter(null);
    }
    final ProgressDialog progressDialog = ProgressDialog.show(MainActivity.this,
            getString(R.string.signing_out_title), getString(R.string.please_wait), true);
    // introducing a delay for allowing the UI to update
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        AuthHelper.signOut(MainActivity.this, new Callback<Task<Void>>() {
          @Override
          public void call(Task<Void> signOutResult) {
            if (signOutResult.isSuccessful()) {
              // disabling drawer toggle (signed out user)
              drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
              windowMenuItem.setVisible(false);
              if (UserDataStore.instance != null) {
                UserDataStore.instance.dispose();
              }
              // clearing dynamic data
              visitorsPagerAdapter.notifyDataSetChanged();
              windowsAdapter.notifyDataSetChanged();
              serviceListAdapter.notifyDataSetChanged();
            }
            // A dialog is dismissed only while the activity is alive; isDestroyed exists from API
            // 17, older versions fall back to isFinishing.
            if (progressDialog != null && progressDialog.isShowing()) {
              if (Build.VERSION.SDK_INT >= 17 ? !isDestroyed() : !isFinishing()) {
                progressDialog.dismiss();
              }
            }
            // Runs whether or not sign-out worked, so the activity always closes after a try.
            finish();
          }
        });
      }
    }, 1000L);
  }

  /**
   * Banner ads need both an edition that allows ads and more than 10 launches: on launch 10 the
   * banner is hidden, on launch 11 it loads. Otherwise the view is hidden and destroyed.
   */
  private void loadAds() {
    // don't show ads on important user stage (before launch 10)
    boolean hasAds = UserDataStore.getLocalStore().isAdsEnabled() && settings.getNumberOfLaunches() > 10;
    if (hasAds) {
      // Create an ad request.
      AdRequest adRequest = new AdRequest.Builder().build();
      adView.loadAd(adRequest);
      adView.setVisibility(View.VISIBLE);
    } else {
      adView.setVisibility(View.GONE);
      adView.destroy();
    }
  }

  private void openSubscription() {
    SubscriptionDialog.show(MainActivity.this);
  }

  /**
   * The argument means "connected": true hides the offline overlay, icon and text, false shows
   * them. The null check covers calls that come before bindViews has run.
   */
  private void setConnectionOverlay(boolean set) {
    if (connectionOverlay != null && connectionOffIcon != null) {
      int visibility = set ? View.GONE : View.VISIBLE;
      connectionOverlay.setVisibility(visibility);
      connectionOffIcon.setVisibility(visibility);
      connectionOffText.setVisibility(visibility);
    }
  }

  /**
   * Finds out whether the account signs in with email and password, because only those accounts
   * need email verification. It then asks the store whether this is the first login and lets
   * onAccountChecked choose what follows; a failure is swallowed.
   */
  private void verifyAccount() {
    final FirebaseUser user = AuthHelper.getCurrentUser();
    boolean isPasswordAccount = false;
    for (UserInfo providerProfile : user.getProviderData()) {
      new StringBuilder().append("Provider: ").append(providerProfile.getProviderId());
      // One "password" provider among several linked providers is enough to count as a password
      // account.
      isPasswordAccount |= providerProfile.getProviderId().equals("password");
    }
    // Given to onAccountChecked, which calls it when a password account is still unverified.
    final Callback justReturn = new ReloadCallback(this, user, isPasswordAccount);
    final boolean finalIsPasswordAccount = isPasswordAccount;
    UserDataStore.instance.checkFirstLogin(this)
            .addOnCompleteListener(this, task -> onAccountChecked(finalIsPasswordAccount, user, justReturn, task))
            .addOnFailureListener(this, e -> ignoreError(e));
  }

  /**
   * Three layouts. With no call, every field reads "not available". With a call but no identified
   * visitor, the label reads "now serving" and the call number stands in as the value. With a
   * visitor ID, the value is that ID and the label is the service's "idLabel", or "now serving"
   * when the service has none.
   */
  private void updateTicketView() {
    int imageVisibility;
    int menuVisibility;
    if (lastCallEvent != null && UserDataStore.instance != null) {
      // Example: prefix "A", number 7 and 3 turn digits go into AppUtils.formatTicketNumber; the
      // same formatted string feeds both text fields in the no-visitor layout.
      String callNumber = AppUtils.formatTicketNumber(lastCallEvent.servicePrefix, lastCallEvent.number, UserDataStore.instance.getTurnDigits(), this);
      ticketNumberText.setText(callNumber);
      if (lastVisitorEvent != null && lastVisitorEvent.id != null) {
        pageIdValueText.setText(lastVisitorEvent.id);
        imageVisibility = View.VISIBLE;
        Map<String, Map<String, Object>> services = UserDataStore.instance.getServicesData();
        Map<String, Object> currentService = services.get(lastCallEvent.servicePrefix);
        String identifier = null;
        if (currentService != null) {
          identifier = (String) currentService.get("idLabel");
        }
        if (identifier != null) {
          pageIdLabelText.setText(identifier);
        } else {
          pageIdLabelText.setText(R.string.now_serving);
        }
      } else {
        pageIdLabelText.setText(R.string.now_serving);
        pageIdValueText.setText(callNumber);
        imageVisibility = View.GONE;
      }
      boolean isMessagingEnabled = lastVisitorEvent != null && lastVisitorEvent.hasMessagingID();
      // The menu button appears when the visitor can be messaged, or when the call was not
      // forwarded and its service has chained services to forward to.
      boolean isForwardServiceEnabled = (lastCallEvent.fw == null || lastCallEvent.fw.isEmpty()) && UserDataStore.instance != null && UserDataStore.instance.hasChainedServices(lastCallEvent.servicePrefix);
      if (isForwardServiceEnabled || isMessagingEnabled) {
        menuVisibility = View.VISIBLE;
      } else {
        menuVisibility = View.GONE;
      }
    } else {
      ticketNumberText.setText(R.string.not_available);
      pageIdLabelText.setText(R.string.now_serving);
      pageIdValueText.setText(R.string.not_available);
      menuVisibility = View.GONE;
      imageVisibility = View.GONE;
    }
    ticketImage.setVisibility(imageVisibility);
    // The ticket number text shares the image's visibility, so the separate number shows only when
    // a visitor ID fills the main value.
    ticketNumberText.setVisibility(imageVisibility);
    menuButton.setVisibility(menuVisibility);
  }

  /**
   * Blanks the two ticket texts while the new window's call subscription loads, so the old
   * window's ticket does not linger.
   */
  private void clearTicketView() {
    ticketNumberText.setText("");
    pageIdValueText.setText("");
  }

  /**
   * Grows a view from zero to full size around its centre over 500 ms; fill-after keeps it at full
   * size. Each caller gets a new instance, so the three no-visitor views animate on their own.
   */
  private Animation createScaleAnimation() {
    ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    scaleAnimation.setFillAfter(true);
    scaleAnimation.setDuration(500);
    return scaleAnimation;
  }

  /**
   * Shows the selected window's name in the toolbar item, or hides it when the name is not among
   * the current windows, such as after a deletion.
   */
  private void updateWindowNameLabel() {
    if (windowMenuItem != null && UserDataStore.instance != null) {
      Map<String, Map<String, Map<String, Object>>> windowsMap = UserDataStore.instance.getWindowsData();
      String windowName = settings.getBoxName();
      TextView windowNameTextView = windowMenuItem.getActionView().findViewById(R.id.txt_window_name);
      if (windowsMap != null && windowsMap.containsKey(windowName)) {
        // Shaking only when text was already shown means switching windows draws the eye, while
        // the label first appearing does not.
        boolean shouldAnimate = windowNameTextView.getText() != null && windowNameTextView.getText().length() > 0;
        windowNameTextView.setText(windowName);
        windowNameTextView.setVisibility(View.VISIBLE);
        if (shouldAnimate) {
          new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
              if (windowMenuItem != null) {
                View menuItemView = windowMenuItem.getActionView();
                if (menuItemView != null) {
                  menuItemView.startAnimation(shakeAnimation);
                }
              }
            }
          }, 100L);
        }
      } else {
        windowNameTextView.setText("");
        windowNameTextView.setVisibility(View.GONE);
      }
    }
  }

  // 0 = ready for kiosk mode, otherwise the code of the setup problem to report
  private int getSetupIssue() {
    // Checks run in a fixed order and the first failure wins: 1 no services, 2 none with check-in,
    // 3 none the store lists for the kiosk, 4 all of those hidden on this device. Example: two
    // services with check-in, one kiosk service, and that one in the hidden set: 4.
    Map<String, Map<String, Object>> availableServices = UserDataStore.instance.getServicesData();
    if (availableServices == null || availableServices.keySet().isEmpty()) {
      return 1;
    }
    Set<String> validServices = availableServices.keySet();
    Set<String> servicesWithCheckin = new HashSet<>();
    for (String service : validServices) {
      if (UserDataStore.instance.isCheckInEnabled(service)) {
        servicesWithCheckin.add(service);
      }
    }
    if (servicesWithCheckin.isEmpty()) {
      return 2;
    }
    Set<String> foundServices = UserDataStore.instance.getKioskServices().keySet();
    if (foundServices.isEmpty()) {
      return 3;
    }
    Set<String> hiddenServices = settings.getHiddenServices();
    if (hiddenServices != null) {
      // Services hidden in this device's settings do not count towards kiosk readiness.
      foundServices.removeAll(hiddenServices);
    }
    if (foundServices.isEmpty()) {
      return 4;
    }
    return 0;
  }

  /**
   * Adds a window, and when it turns out to be the only window once added, selects it, so a new
   * account does not sit with no window selected.
   */
  public void createWindow(final String windowName) {
    UserDataStore.instance.addWindow(windowName).addOnCompleteListener(this, new OnCompleteListener<Object> () {
      @Override
      public void onComplete(Task<Object> task) {
        if (task.isSuccessful() && UserDataStore.instance.getWindowsData().size() == 1) {
          // the account didn't have any active window
          settings.setBoxName(windowName);
        }
      }
    });
  }

  /**
   * Shows the "no services or windows" panel and hides the tabs when anything is missing; the hint
   * names the first missing piece.
   */
  private void updateEmptyState() {
    int windows = (UserDataStore.instance == null || UserDataStore.instance.getWindowsData() == null) ? 0 : UserDataStore.instance.getWindowsData().size();
    int serviceCount = (UserDataStore.instance == null || UserDataStore.instance.getServicesData() == null) ? 0 : UserDataStore.instance.getServicesData().size();
    boolean hasBoxData = getCurrentWindowPrefix() != null;
    boolean hasUserServices = getServiceNamesSorted().size() > 0;
    boolean showNoServicesWindows = serviceCount == 0 || !hasUserServices || windows == 0 || !hasBoxData;
    int hintResource = 0;
    // Hint order: add a window, select a window, add a service, pick managed services. Example: 2
    // windows, one selected, 0 services gives service_add_hint. When nothing is missing no hint is
    // set, and the old text stays behind the hidden panel.
    if (windows == 0) {
      hintResource = R.string.window_add_hint;
    } else if (!hasBoxData) {
      hintResource = R.string.window_select_hint;
    } else if (serviceCount == 0) {
      hintResource = R.string.service_add_hint;
    } else if (!hasUserServices) {
      hintResource = R.string.service_select_hint;
    }
    if (hintResource != 0) {
      CharSequence multiLineColoredText = AppUtils.getHintText(this, hintResource);
      windowsHintText.setText(multiLineColoredText);
    }
    noServicesWindowsLayout.setVisibility(showNoServicesWindows ? View.VISIBLE : View.GONE);
    tabLayout.setVisibility(showNoServicesWindows ? View.GONE : View.VISIBLE);
  }

  /**
   * Returns the managed services that still exist in the store, sorted by display name without
   * case. A prefix with no name compares equal to every other, so it keeps no defined position.
   */
  private List<String> getServiceNamesSorted() {
    List<String> result = new LinkedList<>();
    final Set<String> userServices = settings.getManagedServices();
    Map<String, Map<String, Object>> servicesData = UserDataStore.instance.getServicesData();
    if (servicesData != null) {
      Set<String> actualServices = servicesData.keySet();
      if (actualServices != null) {
        for (String prefix : actualServices) {
          if (userServices.contains(prefix)) {
            result.add(prefix);
          }
        }
      }
    }
    final Map<String, String> nameMap = UserDataStore.instance.getServiceNameMap();
    Collections.sort(result, new Comparator<String>() {
      @Override
      public int compare(String prefix1, String prefix2) {
        String name1 = nameMap.get(prefix1);
        String name2 = nameMap.get(prefix2);
        return name1 != null && name2 != null ? name1.compareToIgnoreCase(name2) : 0;
      }
    });
    return result;
  }

  private Toolbar toolbar;
  private DrawerLayout drawerLayout;

  /**
   * The names are crossed: this binding holds the windows list and add-window button and is
   * windowsPopup's content.
   */
  private ContentWindowsManagementBinding servicesPopupBinding;
  /**
   * And this one holds the services list, tools and add-service buttons, which make up the
   * services popup.
   */
  private ContentServicesManagementBinding windowPopupBinding;

  /**
   * Looks up every view once; it must run after setContentView and before anything in onCreate
   * adds listeners.
   */
  private void bindViews() {
    ConstraintLayout mainLayout = findViewById(R.id.main_layout);
    adView = findViewById(R.id.adView);
    ImageView micIcon = findViewById(R.id.iv_announcement_mic);
    notificationLayout = findViewById(R.id.display_notification_in_arrival);

    servicesButton = findViewById(R.id.btn_services);

    viewSwitcher = findViewById(R.id.vs_main);
    viewTypeIcon = findViewById(R.id.iv_view_type);
    viewTypeButton = findViewById(R.id.btn_view_type);

    noServicesWindowsLayout = findViewById(R.id.ly_no_services_windows);
    windowsHintText = findViewById(R.id.tv_no_windows_hint);

    multiServiceList = findViewById(R.id.rv_multi_service_visitors);
    multiServiceNextButton = findViewById(R.id.btn_multi_services_next_button);
    multiServiceAgainButton = findViewById(R.id.btn_multi_services_again_button);

    ticketImage = findViewById(R.id.iv_visitor_ticket);
    ticketNumberText = findViewById(R.id.tv_multiservice_number);
    pageIdLabelText = findViewById(R.id.tv_service_page_id_label);
    pageIdValueText = findViewById(R.id.tv_service_page_id_value);

    menuButton = findViewById(R.id.ib_menu);
    ConstraintLayout layoutCurrentCustomer = findViewById(R.id.cl_last_visitor);

    noVisitorsIcon = findViewById(R.id.iv_no_visitors);
    noVisitorsTopText = findViewById(R.id.tv_no_visitors_top);
    noVisitorsBottomText = findViewById(R.id.tv_no_visitors_bottom);

    managementOverlay = findViewById(R.id.management_overlay);
    connectionOverlay = findViewById(R.id.connection_overlay);
    connectionOffText = findViewById(R.id.tv_connection_off);
    connectionOffIcon = findViewById(R.id.iv_connection_off);
    progressBarHolder = findViewById(R.id.progress_bar_holder);

    this.drawerLayout = findViewById(R.id.drawer_layout);

    versionText = findViewById(R.id.tv_version);

    uidText = findViewById(R.id.txt_uid);
    subscriptionPlanText = findViewById(R.id.txt_subscription_plan);
    subscriptionSettingsButton = findViewById(R.id.btn_settings_subscription);
    kioskModeLayout = findViewById(R.id.kiosk_mode_layout);
    kioskModeButton = findViewById(R.id.btn_settings_kiosk_mode);
    displayModeLayout = findViewById(R.id.display_mode_layout);
    displayModeButton = findViewById(R.id.btn_settings_display_mode);
    webManagerLayout = findViewById(R.id.web_manager_layout);
    receptionLayout = findViewById(R.id.reception_layout);
    statsLayout = findViewById(R.id.stats_layout);
    invitesLayout = findViewById(R.id.invites_layout);
    supportLayout = findViewById(R.id.support_layout);
    settingsLayout = findViewById(R.id.settings_layout);
    subscriptionLayout = findViewById(R.id.subscription_layout);

    this.toolbar = findViewById(R.id.toolbar);
    tabLayout = findViewById(R.id.tab_layout);
    viewPager = findViewById(R.id.pager);

    AppBarLayout appBarLayout = findViewById(R.id.app_bar_layout);

    shareLayout = findViewById(R.id.share_layout);
    shareText = findViewById(R.id.tv_share);
    shareFacebookButton = findViewById(R.id.btn_share_app_fb);
    shareInstagramButton = findViewById(R.id.btn_share_app_ig);
    shareTwitterButton = findViewById(R.id.btn_share_app_twitter);
    shareWhatsappButton = findViewById(R.id.btn_share_app_whatsapp);
    shareUrlButton = findViewById(R.id.btn_share_app_url);
  }

  /**
   * On a first login, the flag is cleared and the first window is selected before anything else,
   * so the tutorial that follows finds a window. An unverified password account gets a
   * verification email only on first login, but on any login it goes to justReturn instead of the
   * tutorial.
   */
  private void onAccountChecked(boolean finalIsPasswordAccount, FirebaseUser user, Callback justReturn, Task<Boolean> task) {
    // A failed task counts as not the first login. On success, true is handled as the first
    // login.
    boolean result = task.isSuccessful() && Boolean.TRUE.equals(task.getResult());
    if (result) {
      UserDataStore.instance.clearFirstLogin();
      selectFirstWindow();
      if (finalIsPasswordAccount) {
        // firebase account to check
        if (!user.isEmailVerified()) {
          user.sendEmailVerification();
          justReturn.call(null);
        } else {
          showTutorials();
        }
      }  else {
        showTutorials();
      }
    } else {
      if (finalIsPasswordAccount) {
        // firebase account which is not yet verified
        if (!user.isEmailVerified()) {
          justReturn.call(null);
          return;
        }
      }
      showTutorials();
    }
  }

  /**
   * Listens for connectivity broadcasts and toggles the offline overlay.
   */
  private class ConnectivityReceiver extends BroadcastReceiver {
    // -1 = no connection, 0 = mobile data, 1 = wifi
    int getConnectionType(Context context) {
      // Any active network type besides wifi and mobile also returns -1 and is treated as offline.
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
      if (cm != null) {
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null) {
          if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
          }
          if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return 0;
          }
        }
      }
      return -1;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
      int connectionType = getConnectionType(context);
      String action = intent.getAction();
      // Only the connectivity action is handled; getConnectionType has already run before the
      // check.
      if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
        setConnectionOverlay(connectionType != -1);
      }
    }
  }

  /**
   * Toolbar hamburger handling: the built-in drawer indicator is turned off and a custom menu icon
   * is used, with the navigation click handled here.
   */
  class DrawerToggle extends ActionBarDrawerToggle {

    DrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar) {
      super(activity, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
      setHomeAsUpIndicator(R.drawable.ic_menu);
      setDrawerIndicatorEnabled(false);
      setToolbarNavigationClickListener(v -> closeDrawer(drawerLayout, v));
    }

    /**
     * Opens the start drawer; the toolbar's navigation icon calls it.
     */
    private void closeDrawer(DrawerLayout drawerLayout, View v) {
      drawerLayout.openDrawer(Gravity.START);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
      super.onDrawerClosed(drawerView);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
      super.onDrawerOpened(drawerView);
      // Tapping the share row expands the social buttons, and each later drawer opening folds them
      // back behind the share text; one button's visibility stands for the whole group.
      if (shareFacebookButton.getVisibility() == View.VISIBLE) {
        // hiding the social share buttons again
        shareFacebookButton.setVisibility(View.GONE);
        shareInstagramButton.setVisibility(View.GONE);
        shareTwitterButton.setVisibility(View.GONE);
        shareWhatsappButton.setVisibility(View.GONE);
        shareUrlButton.setVisibility(View.GONE);
        shareText.setVisibility(View.VISIBLE);
      }
    }

  }

  /**
   * Anchors the menu to the ticket card's menu button, not to the view passed in.
   */
  private void onMenuButtonClick(View v) {
    showVisitorMenu(menuButton);
  }

  private void onAddWindowClick(View v) {
    // The windows popup is closed before the add dialog opens, so the two never overlap.
    windowsPopup.dismiss();
    addWindow();
  }

  private void onServiceToolsClick(PopupWindow servicesPopup, View v) {
    servicesPopup.dismiss();
    showServiceTools();
  }

  private void onAddServiceClick(PopupWindow servicesPopup, View v) {
    servicesPopup.dismiss();
    addService();
  }

  private void onServiceSelected(PopupWindow servicesPopup, String prefix) {
    servicesPopup.dismiss();
    openServicePreferences(prefix);
  }

  /**
   * With no services there is nothing to list, so the add-service flow opens at once. The
   * selection listener is set on every open so that it closes the popup passed in.
   */
  private void onServicesButtonClick(PopupWindow servicesPopup, View v) {
    Map<String, Map<String, Object>> availableServices = UserDataStore.instance.getServicesData();
    if (availableServices != null && availableServices.size() > 0) {
      serviceListAdapter.setOnServiceSelected(prefix -> onServiceSelected(servicesPopup, prefix));
      servicesPopup.showAsDropDown(servicesButton);
    } else {
      addService();
    }
  }

  /**
   * Only RESULT_OK counts: item 0 runs startAllTasks, item 1 startAllTasksSync, item 2 both, in
   * that order.
   */
  private void onServiceToolsResult(String requestKey, Bundle result) {
    int resultCode = result.getInt("result_code");
    if (resultCode == RESULT_OK) {
      int selectedItem = result.getInt(OptionsDialogFragment.selectedItemKey);
      if (selectedItem == 0) {
        viewModel.startAllTasks();
      } else if (selectedItem == 1) {
        viewModel.startAllTasksSync();
      } else if (selectedItem == 2) {
        viewModel.startAllTasks();
        viewModel.startAllTasksSync();
      }
    }
  }

  /**
   * The window name comes back from the "other data" set in showWindowActions; item 0 renames that
   * window, item 1 asks to delete it.
   */
  private void onWindowActionResult(String requestKey, Bundle result) {
    int resultCode = result.getInt("result_code");
    if (resultCode == RESULT_OK) {
      int selectedItem = result.getInt(OptionsDialogFragment.selectedItemKey);
      String windowName = (String) result.getSerializable(OptionsDialogFragment.otherDataKey);
      if (windowName != null) {
        if (selectedItem == 0) {
          // edit current window
          editWindow(windowName);
        } else if (selectedItem == 1) {
          // delete current window
          confirmDeleteWindow(windowName);
        }
      }
    }
  }

  private static void consumeInteger(Integer count) {
    count.intValue();
  }

  private void onCastClick(View v) {
    DisplayWizardDialog.showDialog(MainActivity.this, true);
  }

  /**
   * With at least one window, the popup opens with a fresh listener; with none, it goes straight
   * to creating one.
   */
  private void onWindowsMenuClick(View v) {
    if (UserDataStore.instance != null && UserDataStore.instance.getWindowsData() != null &&
            UserDataStore.instance.getWindowsData().size() > 0) {
      windowsAdapter.setListener(new WindowListAdapter.WindowActionListener() {
        private void dismissWindowsPopup() {
          windowsPopup.dismiss();
        }

        @Override
        public void onWindowSelected(String prefix) {
          // Stores the choice as the box name; the popup closes 200 ms later, so the tap feedback
          // stays visible.
          settings.setBoxName(prefix);
          new Handler().postDelayed(this::dismissWindowsPopup, 200L);
        }

        @Override
        public void onMenuRequested(String prefix) {
          windowsPopup.dismiss();
          showWindowActions(prefix);
        }
      });
      windowsPopup.showAsDropDown(v);
    } else {
      addWindow();
    }
  }

  /**
   * Asks for the recording permission through AppUtils; its callback opens the announcement
   * recorder directly.
   */
  private void onAnnouncementClick(Void result) {
    AppUtils.requestPermission(MainActivity.this, new Callback<Void>() {
      @Override
      public void call(Void nothing) {
        AnnouncementRecordDialog.showDialog(MainActivity.this);
      }
    });
  }

  /**
   * Opened after a grant arrives through onRequestPermissionsResult with request code 2192.
   */
  private void onPermissionGranted() {
    AnnouncementRecordDialog.showDialog(MainActivity.this);
  }

  /**
   * Stores the chosen layout (1 arrival order, 0 service cards) and switches the view only when it
   * changed. The return value tells the popup whether the item was handled, so choosing the
   * current type returns false.
   */
  private boolean onViewTypeSelected(MenuItem menuItem) {
    boolean update = true;
    menuItem.setChecked(true);
    int type = settings.getAppViewType();
    switch (menuItem.getItemId()) {
      case R.id.menu_view_type_arrival_order:
        if (type != 1) {
          settings.setAppViewType(1);
        } else {
          update = false;
        }
        break;
      case R.id.menu_view_type_service_cards:
        if (type != 0) {
          settings.setAppViewType(0);
        } else {
          update = false;
        }
        break;
      default:
        update = false;
        break;
    }
    if (update) {
      updateViewType();
    }
    return update;
  }

  private void openKioskMode() {
    if (settings != null) {
      // The end-kiosk flag is cleared before launching, so the kiosk does not start already set to
      // end.
      settings.setEndKiosk(false);
    }
    Intent intent = new Intent(this, KioskModeActivity.class);
    intent.putExtra("parent", "main_activity");
    startActivity(intent);
  }

  /**
   * Loads one interstitial; on success it is kept and given fullScreenCallback, and on failure the
   * field is cleared, so onCallNumberEvent skips showing it.
   */
  private void loadInterstitialAd() {
    AdRequest adRequest = new AdRequest.Builder().build();
    InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", adRequest, new InterstitialAdLoadCallback() {
      @Override
      public void onAdLoaded(InterstitialAd interstitialAd1) {
        super.onAdLoaded(interstitialAd1);
        interstitialAd = interstitialAd1;
        interstitialAd.setFullScreenContentCallback(fullScreenCallback);
      }

      @Override
      public void onAdFailedToLoad(LoadAdError loadAdError) {
        super.onAdFailedToLoad(loadAdError);
        interstitialAd = null;
      }
    });
  }

  private void initSoundPool() {
    // From API 21 the pool is built with notification/sonification attributes; older versions use
    // the notification stream constructor. Both allow up to 10 streams at once.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      AudioAttributes audioAttributes = new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_NOTIFICATION)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .build();
      soundPool = new SoundPool.Builder()
              .setAudioAttributes(audioAttributes)
              .setMaxStreams(10)
              .build();
    } else {
      soundPool = new SoundPool(10, AudioManager.STREAM_NOTIFICATION, 0);
    }
    // SoundPool loads in the background; the returned ID is stored for playDeskBell.
    deskBellSoundId = soundPool.load(this, R.raw.desk_bell_ring, 1);
  }

  private void playDeskBell() {  // plays the desk bell sound if enabled in the settings
    if (settings != null && settings.getMakeIncomingCustomerSound()) {
      // Full volume on both channels, lowest priority, no loop (0) and normal rate (1).
      soundPool.play(deskBellSoundId, 1, 1, 0, 0, 1);
    }
  }

  /**
   * Sends the user to the splash screen; reorder-to-front reuses an existing splash instance
   * instead of stacking a new one, and this activity finishes.
   */
  private void goToSplash() {
    Intent intent = new Intent(MainActivity.this, SplashActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    startActivity(intent);
    finish();
  }

  /**
   * Whether the renamed window is the selected one is decided before the async check, because the
   * selection may change while it runs. Once the check reports success, a selected window is
   * re-selected under its new name; the caller's callback and the progress dismissal run in every
   * case.
   */
  public void renameWindow(String oldName, final String newName, final Callback callback) {
    final ProgressDialog progressDialog = ProgressDialog.show(MainActivity.this,
            getResources().getString(R.string._windows), getResources().getString(R.string.updating));
    String current = getCurrentWindowPrefix();
    final boolean changingActive = current != null && current.equals(oldName);
    UserDataStore.instance.checkWindowExists(oldName, newName, new Callback<Boolean>() {
      @Override
      public void call(Boolean result) {
        if (result) {
          // updating current window with the new value if it was the selected one
          if (changingActive) {
            settings.setBoxName(newName);
          }
          refreshVisitorsList();
        }
        if (callback != null) {
          callback.call(null);
        }
        progressDialog.dismiss();
      }
    });
  }

  /**
   * Selects whichever key the raw windows map yields first, so which window it picks depends on
   * the map's iteration order.
   */
  private void selectFirstWindow() {
    if (UserDataStore.instance != null) {
      Map<String, Map<String, Object>> windowsRaw = UserDataStore.instance.getWindowsRaw();
      if (windowsRaw != null && windowsRaw.size() > 0) {
        String windowKey = windowsRaw.keySet().iterator().next();
        settings.setBoxName(windowKey);
      }
    }
  }

  /**
   * Refreshes the drawer for the current edition: the plan name, the subscription settings button
   * for simple, basic and pro editions, and the invites row.
   */
  private void updateDrawerContent() {
    subscriptionPlanText.setText(UserDataStore.getLocalStore().getEditionName());
    subscriptionSettingsButton.setVisibility(UserDataStore.getLocalStore().isSimple()
            || UserDataStore.getLocalStore().isBasic()
            || UserDataStore.getLocalStore().isPro() ?
            View.VISIBLE : View.GONE);
    boolean invitationsEnabled = UserDataStore.getLocalStore().hasInvitations();
    invitesLayout.setVisibility(invitationsEnabled ? View.VISIBLE : View.GONE);
    TypedValue typedValue = new TypedValue();
    getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
    Drawable defaultBackground = ResourcesCompat.getDrawable(getResources(), typedValue.resourceId, getTheme());
    // The backgrounds alternate depending on whether the invites row shows. With invites: share
    // and settings get the ripple and support the secondary colour; without: the reverse.
    shareLayout.setBackgroundResource(invitationsEnabled ? typedValue.resourceId : R.color.drawer_item_secondary_bg);
    supportLayout.setBackgroundResource(invitationsEnabled ? R.color.drawer_item_secondary_bg : typedValue.resourceId);
    settingsLayout.setBackgroundResource(invitationsEnabled ? typedValue.resourceId : R.color.drawer_item_secondary_bg);
    // From API 23, a row with a flat colour background gets the ripple as its foreground, so every
    // row still shows touch feedback.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      shareLayout.setForeground(invitationsEnabled ? null : ResourcesCompat.getDrawable(getResources(), typedValue.resourceId, getTheme()));
      supportLayout.setForeground(invitationsEnabled ? defaultBackground : null);
      settingsLayout.setForeground(invitationsEnabled ? null : ResourcesCompat.getDrawable(getResources(), typedValue.resourceId, getTheme()));
    }
    // Ads and the visitor list are also refreshed, since edition changes can switch ads on or off.
    loadAds();
    refreshVisitorsList();
  }

  /**
   * Runs on every onStart, so both popups get new adapters and layout managers each time; the
   * bindings' crossed names are explained at their fields.
   */
  private void setupServiceList() {
    serviceListAdapter = new ServiceListAdapter(getSettings(), this::openServicePreferences);
    windowPopupBinding.availableServicesList.setAdapter(serviceListAdapter);
    serviceLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
    windowPopupBinding.availableServicesList.setLayoutManager(serviceLayoutManager);

    windowsAdapter = new WindowListAdapter(this);
    servicesPopupBinding.windowsList.setAdapter(windowsAdapter);
    windowsLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
    servicesPopupBinding.windowsList.setLayoutManager(windowsLayoutManager);
  }

  private static void ignoreError(Exception e) {
  }

  public Settings getSettings() {
    return settings;
  }

  /**
   * Null before settings exists, such as when onCreate left for the splash screen.
   */
  public String getCurrentWindowPrefix() {
    return settings != null ? settings.getBoxName() : null;
  }

  private void refreshVisitorsList() {
    if (visitorsPagerAdapter != null) {
      visitorsPagerAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Applies the stored layout: type 0 shows the tab icon and switcher child 0 (service cards),
   * type 1 shows the time-sorted icon and child 1 (arrival order).
   */
  void updateViewType() {
    int drawableRes = 0;
    int viewTypeSwitcherIndex = 0;
    switch (settings.getAppViewType()) {
      case 0: {
        drawableRes = R.drawable.ic_tab;
        viewTypeSwitcherIndex = 0;
        break;
      }
      case 1: {
        drawableRes = R.drawable.ic_time_sorted;
        viewTypeSwitcherIndex = 1;
        break;
      }
    }
    viewTypeIcon.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, drawableRes));
    viewSwitcher.setDisplayedChild(viewTypeSwitcherIndex);
  }

  /**
   * Called on each call-number event. Once more than 10 launches have passed and the edition
   * allows interstitials, each call bumps a counter, and when it passes 10 the counter is reset
   * and the ad is shown. Example: counter at 10, the next call makes 11 and shows the ad.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onCallNumberEvent(FilterSpec input) {
    if (interstitialAd != null && settings.getNumberOfLaunches() > 10 && UserDataStore.getLocalStore().canShowInterstitial()) {
      settings.incrementCallCount();
      if (settings.getNumberOfCalls() > 10) {
        settings.resetCallCount();
        interstitialAd.show(this);
      }
    }
  }

  @Override
  public void onEmailVerified() {
    showTutorials();
  }

  @Override
  public void onSignOut() {
    signOut();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 37370 is the settings screen started from the drawer, 43986 the forward-visitor picker, 177
    // the add-service flow, and CastDialogFragment.resultCode the cast dialog.
    if (requestCode == 37370 && resultCode == RESULT_OK && data != null) {
      // return flags: the first bit requests a sign out
      int flags = data.getIntExtra("settings_return_flags", 0);
      boolean signOutResponse = (flags & 1) > 0;
      if (signOutResponse) {
        signOut();
      }
    } else if (requestCode == 43986) {
      if (resultCode == Activity.RESULT_OK && data != null) {
        // The source is a full VisitorEvent when "from_visitor" is present, or else a service
        // prefix string; onMessageEvent passes either one on to forwardToService.
        Object fromVisitor = data.hasExtra("from_visitor") ? (VisitorEvent) data.getSerializableExtra("from_visitor") : data.getStringExtra("from_service");
        String toService = data.getStringExtra("to_service");
        if (fromVisitor != null && toService != null) {
          EventBus.getDefault().post(new TaggedPayload("forward_visitor", new Pair<>(fromVisitor, toService)));
        }
      }
    } else if (requestCode == 177) {
      if (resultCode == RESULT_OK && data != null) {
        String serviceToAdd = data.getStringExtra("added_service_prefix");
        if (serviceToAdd != null) {
          if (settings != null) {
            settings.addManagedService(serviceToAdd);
          }
        }
      } else if (resultCode == 178) {
        // opening the preferences of the service which is being added
        Intent verifyCodeIntent = new Intent(this, ServicePreferencesActivity.class);
        verifyCodeIntent.putExtra("service_prefix_key", data.getStringExtra("added_service_prefix"));
        verifyCodeIntent.putExtra("service_name_key", data.getStringExtra("added_service_name"));
        verifyCodeIntent.putExtra("adding_service_key", true);
        startActivityForResult(verifyCodeIntent, 177);
      }
    } else if (requestCode == CastDialogFragment.resultCode) {
      // the display was not started: flashing the "display not started" notification
      if (UserDataStore.instance != null && !UserDataStore.instance.isDisplayStarted()) {
        EventBus.getDefault().post(new TaggedPayload("flash_display_notification"));
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * The toggle is told about configuration changes so its state follows rotation.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (drawerToggle != null) {
      drawerToggle.onConfigurationChanged(newConfig);
    }
  }

  /**
   * The edition's max windows sets the limit: example, a limit of 2 with 1 window opens the create
   * dialog, while 2 windows logs a "more_windows" subscription intent and shows the upgrade.
   */
  private void addWindow() {
    Map<String, Map<String, Map<String, Object>>> windowsData = UserDataStore.instance.getWindowsData();
    if (windowsData != null && windowsData.size() < UserDataStore.getLocalStore().getMaxWindows()) {
      RenameWindowDialog addWindowDialog = new RenameWindowDialog();
      Map<String, Map<String, Map<String, Object>>> prevWindows = UserDataStore.instance.getWindowsData();
      HashSet<String> boxNames = new HashSet<>(prevWindows.keySet());
      Bundle bundle = new Bundle();
      // The existing names go to the dialog in "used_names_key".
      bundle.putSerializable("used_names_key", boxNames);
      addWindowDialog.setArguments(bundle);
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.add(addWindowDialog, "AddWindowFragment");
      transaction.commitAllowingStateLoss();
    } else {
      Bundle params = new Bundle();
      params.putString(FirebaseAnalytics.Param.ITEM_NAME, "more_windows");
      firebaseAnalytics.logEvent("app_subscription_intent", params);
      showUpgradeWindows();
    }
  }

  /**
   * Same limit pattern with the edition's max services; if the services map is null, nothing
   * happens.
   */
  private void addService() {
    Map<String, Map<String, Object>> servicesData = UserDataStore.instance.getServicesData();
    if (servicesData != null) {
      boolean canAddServices = servicesData.size() < UserDataStore.getLocalStore().getMaxServices();
      if (canAddServices) {
        AddServiceDialog.show(MainActivity.this, servicesData, UserDataStore.instance.getServiceNames());
      } else {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "more_services");
        firebaseAnalytics.logEvent("app_subscription_intent", params);
        showUpgradeServices();
      }
    }
  }

  /**
   * Order matters: ads and media routing start first, then a store is required. Without one, the
   * app goes to the splash screen and returns before any view exists; with one, settings are
   * created and views, menus, popups and listeners are wired.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    viewModel = new ViewModelProvider(this).get(TaskCounterViewModel.class);
    MobileAds.initialize(this);
    loadInterstitialAd();
    mediaRouter = MediaRouter.getInstance(this);
    // An empty route callback, still needed because onStart registers it and onStop removes it.
    mediaRouterCallback = new MediaRouter.Callback() {};
    mediaRouteSelector = (new MediaRouteSelector.Builder())
            .addControlCategory("android.media.intent.category.LIVE_VIDEO")
            .addControlCategory("android.media.intent.category.REMOTE_PLAYBACK")
            .build();

    shakeAnimation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.shake);
    AnimationUtils.loadAnimation(MainActivity.this, R.anim.expand);
    initSoundPool();
    AppUtils.initAppDefaults(this);
    if (UserDataStore.instance != null) {
      firebaseAnalytics = FirebaseAnalytics.getInstance(this);
      FirebaseCrashlytics.getInstance().setUserId(UserDataStore.instance.getCurrentUser().getUid());
      Bundle bundle = new Bundle();
      bundle.putString("user_id", UserDataStore.instance.getCurrentUser().getUid());
      firebaseAnalytics.logEvent("app_started", bundle);
      // Settings are kept per user ID, so accounts on one device keep separate choices.
      settings = new Settings(this, UserDataStore.instance.getCurrentUser().getUid());
      // Each creation counts as a launch; this count gates banner and interstitial ads.
      settings.incrementLaunchCount();
      UserDataStore.instance.registerDevice(this, settings);
      Intent launchIntent = getIntent();
      if (launchIntent != null && launchIntent.getExtras() != null) {
        openedManually = launchIntent.getBooleanExtra("manual_sign_in", false);
      }
    } else {
      goToSplash();
      return;
    }
    setContentView(R.layout.activity_main);
    bindViews();

    setSupportActionBar(toolbar);
    actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(false);
      actionBar.setTitle("");
      actionBar.setElevation(0);
      actionBar.setHomeButtonEnabled(true);
      actionBar.setDisplayShowHomeEnabled(true);
    }
    drawerToggle = new DrawerToggle(this, drawerLayout, toolbar);
    // The drawer stays locked until onStart confirms a signed-in user.
    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    drawerLayout.addDrawerListener(drawerToggle);
    versionText.setText("1.2.4-120");

    // Opens the store's subscription management page for the first owned SKU; the set's order
    // decides which one is first, and with no SKUs nothing happens.
    subscriptionSettingsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (UserDataStore.getLocalStore() != null) {
          Set<String> skus = UserDataStore.getLocalStore().getOwnedSkus();
          if (skus.size() > 0) {
            final String appPackageName = MainActivity.this.getApplicationContext().getPackageName();
            final String sku = skus.toArray(new String[skus.size()])[0];
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?sku=" + sku + "&package=" + appPackageName));
            startActivity(intent);
          }
        }
      }
    });

    kioskModeLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Most drawer rows close the drawer first and act 300 ms later, so the closing animation
        // is not cut off by a new screen or dialog.
        drawerLayout.closeDrawers();
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            int setupIssue = getSetupIssue();
            if (setupIssue != 0) {
              // Each setup issue code from getSetupIssue maps to its own error message; code 0
              // opens the kiosk.
              switch (setupIssue) {
                case 1: {
                  AppUtils.showAlertDialog(MainActivity.this, getString(R.string.error),
                          Html.fromHtml(getString(R.string.no_services_kiosk_message, getString(R.string.check_in_method), getString(R.string.ticket_at_kiosk))),
                          null, android.R.string.cancel, null);
                  break;
                }
                case 2: {
                  AppUtils.showAlertDialog(MainActivity.this, getString(R.string.error),
                          Html.fromHtml(getString(R.string.no_check_in_services, getString(R.string.check_in_method), getString(R.string.ticket_at_kiosk))),
                          null, android.R.string.cancel, null);
                  break;
                }
                case 3: {
                  AppUtils.showAlertDialog(MainActivity.this, getString(R.string.error),
                          Html.fromHtml(getString(R.string.no_globally_visible_services, getString(R.string.visible), getString(R.string.show_button_at_kiosk))),
                          null, android.R.string.cancel, null);
                  break;
                }
                case 4: {
                  AppUtils.showAlertDialog(MainActivity.this, getString(R.string.error),
                          Html.fromHtml(getString(R.string.no_locally_visible_services, getString(R.string.button_visibility), getString(R.string.kiosk_settings))),
                          null, android.R.string.cancel, null);
                  break;
                }
              }
            } else {
              openKioskMode();
            }
          }
        }, 300L);
      }
    });

    kioskModeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        drawerLayout.closeDrawers();
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            Intent intent = new Intent(MainActivity.this, KioskSettingsActivity.class);
            startActivity(intent);
          }
        }, 300L);
      }
    });

    displayModeLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        drawerLayout.closeDrawers();
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            DisplayWizardDialog.showDialog(MainActivity.this, true);
          }
        }, 300L);
      }
    });

    displayModeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        drawerLayout.closeDrawers();
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            Intent intent = new Intent(MainActivity.this, DisplaySettingsActivity.class);
            startActivity(intent);
          }
        }, 300L);
      }
    });

    webManagerLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        drawerLayout.closeDrawers();
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            // The web manager, reception QR and stats rows all need both the user's email and
            // sign-in provider, and do nothing if either is missing.
            String emailAddress = UserDataStore.instance.getCurrentUserEmail();
            if (emailAddress != null) {
              String signInProvider = UserDataStore.instance.getSignInProvider();
              if (signInProvider != null) {
                OpenWebDialog.showOpenWeb(MainActivity.this, emailAddress, signInProvider);
              }
            }
          }
        }, 300L);
      }
    });

    receptionLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        drawerLayout.closeDrawers();
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            String emailAddress = UserDataStore.instance.getCurrentUserEmail();
            if (emailAddress != null) {
              String signInProvider = UserDataStore.instance.getSignInProvider();
              if (signInProvider != null) {
                QrScanFragment.showSignInQr(MainActivity.this, emailAddress, signInProvider);
              }
            }
          }
        }, 300L);
      }
    });

    statsLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        drawerLayout.closeDrawers();
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            String emailAddress = UserDataStore.instance.getCurrentUserEmail();
            if (emailAddress != null) {
              String signInProvider = UserDataStore.instance.getSignInProvider();
              if (signInProvider != null) {
                OpenWebDialog.showOpenStats(MainActivity.this, emailAddress, signInProvider);
              }
            }
          }
        }, 300L);
      }
    });

    invitesLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Checks the edition again at tap time, even though updateDrawerContent hides the row
        // without invitations.
        if (UserDataStore.getLocalStore().hasInvitations()) {
          CheckInInvitationDialog.show(MainActivity.this);
        }
      }
    });

    supportLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        drawerLayout.closeDrawers();
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            AppUtils.sendSupportEmail(getString(R.string.support_email), getString(R.string.support_subject), getString(R.string.support_message), MainActivity.this);
          }
        }, 300L);
      }
    });

    settingsLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Unlike the other rows, settings closes the drawer inside the 500 ms delay; the result
        // code 37370 brings a sign-out request back to onActivityResult.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            drawerLayout.closeDrawers();
            Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
            startActivityForResult(intent, 37370);
          }
        }, 500L);
      }
    });

    subscriptionLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        drawerLayout.closeDrawers();
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            openSubscription();
          }
        }, 300L);
      }
    });

    shareInstagramButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        drawerLayout.closeDrawers();
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            ShareHelper.shareViaInstagram(MainActivity.this);
          }
        }, 300L);
      }
    });

    shareFacebookButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        drawerLayout.closeDrawers();
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            ShareHelper.shareViaFacebook(MainActivity.this);
          }
        }, 300L);
      }
    });

    shareTwitterButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        drawerLayout.closeDrawers();
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            ShareHelper.shareViaTwitter(MainActivity.this);
          }
        }, 300L);
      }
    });

    shareWhatsappButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        drawerLayout.closeDrawers();
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            ShareHelper.shareViaWhatsApp(MainActivity.this);
          }
        }, 300L);
      }
    });

    shareUrlButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        drawerLayout.closeDrawers();
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            // Shares a fixed message and the app's store listing URL through AppUtils.shareText,
            // with an empty subject.
            AppUtils.shareText(MainActivity.this, "", getString(R.string.social_share_message),
                    "https://play.google.com/store/apps/details?id=ar.com.soltator.ezturnscast");
          }
        }, 300L);
      }
    });
    AppUtils.formatLinks(shareText);
    // Tapping the share row swaps its text for the share buttons with a 500 ms fade-and-slide;
    // DrawerToggle folds them back on the next drawer opening.
    shareLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        TransitionSet transitions = new TransitionSet();
        transitions.addTransition(new androidx.transition.Fade());
        transitions.addTransition(new androidx.transition.Slide());

        transitions.setInterpolator(new LinearInterpolator());
        transitions.setDuration(500);

        TransitionManager.beginDelayedTransition(shareLayout, transitions);
        shareText.setVisibility(View.GONE);
        shareFacebookButton.setVisibility(View.VISIBLE);
        shareInstagramButton.setVisibility(View.VISIBLE);
        shareTwitterButton.setVisibility(View.VISIBLE);
        shareWhatsappButton.setVisibility(View.VISIBLE);
        shareUrlButton.setVisibility(View.VISIBLE);
      }
    });

    View.OnClickListener displayWizardClick = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        DisplayWizardDialog.showDialog(MainActivity.this, true);
      }
    };
    notificationLayout.setOnClickListener(displayWizardClick);

    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

    multiServiceAdapter = new VisitorListAdapter(this, settings, forwardVisitorCallback);
    multiServiceList.setAdapter(multiServiceAdapter);
    multiServiceList.setLayoutManager(layoutManager);

    multiServiceNextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Both buttons run through AppUtils.checkAndRun; "next" calls for the selected window
        // across all managed services.
        AppUtils.checkAndRun(MainActivity.this, new Callback<Void>() {
          @Override
          public void call(Void result) {
            UserDataStore.instance.postCallEvent(settings.getBoxName(), settings.getManagedServices());
          }
        });
      }
    });

    multiServiceAgainButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        AppUtils.checkAndRun(MainActivity.this, new Callback<Void>() {
          @Override
          public void call(Void result) {
            // Recall sends the last call's window, service and number back through forwardCall;
            // the time result is ignored.
            if (lastCallEvent != null && UserDataStore.instance != null) {
              UserDataStore.instance.forwardCall(lastCallEvent.window, lastCallEvent.servicePrefix, lastCallEvent.number,
                      new Callback<Long>() {
                        @Override
                        public void call(Long time) {

                        }
                      });
            }
          }
        });
      }
    });

    menuButton.setOnClickListener(this::onMenuButtonClick);
    Drawable leftDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_service_bell_white, null);
    Drawable rightDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_chevron_down, null);
    // Only the chevron is tinted; the bell keeps its own colours.
    if (rightDrawable != null) {
      rightDrawable.setColorFilter(getResources().getColor(R.color.primary_light), PorterDuff.Mode.SRC_ATOP);
    }
    servicesButton.setCompoundDrawablesWithIntrinsicBounds(
            leftDrawable,
            null,
            rightDrawable,
            null);
    // Applied before the view-type button gets its listener, so the saved layout shows from the
    // start.
    updateViewType();
    viewTypeButton.setOnClickListener(this::showViewTypeMenu);
    windowsPopup = new PopupWindow(MainActivity.this);
    windowsPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
    windowsPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

    servicesPopupBinding = ContentWindowsManagementBinding.inflate(getLayoutInflater());
    windowsPopup.setContentView(servicesPopupBinding.getRoot());

    // A transparent background together with outside-touchable lets a tap outside close the popup.
    windowsPopup.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
    windowsPopup.setOutsideTouchable(true);
    servicesPopupBinding.btnAddWindow.setOnClickListener(this::onAddWindowClick);

    // --- service actions popup ----
    PopupWindow servicesPopup = new PopupWindow(MainActivity.this);
    servicesPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
    servicesPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    windowPopupBinding = ContentServicesManagementBinding.inflate(getLayoutInflater());
    servicesPopup.setContentView(windowPopupBinding.getRoot());
    servicesPopup.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
    servicesPopup.setOutsideTouchable(true);
    windowPopupBinding.btnServiceTools.setOnClickListener(v -> onServiceToolsClick(servicesPopup, v));
    windowPopupBinding.btnAddService.setOnClickListener(v -> onAddServiceClick(servicesPopup, v));
    servicesButton.setOnClickListener(v -> onServicesButtonClick(servicesPopup, v));
    // updating the lists when the managed services change
    settings.addManagedServicesListener(new Callback<Set<String>>() {
      @Override
      public void call(Set<String> result) {
        refreshVisitorsList();
        servicesChangedCallback.call(null);
        int prefixCount = result.size();
        if (prefixCount == 0 || prefixCount == 1) {
          updateEmptyState();
        }
      }
    });
    drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                     @Override
                     public void onDrawerOpened(View drawerView) {
                       super.onDrawerOpened(drawerView);
                     }
                   }
    );
    // The listeners are tied to this activity's lifecycle, so results from the options dialogs
    // arrive only while it is at least started.
    getSupportFragmentManager().setFragmentResultListener("service_tools_rk", this, this::onServiceToolsResult);
    getSupportFragmentManager().setFragmentResultListener("window_actions_rk", this, this::onWindowActionResult);
    viewModel.getPendingState().observe(this, MainActivity::consumeInteger);
    // Goes straight into kiosk mode when the user chose to start in it.
    if (settings.isRunKioskWhenAppStarts()) {
      openKioskMode();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // onResume invalidates the menu every time, so the menu is cleared first to keep items from
    // piling up.
    menu.clear();
    getMenuInflater().inflate(R.menu.main, menu);
    castMenuItem = CastMenuHelper.setUpCastButton(getApplicationContext(), menu, R.id.media_route_menu_item, CastOptionsProvider.getCurrentAppID(),
            this::onCastClick);
    windowMenuItem = menu.findItem(R.id.window_menu_item);
    windowMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    // The box-name listener is added here because it drives the toolbar label on windowMenuItem,
    // which exists only after inflation.
    settings.addBoxNameListener(windowSelectedCallbackHolder);
    windowMenuItem.getActionView().setOnClickListener(this::onWindowsMenuClick);
    return true;
  }

  @Override
  public void onDestroy() {
    // Pager listeners are released, and the sound pool is freed and nulled, since playDeskBell
    // would otherwise use a released pool.
    super.onDestroy();
    if (visitorsPagerAdapter != null) {
      visitorsPagerAdapter.unregisterListeners();
    }
    if (soundPool != null) {
      soundPool.release();
      soundPool = null;
    }
  }

  /**
   * Handles tagged messages from dialogs and adapters on the main thread; unknown tags are
   * ignored.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(TaggedPayload event) {
    String tag = event.tag;
    switch (tag) {
      case "launch_service_settings": {
        String prefix = (String) event.payload;
        Intent viewManagerIntent = new Intent(MainActivity.this, ServicePreferencesActivity.class);
        viewManagerIntent.putExtra("service_prefix_key", prefix);
        viewManagerIntent.putExtra("popup_check_in_method_key", true);
        startActivity(viewManagerIntent);
        break;
      }
      case "flash_display_notification": {
        notificationLayout.startBlinking();
        break;
      }
      case "launch_kiosk_mode": {
        openKioskMode();
        break;
      }
      case "launch_display_settings": {
        Intent intent = new Intent(MainActivity.this, DisplaySettingsActivity.class);
        startActivity(intent);
        break;
      }
      case "forward_visitor": {
        Pair forwardData = (Pair) event.payload;
        // A forward needs a selected window; without one the request is dropped.
        if (UserDataStore.instance != null && getCurrentWindowPrefix() != null) {
          UserDataStore.instance.forwardToService(getCurrentWindowPrefix(), forwardData.first, (String) forwardData.second, new Callback<Long>() {
            @Override
            public void call(Long result) {

            }
          }, this);
        }
        break;
      }
      default:
        break;
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    int id = item.getItemId();
    // The announcement item goes through AppUtils.checkAndRun before the permission request; every
    // other item goes to the default handling.
    if (id == R.id.announcement_menu_item) {
      AppUtils.checkAndRun(this, this::onAnnouncementClick);
      handled = true;
    } else {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  /**
   * Undoes every registration made in onResume, so no store callbacks reach a paused screen.
   */
  @Override
  protected void onPause() {
    super.onPause();
    unregisterReceiver(connectivityReceiver);
    if (UserDataStore.instance != null) {
      UserDataStore.instance.removeWindowCountCallback(windowsCallback);
      UserDataStore.instance.removeNewVisitorListener(visitorCallToastCallback);
      UserDataStore.instance.removeOptionsCallback(emptyMapCallbackHolder);
      UserDataStore.instance.removeCallSubscriber(callEventCallback);
      UserDataStore.instance.removeServicesCallback(servicesMapCallback);
      UserDataStore.instance.removePrefixCallback(servicesChangedCallback);
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    if (drawerToggle != null) {
      drawerToggle.syncState();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only code 2192 with a first-entry grant opens the recorder, 500 ms later so the permission
    // dialog can close first.
    if (requestCode == 2192 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          onPermissionGranted();
        }
      }, 500L);
    }
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  protected void onResume() {
    // Everything registered here is removed in onPause, so the subscriptions follow the foreground
    // state.
    super.onResume();
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    connectivityReceiver = new ConnectivityReceiver();
    registerReceiver(connectivityReceiver, intentFilter);
    if (UserDataStore.instance != null) {
      String foregroundActivity = AppUtils.getForegroundActivityName(this);
      // If the kiosk activity is still on top when this resumes, kiosk mode opens again.
      if (foregroundActivity != null && foregroundActivity.equals(KioskModeActivity.class.getCanonicalName())) {
        openKioskMode();
      }
      // adding the subscription to the available windows
      UserDataStore.instance.addWindowCountCallback(windowsCallback);
      UserDataStore.instance.subscribeNewVisitors(visitorCallToastCallback);

      UserDataStore.instance.addOptionsCallback(emptyMapCallbackHolder);

      // Subscribes to the stored window's calls; windowSelectedCallbackHolder moves this
      // subscription when the window changes.
      UserDataStore.instance.subscribeToCall(settings.getBoxName(), callEventCallback);

      UserDataStore.instance.addServicesCallback(servicesMapCallback);

      // callback for the list
      UserDataStore.instance.addPrefixCallback(servicesChangedCallback);

      Map<String, Map<String, Object>> allPrefixes = UserDataStore.instance.getServicesData();
      if (!settings.isGalleryInitiated() && allPrefixes != null) {
        allPrefixes.isEmpty();
      }
    }
    // Rebuilds the options menu, and with it the window label and cast button.
    invalidateOptionsMenu();
    // Cleared in onResume, after onStart has read it, so the first launch still overwrites the
    // managed services once.
    settings.setFirstLaunch(false);
  }

  /**
   * Needs a signed-in user: it shows the email, or the display name when there is no email, builds
   * the lists, verifies the account and unlocks the drawer. With no user, the task is finished and
   * removed (API 21+) or the app restarts.
   */
  @Override
  protected void onStart() {
    super.onStart();
    mediaRouter.updateSelectedRoute(mediaRouteSelector);
    mediaRouter.addCallback(mediaRouteSelector, mediaRouterCallback, 4);
    EventBus.getDefault().register(this);
    UserDataStore.getLocalStore().addCallback(drawerContentCallback);
    FirebaseUser user = AuthHelper.getCurrentUser();
    if (user != null) {
      String mail = user.getEmail();
      String displayName = user.getDisplayName();
      String label = (mail == null || mail.isEmpty()) ? displayName : mail;
      uidText.setText(label);
      if (UserDataStore.instance != null) {
        // overwriting the managed services if this is the first launch
        if (settings.isFirstLaunch() || openedManually) {
          UserDataStore userDataStore = UserDataStore.instance;
          if (userDataStore != null) {
            Map<String, Map<String, Object>> services = userDataStore.getServicesData();
            if (services != null) {
              settings.setManagedServices(services.keySet());
            }
          }
        }
        setupServiceList();
        initVisitorsPager();
        verifyAccount();
      }
      drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    } else {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        finishAndRemoveTask();
      } else {
        AppUtils.restartApp(this);
      }
    }
  }

  @Override
  protected void onStop() {
    // Mirrors onStart: the route callback, the EventBus registration and the drawer callback are
    // removed before the superclass stops.
    mediaRouter.removeCallback(mediaRouterCallback);
    EventBus.getDefault().unregister(this);
    if (UserDataStore.getLocalStore() != null) {
      UserDataStore.getLocalStore().removeCallback(drawerContentCallback);
    }
    super.onStop();
  }

}
