/*
 * Runs a multi-page dialog that links a display to the signed-in user's account, either by casting
 * to a chosen Cast device or by scanning a QR code shown on a display. A view flipper holds the
 * pages, and each step switches between them by child index. On the cast path, picking a device
 * selects its media route; once the Cast session starts, the dialog registers a message callback
 * and sends a JSON config with uid, a new display token and the visibility settings, and any
 * message that comes back ends the session. On the QR path, the scanned value yields a uid that is
 * logged in through the user data store with a new user token. Data-store callbacks, registered
 * from onStart to onStop, keep the visibility maps and the connection status current.
 */
package app.dialogs;

import base.BaseDialogFragment;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.adapters.CastDeviceAdapter;
import app.data.TaggedPayload;

import ar.com.soltator.ezturnscast.MainActivity;
import ar.com.soltator.ezturnscast.R;
import ar.com.soltator.ezturnscast.cast.CastSessionAdapter;
import ar.com.soltator.ezturnscast.database.DisplayCode;
import ar.com.soltator.ezturnscast.utils.AppUtils;
import ar.com.soltator.ezturnscast.utils.Settings;
import ar.com.soltator.ezturnscast.utils.UserDataStore;

import app.printing.AuthHelper;
import app.printing.Callback;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseUser;

import scanner.QrScanner;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import markers.AppDialogMarker;

import org.greenrobot.eventbus.EventBus;

import androidx.mediarouter.media.MediaRouter;

