/*
 * Runs a multi-page dialog, held in a ViewFlipper, that links a display either by casting to a
 * nearby Cast receiver or by showing a time-limited code. Device discovery results from
 * CastDeviceAdapter switch between an empty-state panel and the device list. Picking a device
 * selects its route through MediaRouter. When SessionListener sees the session start, it registers
 * a message callback and sends a JSON "config" message with the signed-in user's uid and a newly
 * requested display token. Session and cast-state listeners are attached in onResume and detached
 * in onPause. The UserDataStore callbacks for codes and sign-in status are attached in onStart and
 * detached in onStop.
 */
package app.dialogs;

import base.BaseDialogFragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import ar.com.soltator.ezturnscast.MainActivity;
import ar.com.soltator.ezturnscast.R;
import ar.com.soltator.ezturnscast.cast.CastSessionAdapter;
import ar.com.soltator.ezturnscast.database.DisplayCode;
import ar.com.soltator.ezturnscast.utils.AppUtils;
import ar.com.soltator.ezturnscast.utils.UserDataStore;

import app.adapters.CastDeviceAdapter;
import app.data.TaggedPayload;
import ui.binding.DisplayWizardBinding;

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
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseUser;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import markers.AppDialogMarker;

import androidx.mediarouter.media.MediaRouter;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"Anonymous2MethodRef", "Convert2MethodRef"})
public class CastDialogFragment extends BaseDialogFragment
        implements AppDialogMarker {

    // Passed as the request code when onDismiss reports back to MainActivity.onActivityResult.
    public static int resultCode = 8832;

    /**
     * Preset display credentials for requestConfig; none is preset, so both stay null and a new
     * display token is requested instead.
     */
    private static final String token = null;
    private static final String uid = null;

    // Null when Cast could not be initialised in onCreate; every use of this field and of
    // sessionManager checks for null first.
    private CastContext castContext;
    private SessionManager sessionManager;
    // Refreshed in onResume and again in onSessionStarted, so it reflects the session current at
    // those points.
    private CastSession castSession;
    // Read from resources in onCreate; sendMessage sends on this namespace.
    private String namespace;
    private Cast.MessageReceivedCallback messageCallback;
    private CastStateListener castStateListener;

    // Only inflated in onCreateView when the fragment has an activity.
    private DisplayWizardBinding binding;
    private CastDeviceAdapter adapter;
    private Callback<List<DisplayCode>> displayCodesCallback;
    // Latest list pushed by UserDataStore; stays null until the first callback arrives after
    // onStart.
    private List<DisplayCode> displayCodes;
    // Holds the pending delayed reveal of the retry button, so that showSessionActive and
    // showError can cancel it.
    private Handler handler;
    private boolean signedIn;

    private final SessionManagerListener<Session> sessionListener = new SessionListener();
    // Receives discovery changes and device taps from CastDeviceAdapter.
    private final CastDeviceAdapter.CastDeviceListener deviceListener = new CastDeviceAdapter.CastDeviceListener() {
        @Override
        public void onDevicesChanged(Map<String, MediaRouter.RouteInfo> devices) {
            int size = devices.size();
            // An empty map shows the icon, text and title of the empty state and hides the list;
            // INVISIBLE keeps the list's layout space reserved.
            if ( size == 0 ) {
                binding.castDiscoveryChild.noDevicesIcon.setVisibility(View.VISIBLE);
                binding.castDiscoveryChild.noDevicesText.setVisibility(View.VISIBLE);
                binding.castDiscoveryChild.noDevicesTitle.setVisibility(View.VISIBLE);
                binding.castDiscoveryChild.deviceList.setVisibility(View.INVISIBLE);
            } else {
                binding.castDiscoveryChild.noDevicesIcon.setVisibility(View.INVISIBLE);
                binding.castDiscoveryChild.noDevicesText.setVisibility(View.INVISIBLE);
                binding.castDiscoveryChild.noDevicesTitle.setVisibility(View.INVISIBLE);
                binding.castDiscoveryChild.deviceList.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onDeviceSelected(MediaRouter.RouteInfo route) {
            // Hidden before switching to the casting page (index 5), so it only appears if the
            // 3-second timer below fires.
            binding.castingChild.retryButton.setVisibility(View.INVISIBLE);
            binding.viewFlipper.setDisplayedChild(5);

            final FragmentActivity activity = getLifecycleActivity();
            if (activity != null && activity instanceof MainActivity) {
                try {
                    // If the current session already reports this application status, the receiver
                    // is already running, so route selection is skipped and the active page is
                    // shown.
                    if (castSession != null &&
                            castSession.getApplicationStatus() != null &&
                                castSession.getApplicationStatus().equals("ezTurns")) {
                        showSessionActive();
                    }
                    else {
                        selectRoute(route);

                        // For example, if the session starts after 1 s and the active page is
                        // shown, the handler is cleared and the button never appears; with no
                        // response within 3000 ms, the retry button becomes visible.
                        handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(this::showSpinner, 3_000);
                    }
                } catch (Exception ex) {
                    // Any failure shows only the exception's simple class name on the error page,
                    // which then dismisses itself after 2.5 s.
                    showError(ex.getClass().getSimpleName());
                }
            }
        }

        private void showSpinner() {
            binding.castingChild.retryButton.setVisibility(View.VISIBLE);
        }
    };
    // Marks the first status push after registering in onStart as the current state rather than a
    // change.
    private boolean initialCall = true;
    // For example, a first call with true only sets signedIn. A later true, meaning the display
    // signed in while the dialog is open, shows the active page and ends the cast session; passing
    // false to endCurrentSession leaves the receiver app running.
    private Callback<Boolean> signInCallback = new Callback<Boolean>() {
        @Override
        public void call(Boolean arg) {
            signedIn = arg;
            if ( !initialCall && arg ) {
                showSessionActive();
                if ( sessionManager != null ) {
                    sessionManager.endCurrentSession(false);
                }
            }
            initialCall = false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        namespace = getString(R.string.cast_namespace);

        // Keeps only the latest list; the code button later picks from it.
        displayCodesCallback = new Callback<List<DisplayCode>>() {
            @Override
            public void call(List<DisplayCode> arg) {
                displayCodes = arg;
            }
        };
        messageCallback = (device, namespace, message) -> handleCastMessage(device, namespace, message);
        castStateListener = new CastStateListener() {
            @Override
            public void onCastStateChanged(int state) {
                // no-op
            }
        };

        try {
            // getSharedInstance can throw when Cast is unavailable on the device; the dialog then
            // works without Cast session handling.
            castContext = CastContext.getSharedInstance(getContext());
        } catch (Exception ignored) {
            castContext = null;
        }

        if (castContext != null) {
            try {
                sessionManager = castContext.getSessionManager();
            } catch (RuntimeException ignored) {
                sessionManager = null;
            }
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The "is_cancelable" argument defaults to true when absent or when no arguments were
        // given.
        Bundle args = getArguments();
        boolean cancelable = true;
        if ( args != null ) {
            cancelable = args.getBoolean("is_cancelable", true);
        }
        setCancelable(cancelable);

        FragmentActivity activity = getLifecycleActivity();
        if ( activity != null ) {
            binding = DisplayWizardBinding.inflate(getLayoutInflater());
            binding.viewFlipper.setDisplayedChild(0);

            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            binding.castDiscoveryChild.deviceList.setLayoutManager(layoutManager);
            // The adapter reports through deviceListener; its discovery is stopped in onDismiss.
            adapter = new CastDeviceAdapter(
                    getLifecycleActivity(), deviceListener);

            binding.castDiscoveryChild.deviceList.setAdapter(adapter);
            binding.selectMethodChild.castButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    binding.viewFlipper.setDisplayedChild(2);
                }
            });
            binding.castDiscoveryChild.backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    binding.viewFlipper.setDisplayedChild(0);
                }
            });
            binding.showCodeChild.backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    binding.viewFlipper.setDisplayedChild(0);
                }
            });

            // Reuses a stored code whose start plus duration is still in the future; with several
            // valid codes, the last one in list order wins. For example, st=1000, du=600000 and
            // now=300000 gives 601000 > 300000, so that code is still valid.
            binding.selectMethodChild.codeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    binding.viewFlipper.setDisplayedChild(1); // show code view
                    DisplayCode code = null;
                    if ( displayCodes != null ) {
                        long now = new Date().getTime();
                        for ( DisplayCode displayCode : displayCodes ) {
                            if ( (displayCode.st + displayCode.du) > now ) {
                                code = displayCode;
                            }
                        }
                    }

                    if ( code != null ) {
                        showCode(code.key);
                    }
                    else {
                        // With no valid code, the page is put into its loading state while
                        // UserDataStore creates a new code; showCode then reveals it.
                        resetStatusViews();
                        UserDataStore.instance.createDisplayCode(new Callback<String>() {
                            @Override
                            public void call(String code) {
                                showCode(code);
                            }
                        });
                    }
                }
            });

            binding.successChild.closeButton.setOnClickListener(this::onCloseClick);
            binding.selectMethodChild.continueButton.setOnClickListener(this::onContinueClick);
            binding.warningChild.backButton.setOnClickListener(this::onBackClick);
            binding.warningChild.doneButton.setOnClickListener(this::onDoneClick);
            binding.castingChild.retryButton.setOnClickListener(this::onHelpClick);

            // One listener serves the settings buttons on both pages.
            View.OnClickListener o = this::onDisplaySettingsClick;
            binding.selectMethodChild.displaySettingsButton.setOnClickListener(o);
            binding.successChild.displaySettingsButton.setOnClickListener(o);

            UserDataStore uds = UserDataStore.instance;
            if ( uds != null ) {
                // Shown only once a display has been started; if UserDataStore.instance is null,
                // the layout's default visibility stays.
                binding.selectMethodChild.displaySettingsButton.setVisibility(uds.isDisplayStarted() ? View.VISIBLE : View.GONE);
            }

            AppUtils.styleView(binding.showCodeChild.codeTitle);
        }

        return binding.getRoot();
    }

    // Hides any previous code and shows the progress indicator, so a stale code is not visible
    // while a new one loads.
    private void resetStatusViews() {
        // make sure they are in the starting state when we start
        binding.showCodeChild.codeTitle.setVisibility(View.INVISIBLE);
        binding.showCodeChild.codeHint.setVisibility(View.INVISIBLE);
        binding.showCodeChild.codeText.setVisibility(View.INVISIBLE);
        binding.showCodeChild.backButton.setVisibility(View.INVISIBLE);
        binding.showCodeChild.progressBar.setVisibility(View.VISIBLE);
        binding.showCodeChild.loadingText.setVisibility(View.VISIBLE);
    }

    private void onCloseClick(View view) {
        dismissAllowingStateLoss();
    }

    // When no display is signed in yet, the warning page (index 3) is shown instead of closing.
    private void onContinueClick(View view) {
        if (!signedIn) {
            binding.viewFlipper.setDisplayedChild(3);
        }
        else {
            dismiss();
        }
    }

    private void onBackClick(View view) {
        binding.viewFlipper.setDisplayedChild(0);
    }

    private void onDoneClick(View view) {
        dismiss();
    }
    private void onHelpClick(View view) {
        binding.viewFlipper.setDisplayedChild(2);
    }

    // Closes first, then posts a tagged event on the default EventBus for whichever subscriber
    // opens display settings.
    private void onDisplaySettingsClick(View view) {
        dismissAllowingStateLoss();
        EventBus.getDefault().post(new TaggedPayload("launch_display_settings"));
    }

    // Whatever page the dialog ended on, MainActivity always receives RESULT_CANCELED with
    // resultCode.
    @Override
    public void onDismiss(DialogInterface dialog) {
        adapter.stopDiscovery();

        FragmentActivity activity = getLifecycleActivity();
        // The instanceof check also fails for null, so a detached fragment skips the report.
        if ( activity instanceof MainActivity) {
            ((MainActivity) activity).onActivityResult(CastDialogFragment.resultCode, Activity.RESULT_CANCELED, null);
        }

        super.onDismiss(dialog);
    }

    // Detaches the listeners added in onResume, so no session events reach a paused dialog.
    @Override
    public void onPause() {
        if (sessionManager != null) {
            sessionManager.removeSessionManagerListener(sessionListener);
        }

        if (castContext != null) {
            castContext.removeCastStateListener(castStateListener);
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (castContext != null) {
            castContext.addCastStateListener(castStateListener);
        }

        if ( sessionManager != null )
        {
            // Capturing the existing session here lets onDeviceSelected detect a receiver that is
            // already running.
            castSession = sessionManager.getCurrentCastSession();
            sessionManager.addSessionManagerListener(sessionListener);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // state is intentionally not saved
    }

    // Builds a message shaped as {"type":"config","data":{"uid":..,"token":..}}. Because both
    // static presets are null, the else branch is the one taken, asking UserDataStore for a fresh
    // display token.
    private void requestConfig() {

        String token = CastDialogFragment.token;
        String uid = CastDialogFragment.uid;
        if ( token != null || uid != null )
        {
            JSONObject msg = new JSONObject();
            JSONObject data = new JSONObject();
            try {
                if (uid != null) {
                    data.put("uid", uid);
                }
                if (token != null) {
                    data.put("token", token);
                }
                msg.put("type", "config");
                msg.put("data", data);
                sendMessage(msg.toString());
            } catch ( JSONException ex ) {
                ex.printStackTrace();
            }
        }
        else {
            UserDataStore.instance.createDisplayToken(this::sendConfig);
        }
    }

    // Nothing is sent when the token is null or no user is signed in.
    private void sendConfig(String token) {
        if (token != null ) {
            JSONObject msg = new JSONObject();
            JSONObject data = new JSONObject();
            FirebaseUser user = AuthHelper.getCurrentUser();
            if (user != null) {
                String uid = user.getUid();
                try {
                    data.put("uid", uid);
                    data.put("token", token);
                    msg.put("type", "config");
                    msg.put("data", data);

                    sendMessage(msg.toString());
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    // Every incoming message ends the session and stops the receiver (true); "ALREADY_SIGNED_IN"
    // additionally switches to the active page first.
    private void handleCastMessage(CastDevice castDevice, String namespace, String message) {
        if ( message.equals("ALREADY_SIGNED_IN")) {
            showSessionActive();
        }
        if (sessionManager != null)
            sessionManager.endCurrentSession(true);
    }

    // Messages are dropped when there is no connected session; the result of the send is not
    // checked.
    private void sendMessage(String message) {
        if (castSession != null && castSession.isConnected()) {
            castSession.sendMessage(namespace, message);
        }

    }

    // Reverses resetStatusViews: the code content becomes visible and the progress indicator and
    // loading text are removed from layout.
    private void showCode(String code) {
        binding.showCodeChild.codeText.setText(code);

        binding.showCodeChild.codeTitle.setVisibility(View.VISIBLE);
        binding.showCodeChild.codeHint.setVisibility(View.VISIBLE);
        binding.showCodeChild.codeText.setVisibility(View.VISIBLE);
        binding.showCodeChild.backButton.setVisibility(View.VISIBLE);

        binding.showCodeChild.progressBar.setVisibility(View.GONE);
        binding.showCodeChild.loadingText.setVisibility(View.GONE);

    }

    // Allows state loss because it runs from a delayed post that may fire after the fragment's
    // state is saved.
    private void dismissSilently() {
        dismissAllowingStateLoss();
    }

    // Cancels the pending retry reveal, so it cannot show over the error page. The dismissal then
    // runs after 2500 ms on the looper of the calling thread.
    private void showError(String s) {
        binding.errorChild.errorTitle.setText(s);
        binding.viewFlipper.setDisplayedChild(6);

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        new Handler().postDelayed(this::dismissSilently, 2_500);
    }

    // Index 4 is the session-active page; cancelling the handler keeps the retry button from
    // appearing later.
    private void showSessionActive() {
        binding.viewFlipper.setDisplayedChild(4);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    // Selecting a Cast route makes the Cast framework start a session, which is reported to
    // SessionListener.onSessionStarted.
    private void selectRoute(MediaRouter.RouteInfo route) {
        MediaRouter.getInstance(requireActivity()).selectRoute(route);
    }

    // Only onSessionStarted and onSessionEnded add behaviour; every other override only delegates
    // to CastSessionAdapter.
    private class SessionListener extends CastSessionAdapter {

        @Override
        public void onSessionStarted(Session session, String status) {
            // Re-reads the current session, since the field may still hold the session captured
            // earlier in onResume.
            castSession = sessionManager.getCurrentCastSession();
            try {
                // The callback must be registered before requestConfig sends, so that the
                // receiver's reply to the config message is handled.
                castSession.setMessageReceivedCallbacks(getString(R.string.cast_namespace), messageCallback);
            } catch (IOException e) {
                messageCallback = null;
            }
            // The token request is asynchronous, so the config message is sent later, from
            // sendConfig.
            requestConfig();

            // Logs a "cast" analytics event for each started session.
            FirebaseAnalytics.getInstance(getContext()).logEvent("cast", null);

            super.onSessionStarted(session, status);
        }

        @Override
        public void onSessionResumed(Session session, boolean wasSuspended) {
            super.onSessionResumed(session, wasSuspended);
        }

        @Override
        public void onSessionStarting(Session session) {
            super.onSessionStarting(session);
        }

        @Override
        public void onSessionStartFailed(Session session, int status) {
            super.onSessionStartFailed(session, status);
        }

        @Override
        public void onSessionEnding(Session session) {
            super.onSessionEnding(session);
        }

        @Override
        public void onSessionEnded(Session session, int status) {
            // Unregisters the namespace callback on the last known session; an IOException is only
            // printed.
            if (castSession != null) {
                try {
                    castSession.removeMessageReceivedCallbacks(getString(R.string.cast_namespace));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            super.onSessionEnded(session, status);
        }

        @Override
        public void onSessionResuming(Session session, String s) {
            super.onSessionResuming(session, s);
        }

        @Override
        public void onSessionResumeFailed(Session session, int status) {
            super.onSessionResumeFailed(session, status);
        }

        @Override
        public void onSessionSuspended(Session session, int reason) {
            super.onSessionSuspended(session, reason);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reset before registering, so the first status push after each start is treated as the
        // initial state.
        initialCall = true;
        UserDataStore uds = UserDataStore.instance;
        if ( uds != null ) {
            uds.addDisplayCodeCallback(displayCodesCallback);
            UserDataStore.instance.addDisplayStatusCallback(signInCallback);
        }
    }

    @Override
    public void onStop() {
        // Mirrors onStart, so UserDataStore stops calling into a stopped dialog.
        UserDataStore uds = UserDataStore.instance;
        if ( uds != null ) {
            uds.removeDisplayCodeCallback(displayCodesCallback);
            UserDataStore.instance.removeDisplayStatusCallback(signInCallback);
        }
        super.onStop();
    }
}