import ui.binding.DialogQrDisplayWizardBinding;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayWizardDialog extends BaseDialogFragment implements AppDialogMarker {
    /**
     * Request code passed back to MainActivity.onActivityResult when the dialog is dismissed, so
     * the activity can tell this dialog's result apart from others.
     */
    public static int requestCode = 8832;

    /**
     * Preset display credentials for sendConfig; none is preset, so both stay null and a new
     * display token is requested instead.
     */
    private static final String castToken = null;
    private static final String castUid = null;

    /**
     * Current Cast session. It is refreshed in onResume and onSessionStarted, and sendCastMessage
     * writes to it only while it is connected.
     */
    private CastSession castSession;
    /**
     * Null when the Cast context or its session manager could not be obtained. Every use outside
     * the session listener is guarded by a null check, and that listener is only registered when
     * this is non-null.
     */
    private SessionManager sessionManager;
    /**
     * Handles each message the receiver sends on castNamespace. It is set in onCreate to
     * handleSignInError and becomes null if registering it fails.
     */
    private Cast.MessageReceivedCallback messageCallback;
    /**
     * Listener added in onResume and removed in onPause. Its body is empty, so cast state changes
     * have no effect here.
     */
    private CastStateListener castStateListener;
    private final SessionManagerListener<Session> sessionListener = new CastSessionCallbacks();
    /**
     * Custom Cast channel name, read from resources, used both to send the config and to receive
     * replies.
     */
    private String castNamespace;

    // User Display settings
    private List<DisplayCode> displayCodes;
    /**
     * Service key mapped to whether it is shown on the display. Keys follow the store's services
     * data, and the flags are user choices from the popup menu. The map is embedded in both the QR
     * login settings and the cast config.
     */
    private final Map<String, Boolean> visibleServices = new HashMap<>();
    /**
     * Window key mapped to whether it is shown, kept in step with the store's window data in the
     * same way as visibleServices.
     */
    private final Map<String, Boolean> visibleWindows = new HashMap<>();

    //  Callbacks
    private Callback<List<DisplayCode>> displayCodesCallback;
    /**
     * Receives device-list events from CastDeviceAdapter: a tap on a route, and changes to the set
     * of discovered routes.
     */
    private final CastDeviceAdapter.CastDeviceListener deviceCallback = new CastDeviceAdapter.CastDeviceListener() {
        @Override
        public void onDeviceSelected(MediaRouter.RouteInfo routeInfo) {
            binding.progressPage.helpButton.setVisibility(View.INVISIBLE);
            binding.flipper.setDisplayedChild(5);
            final FragmentActivity activity = getLifecycleActivity();
            if (activity != null && activity instanceof MainActivity) {
                try {
                    if (castSession == null
                            || castSession.getApplicationStatus() == null
                            || !castSession.getApplicationStatus().equals("ezTurns")) {
                        selectRoute(routeInfo);
                        // A new Handler replaces the old one each time. showConnected and
                        // showError cancel its pending task, so the help button appears only if
                        // neither runs within 3000 ms.
                        handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(this::showProgress, 3000);
                    } else {
                        showConnected();
                    }
                } catch (Exception e) {
                    // Any failure while checking or selecting the route shows only the exception's
                    // simple class name as the error title, and showError then dismisses the
                    // dialog.
                    showError(e.getClass().getSimpleName());
                }
            }
        }

        // Shows the help button, which leads back to the device list (child 2) so another device
        // can be picked.
        private void showProgress() {
            binding.progressPage.helpButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onDevicesChanged(Map<String, MediaRouter.RouteInfo> deviceMap) {
            if (deviceMap.size() == 0) {
                binding.deviceListPage.noDevicesIcon.setVisibility(View.VISIBLE);
                binding.deviceListPage.noDevicesTitle.setVisibility(View.VISIBLE);
                binding.deviceListPage.noDevicesText.setVisibility(View.VISIBLE);
                binding.deviceListPage.deviceList.setVisibility(View.INVISIBLE);
            } else {
                binding.deviceListPage.noDevicesIcon.setVisibility(View.INVISIBLE);
                binding.deviceListPage.noDevicesTitle.setVisibility(View.INVISIBLE);
                binding.deviceListPage.noDevicesText.setVisibility(View.INVISIBLE);
                binding.deviceListPage.deviceList.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * Tracks the display status reported by the store. The first report after each onStart only
     * records sessionActive, because firstStart is still true. Later "connected" reports show the
     * connected page and end the Cast session with stopCasting false, which leaves the receiver
     * app running.
     */
    private final Callback<Boolean> connectionCallback = new Callback<Boolean>() {
        @Override
        public void call(Boolean isConnected) {
            sessionActive = isConnected;
            // For example, after onStart, call(true) sets sessionActive true and only clears
            // firstStart. A second call(true) then runs showConnected and ends the session.
            if (!firstStart && isConnected) {
                showConnected();
                if (sessionManager != null) {
                    sessionManager.endCurrentSession(false);
                }
            }
            firstStart = false;
        }
    };
    /**
     * Reconciles visibleServices with the store's services data. New keys default to visible,
     * existing keys keep the user's choice, and keys no longer present are dropped. Null data
     * clears the map.
     */
    private final Callback<Map<String, Map<String, Object>>> visibleServicesCallback = new Callback<Map<String, Map<String, Object>>>() {
        @Override
        public void call(Map<String, Map<String, Object>> servicesData) {
            if (servicesData != null) {
                final Set<String> keys = servicesData.keySet();
                // For example, with {A:false, B:true} and incoming keys {A, C}, the result is
                // {A:false, C:true}.
                for (String k : keys) {
                    if (!visibleServices.containsKey(k)) {
                        visibleServices.put(k, true);
                    }
                }

                // Stale keys are gathered into a separate set and removed afterwards, because
                // removing them from keySet during the loop would throw
                // ConcurrentModificationException.
                final Set<String> toRemove = new HashSet<>();
                for (String key : visibleServices.keySet()) {
                    if (!keys.contains(key)) {
                        toRemove.add(key);
                    }
                }
                visibleServices.keySet().removeAll(toRemove);
            } else {
                visibleServices.clear();
            }
        }
    };
    /**
     * Applies the same add, keep and drop reconciliation to visibleWindows, keyed by the store's
     * window-count data. Null data clears the map.
     */
    private final Callback<Map<String, Map<String, Long>>> visibleWindowsCallback = new Callback<Map<String, Map<String, Long>>>() {

        @Override
        public void call(Map<String, Map<String, Long>> data) {
            if (data != null) {

                final Set<String> keys = data.keySet();
                for (String k : keys) {
                    if (!visibleWindows.containsKey(k)) {
                        visibleWindows.put(k, true);
                    }
                }
                final Set<String> toRemove = new HashSet<>();
                for (String key : visibleWindows.keySet()) {
                    if (!keys.contains(key)) {
                        toRemove.add(key);
                    }
                }
                visibleWindows.keySet().removeAll(toRemove);
            } else {
                visibleWindows.clear();
            }
        }
    };

    private CastContext castContext;
    private CastDeviceAdapter deviceAdapter;
    /**
     * True from each onStart until the first status report arrives through connectionCallback.
     */
    private boolean firstStart = true;

    private DialogQrDisplayWizardBinding binding;
    private QrScanner qrScanner;
    /**
     * Holds the pending help-button task posted in onDeviceSelected. It is nulled once cancelled.
     */
    private Handler handler;
    /**
     * Last connection status reported by the store. onConnectClick uses it to choose between
     * opening child 3 and dismissing.
     */
    private boolean sessionActive;

    /**
     * Drops the first two characters of the scanned value and passes the rest to AppUtils.decode
     * to get the uid. A value shorter than two characters makes substring throw.
     */
    private String stripPrefix(String c) {
        final String withoutPrefix = c.substring(2);
        return AppUtils.decode(withoutPrefix, "");
    }

    /**
     * Runs for every message the receiver sends on the namespace. "ALREADY_SIGNED_IN" shows the
     * connected page, and in every case the current session ends with stopCasting true, which also
     * stops the receiver app.
     */
    private void handleSignInError(CastDevice castDevice, String namespace, String message) {
        if (message.equals("ALREADY_SIGNED_IN")) {
            showConnected();
        }
        if (sessionManager != null) {
            sessionManager.endCurrentSession(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here rather than at field initialisation because getString needs the fragment to be
        // attached to a context.
        castNamespace = getString(R.string.cast_namespace);
        displayCodesCallback = new Callback<List<DisplayCode>>() {
            @Override
            public void call(List<DisplayCode> codes) {
                displayCodes = codes;
            }
        };

        messageCallback = this::handleSignInError;

        castStateListener = new CastStateListener() {
            @Override
            public void onCastStateChanged(int i) {

            }
        };

        // Any exception from obtaining the shared Cast context, or a runtime exception from its
        // session manager, leaves that field null. The dialog then works without casting.
        try {
            castContext = CastContext.getSharedInstance(requireContext());
        } catch (Exception exception) {
            castContext = null;
        }
        if (castContext != null) {
            try {
                sessionManager = castContext.getSessionManager();
            } catch (RuntimeException e) {
                sessionManager = null;
            }
        }

        // The scanner is a frame processor. toggleScanner attaches it to the camera preview, and
        // onPause detaches it.
        qrScanner = new QrScanner();
        qrScanner.setFilter(new QrScanner.ResultFilter() {
            @Override
            public boolean accept(String value) {
                return value.startsWith("");
            }
        });

        // For each accepted QR value: stop scanning, derive the uid, then, if the store exists,
        // close the camera, show the progress page with a setting-up title, and request a user
        // token. The display login is only created once a non-null token arrives and
        // Settings.instance exists; otherwise the dialog stays on child 5.
        qrScanner.setResultCallback(new Callback<String>() {
            @Override
            public void call(String value) {
                qrScanner.stop();
                String uid = stripPrefix(value);
                if (UserDataStore.instance != null) {
                    binding.scanPage.cameraPreview.close();
                    binding.progressPage.warningTitle.setText(R.string.setting_up);
                    binding.flipper.setDisplayedChild(5);

                    UserDataStore.instance.createUserToken(1, new Callback<String>() {
                        @Override
                        public void call(String token) {
                            if (token != null && Settings.instance != null) {
                                final Map<String, Object> settings = new HashMap<>();

                                // The visibility maps themselves are placed in the settings map as
                                // they stand at this moment.
                                settings.put("visibleServices", visibleServices);
                                settings.put("visibleWindows", visibleWindows);

                                UserDataStore.instance.createDisplayLogin(uid, token, settings).addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(Task<Void> task) {
                                        // Success goes to child 4, the same page showConnected
                                        // uses. Failure goes through showError, which dismisses
                                        // the dialog after 2.5 s.
                                        if (task.isSuccessful()) binding.flipper.setDisplayedChild(4);
                                        else showError(binding.flipper.getContext().getString(R.string.error));
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // Missing arguments or a missing key both default to cancelable. showDialog always sets
        // the key.
        final boolean isCancelable = args != null ? args.getBoolean("is_cancelable", true) : true;
        setCancelable(isCancelable);
        binding = DialogQrDisplayWizardBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // deviceAdapter is created in onViewCreated, so this relies on the view having been
        // created before the dismiss.
        deviceAdapter.stopDiscovery();
        final FragmentActivity activity = getLifecycleActivity();
        // Reports resultCode 0 with no data under this dialog's requestCode, so MainActivity can
        // react to the wizard closing.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).onActivityResult(requestCode, 0, null);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onPause() {
        // Undoes everything onResume adds: the session and cast state listeners, plus the camera
        // frame processor and preview.
        if (sessionManager != null) {
            sessionManager.removeSessionManagerListener(sessionListener);
        }
        if (castContext != null) {
            castContext.removeCastStateListener(castStateListener);
        }

        binding.scanPage.cameraPreview.removeFrameProcessor(qrScanner);
        binding.scanPage.cameraPreview.close();

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (castContext != null) {
            castContext.addCastStateListener(castStateListener);
        }

        if (sessionManager != null) {
            // The current session is captured before the listener is added, so sendCastMessage can
            // use a session that started while the dialog was paused.
            castSession = sessionManager.getCurrentCastSession();
            sessionManager.addSessionManagerListener(sessionListener);
        }

        // The camera reopens only when permission is granted and the scan page (child 1) is the
        // one showing. Resuming on any other page leaves the scanner off.
        final int permission = ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.CAMERA);
        final boolean shouldScan = permission == PackageManager.PERMISSION_GRANTED
                && binding.flipper.getDisplayedChild() == 1;
        toggleScanner(shouldScan);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onStart() {
        super.onStart();
        // Reset on every start so that connectionCallback again ignores the first status report
        // after the callbacks are re-registered below.
        firstStart = true;
        // Each of the four callbacks registered here is removed in onStop, so store updates reach
        // the dialog only while it is started.
        if (UserDataStore.instance != null) {
            UserDataStore.instance.addDisplayCodeCallback(displayCodesCallback);
            UserDataStore.instance.addDisplayStatusCallback(connectionCallback);
            UserDataStore.instance.addServicesCallback(visibleServicesCallback);
            UserDataStore.instance.addWindowCountCallback(visibleWindowsCallback);
        }
    }

    @Override
    public void onStop() {
        if (UserDataStore.instance != null) {
            UserDataStore.instance.removeDisplayCodeCallback(displayCodesCallback);
            UserDataStore.instance.removeDisplayStatusCallback(connectionCallback);
            UserDataStore.instance.removeServicesCallback(visibleServicesCallback);
            UserDataStore.instance.removeWindowCountCallback(visibleWindowsCallback);
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every open starts on child 0, the page holding the cast, code, continue and menu
        // buttons.
        binding.flipper.setDisplayedChild(0);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        binding.deviceListPage.deviceList.setLayoutManager(layoutManager);
        // The adapter reports selections and list changes through deviceCallback, and onDismiss
        // stops its discovery.
        deviceAdapter = new CastDeviceAdapter(getLifecycleActivity(), deviceCallback);
        binding.deviceListPage.deviceList.setAdapter(deviceAdapter);

        binding.startPage.castButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                binding.flipper.setDisplayedChild(2);
            }
        });
        binding.deviceListPage.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                binding.flipper.setDisplayedChild(0);
            }
        });
        binding.scanPage.btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                binding.flipper.setDisplayedChild(0);
            }
        });
        binding.startPage.codeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The permission is checked again on every tap. Without it, the scan page shows
                // the permission button instead of the camera.
                final int permission = ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.CAMERA);
                toggleScanner(permission == PackageManager.PERMISSION_GRANTED);
                binding.flipper.setDisplayedChild(1);
            }
        });
        binding.startPage.menuButton.setVisibility(View.VISIBLE);
        binding.startPage.menuButton.setOnClickListener(this::onMenuClick);
        binding.successChild.closeButton.setOnClickListener(this::onCloseClick);
        binding.startPage.continueButton.setOnClickListener(this::onConnectClick);
        binding.warningChild.backButton.setOnClickListener(this::onBackClick);
        binding.warningChild.quitButton.setOnClickListener(this::onDismissClick);
        binding.progressPage.helpButton.setOnClickListener(this::onHelpClick);
        binding.startPage.displaySettingsButton.setOnClickListener(this::onSettingsClick);
        binding.successChild.displaySettingsButton.setOnClickListener(this::onSettingsClick);
        if (UserDataStore.instance != null) {
            // The display settings button on the start page is shown only when the store reports
            // that a display has been started. It stays in its layout state if the store is
            // missing.
            binding.startPage.displaySettingsButton.setVisibility(UserDataStore.instance.isDisplayStarted() ? View.VISIBLE : View.GONE);
        }

        binding.scanPage.permissionButton.setOnClickListener(this::onScanClick);
        // The hint string depends on the store's isAppStableVersion flag, and falls back to
        // display_code_hint when there is no store.
        binding.scanPage.hintText.setText(UserDataStore.instance != null && UserDataStore.instance.isAppStableVersion() ? R.string.display_dev_code_hint : R.string.display_code_hint);
        AppUtils.styleText(binding.scanPage.hintText);
    }

    private void onMenuClick(View v) {
        showPopupMenu(binding.startPage.menuButton);
    }


    private void onCloseClick(View v) {
        dismissAllowingStateLoss();
    }

    /**
     * With no active display session the dialog moves to child 3, whose back and quit buttons lead
     * to child 0 or dismiss. With an active session, continuing simply closes the dialog.
     */
    private void onConnectClick(View v) {
        if (!sessionActive) {
            binding.flipper.setDisplayedChild(3);
        } else {
            this.dismiss();
        }
    }

    private void onBackClick(View v) {
        binding.flipper.setDisplayedChild(0);
    }

    private void onDismissClick(View v) {
        this.dismiss();
    }

    private void onHelpClick(View v) {
        binding.flipper.setDisplayedChild(2);
    }

    private void onSettingsClick(View v) {
        // The dialog closes first. The tagged event on the default EventBus then lets a subscriber
        // open the display settings screen.
        dismissAllowingStateLoss();
        EventBus.getDefault().post(new TaggedPayload("launch_display_settings"));
    }

    /**
     * Positive-button handler of the rationale dialog. It makes the same camera request, with the
     * same code 4617, as the direct path in onScanClick.
     */
    private void requestCameraPermission(final DialogInterface dialog, int which) {
        final String permission = Manifest.permission.CAMERA;
        requestPermissions(new String[]{permission}, 4617);
    }

    private void onScanClick(View v) {
        final String permission = Manifest.permission.CAMERA;
        // When Android says a rationale should be shown, an explanation dialog comes first and its
        // OK button makes the request. Otherwise the request is made immediately.
        if (shouldShowRequestPermissionRationale(permission)) {
            new MaterialAlertDialogBuilder(requireContext())
                    .setMessage(R.string.camera_permission_scan_qr_explanation)
                    .setPositiveButton(android.R.string.ok, this::requestCameraPermission).show();
        } else {
            requestPermissions(new String[]{permission}, 4617);
        }
    }

    /**
     * Sends
     * {"type":"config","data":{"uid":…,"token":…,"settings":{"visibleServices":{…},"visibleWindows":{…}}}}
     * to the receiver. Nothing is sent when the token is null or no user is signed in. A JSON
     * error is only printed.
     */
    private void sendTokenConfig(String token) {
        if (token != null) {
            final JSONObject message = new JSONObject();
            final JSONObject root = new JSONObject();
            final FirebaseUser user = AuthHelper.getCurrentUser();
            if (user != null) {
                final String uid = user.getUid();
                try {
                    root.put("uid", uid);
                    root.put("token", token);
                    final JSONObject settings = new JSONObject();

                    // The maps are converted to nested JSON objects, for example
                    // {"svcA":true,"svcB":false}.
                    settings.put("visibleServices", new JSONObject(visibleServices));
                    settings.put("visibleWindows", new JSONObject(visibleWindows));
                    root.put("settings", settings);

                    message.put("type", "config");
                    message.put("data", root);

                    sendCastMessage(message.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void dismissQuietly() {
        dismissAllowingStateLoss();
    }

    /**
     * Shows the error page (child 6) with the given title, cancels any pending help-button task,
     * and closes the dialog after 2500 ms.
     */
    private void showError(String text) {
        binding.errorChild.errorTitle.setText(text);
        binding.flipper.setDisplayedChild(6);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        // The delayed dismiss goes through dismissAllowingStateLoss, so it can run even after the
        // fragment state has been saved.
        new Handler().postDelayed(this::dismissQuietly, 2500);
    }

    /**
     * Called when a Cast session starts. With preset credentials it would send a config holding
     * only uid and token; otherwise it asks the store for a display token and passes it to
     * sendTokenConfig.
     */
    private void sendConfig() {
        final String token = DisplayWizardDialog.castToken;
        if (token != null || DisplayWizardDialog.castUid != null) {
            final JSONObject message = new JSONObject();
            final JSONObject root = new JSONObject();
            try {
                final String uid = DisplayWizardDialog.castUid;
                if (uid != null) {
                    root.put("uid", uid);
                }

                if (token != null) {
                    root.put("token", token);
                }

                message.put("type", "config");
                message.put("data", root);
                sendCastMessage(message.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            UserDataStore.instance.createDisplayToken(this::sendTokenConfig);
        }

    }

    /**
     * RestrictedApi is suppressed because MenuPopupHelper and MenuBuilder are library-internal
     * classes. They are used so that icons are forced to show.
     */
    @SuppressLint("RestrictedApi")
    private void showPopupMenu(View view) {
        final FragmentActivity activity = requireActivity();
        // The PopupMenu only inflates the menu and holds the click listener. The menu is actually
        // shown by MenuPopupHelper below, using the same themed context.
        final androidx.appcompat.view.ContextThemeWrapper ctx = new androidx.appcompat.view.ContextThemeWrapper(activity, R.style.PopupMenu);
        final PopupMenu p = new PopupMenu(ctx, view);
        p.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            // Writes the dialog's checkbox states back into visibleServices by index, only when
            // the OK button was pressed. Cancel also calls this, but with BUTTON_NEGATIVE, so
            // nothing is stored.
            private void saveVisibleServices(final boolean allChecked[], final String[] keys, DialogInterface dialog, int which) {

                if (which == DialogInterface.BUTTON_POSITIVE) {
                    for (int i = 0; i < allChecked.length; i++) {
                        visibleServices.put(keys[i], allChecked[i]);
                    }
                }
            }

            // Same as saveVisibleServices for visibleWindows: only BUTTON_POSITIVE writes the
            // states back.
            private void saveVisibleWindows(final boolean allChecked[], final String[] keys, DialogInterface dialog, int which) {

                if (which == DialogInterface.BUTTON_POSITIVE) {
                    for (int i = 0; i < allChecked.length; i++) {
                        visibleWindows.put(keys[i], allChecked[i]);
                    }
                }
            }

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                boolean result = false;
                if (menuItem.getItemId() == R.id.menu_item_visible_services) {
                    // Keys, labels and states are filled in one pass over keySet, so index i
                    // refers to the same service in all three arrays and in the checkbox list.
                    final String[] allKeys = new String[visibleServices.size()];
                    final String[] allNames = new String[visibleServices.size()];
                    final boolean[] allChecked = new boolean[visibleServices.size()];
                    final Map<String, Map<String, Object>> data = UserDataStore.instance.getServicesData();

                    int i = 0;
                    for (String key : visibleServices.keySet()) {
                        allKeys[i] = key;
                        allChecked[i] = visibleServices.get(key);
                        // A label comes from the service's "name" entry in the store's services
                        // data. Without that entry the label slot stays null.
                        if (data.containsKey(key) && data.get(key).containsKey("name")) {
                            allNames[i] = (String) data.get(key).get("name");
                        }
                        i++;
                    }
                    MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(requireContext());

                    dialog.setTitle(R.string.visible_services)
                            .setMultiChoiceItems(allNames, allChecked, new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                    // Each toggle changes only the local array. visibleServices is
                                    // updated when OK is pressed.
                                    allChecked[which] = isChecked;
                                }
                            })
                            // Set the action buttons
                            .setPositiveButton(android.R.string.ok, (dialogInterface, which) -> saveVisibleServices(allChecked, allKeys, dialogInterface, which))
                            .setNegativeButton(android.R.string.cancel, (dialogInterface, which) -> saveVisibleServices(allChecked, allKeys, dialogInterface, which));
                    dialog.show();
                    result = true;
                } else if (menuItem.getItemId() == R.id.menu_item_visible_windows) {
                    // Window checkboxes are labelled with their keys, since no display names are
                    // looked up for windows.
                    final String[] allKeys = new String[visibleWindows.size()];
                    final boolean[] allChecked = new boolean[visibleWindows.size()];

                    int i = 0;
                    for (String key : visibleWindows.keySet()) {
                        allKeys[i] = key;
                        allChecked[i] = visibleWindows.get(key);
                        i++;
                    }
                    MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(requireContext());

                    dialog.setTitle(R.string.visible_windows)
                            .setMultiChoiceItems(allKeys, allChecked, new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                    allChecked[which] = isChecked;

                                }
                            })
                            // Set the action buttons
                            .setPositiveButton(android.R.string.ok, (dialogInterface, which) -> saveVisibleWindows(allChecked, allKeys, dialogInterface, which))
                            .setNegativeButton(android.R.string.cancel, (dialogInterface, which) -> saveVisibleWindows(allChecked, allKeys, dialogInterface, which));
                    dialog.show();
                    result = true;
                }

                return result;
            }
        });
        final MenuInflater menuInflater = p.getMenuInflater();
        final Menu menu = p.getMenu();
        menuInflater.inflate(R.menu.display_actions, menu);
        // Forces the windows item visible whatever its state in the menu resource.
        menu.findItem(R.id.menu_item_visible_windows).setVisible(true);
        MenuPopupHelper menuHelper = new MenuPopupHelper(ctx, (MenuBuilder) p.getMenu(), view);
        menuHelper.setForceShowIcon(true);
        menuHelper.show();
    }

    /**
     * Shows child 4 and cancels the pending help-button task so it can no longer appear over the
     * connected page.
     */
    private void showConnected() {
        binding.flipper.setDisplayedChild(4);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    private void selectRoute(MediaRouter.RouteInfo routeInfo) {
        // Selecting the route makes the Cast framework start a session, and
        // CastSessionCallbacks.onSessionStarted then sends the config.
        MediaRouter.getInstance(requireActivity()).selectRoute(routeInfo);
    }

    /**
     * Messages are dropped without notice when there is no session or it is not connected.
     */
    private void sendCastMessage(final String message) {
        if (castSession != null && castSession.isConnected()) {
            castSession.sendMessage(castNamespace, message);
        }
    }

    /**
     * Opens the wizard with back and outside-tap dismissal disabled.
     */
    public static void showNonCancelable(FragmentActivity activity) {
        showDialog(activity, false);
    }

    /**
     * Passes cancelability through the arguments bundle, which onCreateView reads. The dialog is
     * shown only if the activity is not finishing and, from API 17 on where isDestroyed exists,
     * not destroyed.
     */
    public static void showDialog(FragmentActivity activity, boolean cancelable) {
        final DisplayWizardDialog displayWizardDialog = new DisplayWizardDialog();
        final Bundle args = new Bundle();
        args.putBoolean("is_cancelable", cancelable);
        displayWizardDialog.setArguments(args);
        final FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (!activity.isFinishing()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (!activity.isDestroyed()) {
                    displayWizardDialog.show(fragmentManager, "DisplayWizardDialog");
                }
            } else {
                displayWizardDialog.show(fragmentManager, "DisplayWizardDialog");
            }
        }
    }

    /**
     * Session listener registered in onResume. Only onSessionStarted and onSessionEnded add
     * behaviour; the other overrides just delegate to CastSessionAdapter.
     */
    private class CastSessionCallbacks extends CastSessionAdapter {

        @Override
        public void onSessionEnded(Session session, int i) {
            if (castSession != null) {

                try {
                    // The namespace's message callback is unregistered on the session held in
                    // castSession when the session ends. An IOException is only printed.
                    castSession.removeMessageReceivedCallbacks(getString(R.string.cast_namespace));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            super.onSessionEnded(session, i);
        }

        @Override
        public void onSessionEnding(Session session) {
            super.onSessionEnding(session);
        }

        @Override
        public void onSessionResumeFailed(Session session, int i) {
            super.onSessionResumeFailed(session, i);
        }

        @Override
        public void onSessionResumed(Session session, boolean b) {
            super.onSessionResumed(session, b);
        }

        @Override
        public void onSessionResuming(Session session, String s) {
            super.onSessionResuming(session, s);
        }

        @Override
        public void onSessionStartFailed(Session session, int i) {
            super.onSessionStartFailed(session, i);
        }

        @Override
        public void onSessionStarted(Session session, String s) {
            // Takes the session from the manager rather than casting the Session argument. The
            // listener only exists when sessionManager is non-null.
            castSession = sessionManager.getCurrentCastSession();
            try {
                // The reply callback is registered before sendConfig, so a receiver answer such as
                // ALREADY_SIGNED_IN reaches handleSignInError.
                castSession.setMessageReceivedCallbacks(getString(R.string.cast_namespace), messageCallback);
            } catch (IOException ex) {
                messageCallback = null;
            }

            sendConfig();

            // Records a "cast" analytics event with no parameters for each started session.
            final FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext());
            firebaseAnalytics.logEvent("cast", null);
            super.onSessionStarted(session, s);
        }

        @Override
        public void onSessionStarting(Session session) {
            super.onSessionStarting(session);
        }

        @Override
        public void onSessionSuspended(Session session, int i) {
            super.onSessionSuspended(session, i);
        }
    }

    /**
     * true opens the camera, starts the scan line blinking and attaches the QR scanner. false
     * hides the preview and shows the permission button instead.
     */
    void toggleScanner(final boolean scan) {
        if (scan) {
            binding.scanPage.permissionButton.setVisibility(View.GONE);
            binding.scanPage.cameraPreview.setVisibility(View.VISIBLE);
            binding.scanPage.cameraPreview.open();

            // The scan line fades from alpha 1 to 0 over 500 ms and back again, forever, which
            // gives one blink per second.
            ObjectAnimator anim = ObjectAnimator.ofFloat(binding.scanPage.scanLine, "alpha", 1f, 0f);
            anim.setInterpolator(new LinearInterpolator());
            anim.setRepeatCount(ObjectAnimator.INFINITE);
            anim.setDuration(500);
            anim.setRepeatMode(ObjectAnimator.REVERSE);
            anim.start();
            binding.scanPage.cameraPreview.addFrameProcessor(qrScanner);

        } else {
            binding.scanPage.scanLine.clearAnimation();
            binding.scanPage.cameraPreview.setVisibility(View.GONE);
            binding.scanPage.permissionButton.setVisibility(View.VISIBLE);
        }
    }
}
