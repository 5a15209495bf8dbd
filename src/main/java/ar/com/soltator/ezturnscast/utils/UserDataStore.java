/*
 * Keeps an in-memory copy of one signed-in user's turn-queue data from the Firebase Realtime
 * Database and writes changes back to it. The constructor disposes any earlier store and builds
 * references under users/<uid> and the shared system paths. It then asks a cloud function for the
 * server time, and onInitialized attaches listeners that fill the services, windows, gallery,
 * visitor, counter and option maps and pass each change on to registered callbacks or EventBus. A
 * polling Runnable fires onReadyCallback once services, gallery, windows and server time are all
 * present. Write methods mostly build multi-path updateChildren maps so related nodes change
 * together, and dispose detaches what the store attached for itself.
 */
package ar.com.soltator.ezturnscast.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.Pair;

import ar.com.soltator.ezturnscast.App;
import ar.com.soltator.ezturnscast.R;
import ar.com.soltator.ezturnscast.database.AnnouncementEvent;
import ar.com.soltator.ezturnscast.database.CallEvent;
import ar.com.soltator.ezturnscast.database.CheckInInvitation;
import ar.com.soltator.ezturnscast.database.CommandEvent;
import ar.com.soltator.ezturnscast.database.DebugLogEvent;
import ar.com.soltator.ezturnscast.database.DeviceInfo;
import ar.com.soltator.ezturnscast.database.DeviceSystemInfo;
import ar.com.soltator.ezturnscast.database.DisplayCode;
import ar.com.soltator.ezturnscast.database.ServicesNumbers;
import ar.com.soltator.ezturnscast.database.VisitorEvent;

import app.printing.Callback;
import app.printing.RandomStrings;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import markers.AppDialogMarker;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.billing.BillingManager;

import listeners.ChildListenerAdapter;
import listeners.ValueListenerAdapter;

import app.data.FilterSpec;
import app.data.MessageRecord;
import app.data.RenderOptions;
import app.data.ServiceNumberMaps;

/**
 * Only one store is meant to be live. The constructor disposes the previous instance and publishes
 * itself in the static instance field, which dispose clears again. The static helpers
 * getLocalStore and logDebug go through that field and return null or do nothing when it is empty.
 * Maps and lists here are read and written from Firebase, Handler and Timer callbacks. Only
 * pairQueries, windowQueries, servicesCallbacks and serviceCallbacks are touched inside
 * synchronized blocks, and even those are read unguarded in places.
 */
public class UserDataStore implements AppDialogMarker {

    /**
     * Static, but each constructor call fills it from a string resource; before the first store is
     * built it is null. isVoicePlaybackEnabled and createDemoData use it as a key into the options
     * map.
     */
    public static String voicePlaybackPrefKey;
    /**
     * Option key for the text-to-speech language, read by getVoiceLanguage and written by
     * setVoiceLanguageAndGender and createDemoData; like voicePlaybackPrefKey it is null until a
     * store has been constructed.
     */
    public static String voiceLanguagePrefKey;
    /**
     * Default stored under useNameInButton by applyServiceDefaults when a service lacks that key.
     */
    public static final Boolean trueValue = Boolean.TRUE;

    /**
     * Defaults for visitor ID entry: validation 0 (plain text) and a length range of 1 to 32
     * characters. buildDefaultService writes them into new services and applyServiceDefaults fills
     * them into loaded services that lack them.
     */
    public static final Long idValidationNone = 0L;
    public static final Long idMaxLengthDefault = 32L;
    public static final Long idMinLengthDefault = 1L;

    /**
     * checkInMethod codes stored on each service. Off (0) removes a service from check-in lists.
     * Window (1) is what applyServiceDefaults fills in when the key is missing. Queue (2) and
     * ticket (3) are the values getCheckInWindows, getChainedServices and isWindowCheckIn accept.
     */
    public static final Long checkInOff = idValidationNone;
    public static final Long checkInWindow = idMinLengthDefault;
    public static final Long checkInQueue = 2L;
    public static final Long checkInTicket = 3L;

    /**
     * The aliases from here down only re-point to the Long objects defined above. checkInOffMode,
     * idCodeScanOff and idCodeScanDefault are the 0 object; windowCheckInDefault and
     * windowCheckInMode are the 1 object; queueCheckInDefault and queueCheckInMode are the 2
     * object. Because they share objects, == and equals give the same answer when comparing one
     * alias with another.
     */
    public static final Long checkInOffMode = checkInOff;
    public static final Long windowCheckInDefault = checkInWindow;
    public static final Long queueCheckInDefault = checkInQueue;

    public static final Long idCodeScanOff = checkInOffMode;
    public static final Long windowCheckInMode = windowCheckInDefault;
    public static final Long queueCheckInMode = queueCheckInDefault;

    /**
     * Result of getIdCodeScan for a service with no idCodeScan value, meaning scanning is off.
     */
    public static final Long idCodeScanDefault = idCodeScanOff;

    /**
     * The check-in codes under the names the visitor list, the service pages and the kiosk use.
     * Basic is window check-in. Queue and ticket ask for a visitor ID, so they are the two
     * registration methods, and the kiosk shows its form for both.
     */
    public static final Long CHECK_IN_NONE = checkInOff;
    public static final Long CHECK_IN_METHOD_BASIC = checkInWindow;
    public static final Long CHECK_IN_METHOD_REGISTRATION = checkInQueue;
    public static final Long CHECK_IN_METHOD_REGISTRATION_ALT = checkInTicket;
    /**
     * FORM is the same object as REGISTRATION (2) and SCAN the same as REGISTRATION_ALT (3), so a
     * service stored with 2 or 3 matches both names given to its code.
     */
    public static final Long CHECK_IN_METHOD_FORM = checkInQueue;
    public static final Long CHECK_IN_METHOD_SCAN = checkInTicket;

    /**
     * idValidation values, which index R.array.id_input_type: text (no validation, the default),
     * alphanumeric and numeric.
     */
    public static final Long ID_VALIDATION_TEXT = idValidationNone;
    public static final Long ID_VALIDATION_ALPHANUMERIC = 1L;
    public static final Long ID_VALIDATION_NUMERIC = 2L;

    /**
     * idCodeScan values, which index R.array.scan_check_in_id_options_items: off, optional, only.
     */
    public static final Long ID_CODE_SCAN_DISABLED = idCodeScanOff;
    /**
     * OPTIONAL and ONLY borrow the window (1) and queue (2) objects only for their numbers;
     * isIdCodeScanEnabled treats any value other than 0 as on.
     */
    public static final Long ID_CODE_SCAN_OPTIONAL = windowCheckInMode;
    public static final Long ID_CODE_SCAN_ONLY = queueCheckInMode;

    /**
     * The same 1 and 32 that buildDefaultService and applyServiceDefaults write for a visitor ID's
     * length range.
     */
    public static final Long DEFAULT_ID_MIN_LENGTH = idMinLengthDefault;
    public static final Long DEFAULT_ID_MAX_LENGTH = idMaxLengthDefault;

    /**
     * Set by the constructor and cleared by dispose. padToDigits, hasVoiceMessageAudio,
     * allServicesHaveAudio and allWindowsHaveAudio read through this field rather than through
     * this, so they see whichever store is current.
     */
    public static UserDataStore instance = null;

    /**
     * Child listener on the windows node. It is null until the first windows read finishes and is
     * kept so stopWindowsListener can detach it.
     */
    private ChildListenerAdapter windowsListener;
    /**
     * List shared by every invitation listener. Each listenCheckInInvitations call replaces it
     * with an empty list, and the listeners read the field rather than a captured copy, so all of
     * them update whichever list is current.
     */
    private List<CheckInInvitation> checkInInvitations;
    /**
     * Unexpired display codes for this user, built by listenDisplayCodes. Every display code
     * callback receives this same list object. It is null until listenDisplayCodes runs, so a
     * callback added earlier receives null.
     */
    private List<DisplayCode> displayCodes;
    /**
     * Time mark for subscribeNewVisitors. Only visitors with a later timestamp reach a subscriber,
     * and each delivered visitor raises the mark to its own timestamp.
     */
    private long lastEventTime;
    /**
     * Short code for this user, read from shortUID by listenShortUid or set once claimShortUid
     * finds a free candidate.
     */
    private String shortUid;
    /**
     * Runs the 30 s sweep that drops expired visitors. The first listenVisitors call creates it,
     * later calls reuse it, and dispose removes its pending runs.
     */
    private Handler queueCleanupHandler;
    /**
     * Last run/services map read by fetchRunServices; dispose sets it back to null.
     */
    private Map<String, Long> runningServices;
    /**
     * Millisecond time from funGetTimestamp, or the device clock if that call fails. It is null
     * until fetchServerTime completes, and the ready check waits for it. listenCommands and
     * listenDisplayStatus start their queries at this value so older children are skipped, and
     * migrateServices measures its five-day window from it.
     */
    private Long serverTime;
    /**
     * Handler that runs the keep-alive loop; created on the first startKeepAlive call.
     */
    private Handler keepAliveHandler;
    /**
     * Child listener on services, kept so stopServicesListener can detach it; null until the first
     * services read finishes.
     */
    private ChildListenerAdapter servicesListener;
    /**
     * Turns true once any child is seen under ds, and nothing in this class sets it back to false.
     * isDisplayStarted reports it.
     */
    private boolean displayStatusLoaded = false;
    /**
     * Copies of run/services and run/customers keyed by service prefix, kept current by
     * listenRunCounters. callNextNumber takes run/services as the last called number and adds one;
     * createVisitorEvent takes run/customers as the last issued visitor number and adds one.
     */
    private final Map<String, Long> serviceCounters = new HashMap<>();
    private final Map<String, Long> customerCounters = new HashMap<>();
    /**
     * Per window, per service entry maps built by parseWindowEntries. Keys starting with _ are
     * left out and a bare number n becomes {number: n}. It is null until the first windows read,
     * and that read is one of the ready conditions.
     */
    private Map<String, Map<String, Map<String, Object>>> windowsData = null;
    /**
     * The same windows with every child kept, including administrative _ keys such as _audio and
     * _data, which allWindowsHaveAudio checks.
     */
    private Map<String, Map<String, Object>> windowsRaw = null;
    /**
     * YouTube video ids taken from config: the one to play and the one the user turned off. Either
     * is null when its node is missing or not a string.
     */
    private String ytVideoId = null;
    private String disabledYtVideoId = null;
    /**
     * Gallery slides keyed by child key. It is null until the first gallery read, which the ready
     * check waits for.
     */
    private Map<String, Map<String, Object>> galleryData = null;
    /**
     * Services keyed by prefix, each with defaults filled in by applyServiceDefaults. It is null
     * until the first services read and is then created even when no services exist.
     */
    private Map<String, Map<String, Object>> servicesData = null;
    /**
     * Set once the ready check passes and cleared by dispose; the ready Runnable checks it so the
     * ready work runs only once.
     */
    private boolean initialized = false;
    /**
     * Schema version read by fetchDbVersion. It stays 0 until then, and migrateServices treats 0
     * as the legacy layout.
     */
    private Long dbVersion = 0L;
    /**
     * listenVisitorExpiry replaces this with visitorsExpiryTimeSecs on every change, or resets it
     * to 86400 when that node is missing or not a Long.
     */
    private long visitorExpirySeconds = 86400L;    // default is 24h
    /**
     * Cleared by dispose so the keep-alive loop stops rescheduling itself.
     */
    private boolean keepAliveActive = true;
    /**
     * Called with null on registration and each time the announcements map changes.
     */
    private final List<Callback<Void>> refreshCallbacks = new LinkedList<>();
    /**
     * Announcements keyed by their database key, as filled by announcementListener.
     */
    private final Map<String, AnnouncementEvent> announcements = new HashMap<>();
    /**
     * Current announcements query, replaced each time listenAnnouncements runs.
     */
    private Query announcementQuery = null;
    /**
     * Keeps announcements in step with users/<uid>/announcements. Each event gets its child key in
     * eventKey so later writes such as updateAnnouncement and deleteAnnouncement can address it.
     */
    private final ChildEventListener announcementListener = new ChildListenerAdapter() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String prevChildKey) {
            AnnouncementEvent event = dataSnapshot.getValue(AnnouncementEvent.class);
            if (event != null) {
                event.eventKey = dataSnapshot.getKey();
                announcements.put(event.getEventKey(), event);
                notifyAnnouncementsChanged();
            }
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String prevChildKey) {
            // Unlike onChildAdded, a changed child that no longer parses is still stored, as a
            // null value under its key, and the callbacks still fire.
            String key = dataSnapshot.getKey();
            AnnouncementEvent event = dataSnapshot.getValue(AnnouncementEvent.class);
            if (event != null) {
                event.eventKey = key;
            }
            announcements.put(key, event);
            notifyAnnouncementsChanged();
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            // Callbacks fire only if the key was actually present, so removals of children never
            // loaded stay silent.
            AnnouncementEvent event = announcements.remove(dataSnapshot.getKey());
            if (event != null) {
                notifyAnnouncementsChanged();
            }
        }
    };
    /**
     * Whole-services callbacks; guarded by its own monitor because the services listener and
     * add/remove can interleave.
     */
    private final List<Callback<Map<String, Map<String, Object>>>> servicesCallbacks = new LinkedList<>();
    /**
     * Callbacks for one service each, keyed by prefix. onChildRemoved drops a service's whole list
     * when that service is deleted.
     */
    private final Map<String, List<Callback<Map<String, Object>>>> serviceCallbacks = new HashMap<>();
    /**
     * Latest (call, visitor) pair per (window, service) key, read by getCallPair and
     * forwardToService.
     */
    Map<Pair<String, String>, Pair<CallEvent, VisitorEvent>> callPairs = new HashMap<>();
    /**
     * One CallEventListener per (window, service) pair, created on demand by pairVisitorListener
     * so that the same object can later be handed to removeEventListener.
     */
    Map<Pair<String, String>, ChildEventListener> pairListeners = new HashMap<>();
    /**
     * Latest (call, visitor) pair per window; subscribeToCall sends its entry to a new subscriber
     * right away.
     */
    Map<String, Pair<CallEvent, VisitorEvent>> latestCallPairs = new HashMap<>();
    /**
     * One PrefixedCallListener per window, cached by windowVisitorListener for the same reason as
     * pairListeners.
     */
    Map<String, ChildEventListener> prefixListeners = new HashMap<>();
    /**
     * Called with (playing id, disabled id) whenever either YouTube id changes, and once on
     * registration.
     */
    private final List<Callback<Pair<String, String>>> ytVideoCallbacks = new LinkedList<>();
    private final List<Callback<Map<String, Map<String, Object>>>> galleryCallbacks = new LinkedList<>();
    private final List<Callback<Void>> countersCallbacks = new LinkedList<>();
    /**
     * Package-visible list of callbacks that receive the windows map after extractLongValues has
     * filtered it; called when a window is added or removed.
     */
    List<Callback<Map<String, Map<String, Long>>>> windowCountCallbacks = new LinkedList<>();
    /**
     * Per-window child listeners attached by listenWindows, kept so onChildRemoved and dispose can
     * detach them.
     */
    private final Map<String, WindowChildListener> windowListeners = new HashMap<>();
    /**
     * One call query per window, created by listenWindows; subscribeToCall accepts subscribers
     * only for windows found here.
     */
    private final Map<String, Query> windowQueries = new HashMap<>();
    /**
     * Subscribers per window name, added by subscribeToCall and removed from every window by
     * removeCallSubscriber.
     */
    final Map<String, Set<Callback<Pair<CallEvent, VisitorEvent>>>> callSubscribers = new HashMap<>();
    /**
     * One call query per (window, service) pair. listenServices and listenWindows both add
     * entries, and this map is also their lock, so one pair never gets two queries.
     */
    private final Map<Pair<String, String>, Query> pairQueries = new HashMap<>();
    /**
     * Subscribers per (window, service) pair, added by subscribeToPair and removed from every pair
     * by removePairSubscriber.
     */
    final Map<Pair<String, String>, Set<Callback<Pair<?, ?>>>> pairSubscribers = new HashMap<>();
    /**
     * Package-visible list of callbacks that listenConnectionState calls with each change of the
     * connection flag.
     */
    List<Callback<Boolean>> connectionCallbacks = new LinkedList<>();
    /**
     * Called with displayStatusLoaded on registration and when a new status child arrives.
     */
    private final List<Callback<Boolean>> displayStatusCallbacks = new LinkedList<>();
    private final List<Callback<Map<String, Object>>> globalCallbacks = new LinkedList<>();
    private final List<Callback<Map<String, Object>>> optionsCallbacks = new LinkedList<>();
    /**
     * Child listener per invitation callback, so removeInvitationCallback can detach the one that
     * belongs to a given callback.
     */
    private Map<Callback<List<CheckInInvitation>>, ChildEventListener> invitationListeners = new HashMap<>();
    private List<Callback<List<DisplayCode>>> displayCodeCallbacks = new LinkedList<>();
    /**
     * Child listener per new-visitor callback, used by removeNewVisitorListener.
     */
    private Map<Callback<VisitorEvent>, ChildEventListener> newVisitorListeners = new HashMap<>();
    /**
     * Called with the prefix of a service whose open-visitor list changed, and with null on
     * registration.
     */
    private List<Callback<String>> prefixCallbacks = new LinkedList<>();
    /**
     * Open visitors keyed by event key: only those without ct (completion time) whose timestamp is
     * inside the expiry window.
     */
    private Map<String, VisitorEvent> visitorEvents = new HashMap<>();
    /**
     * Keeps visitorEvents limited to visitors that are not yet completed, and tells prefix
     * callbacks which service changed.
     */
    private final ChildEventListener visitorListener = new ChildListenerAdapter() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String prevChildKey) {
            VisitorEvent visitorData = dataSnapshot.getValue(VisitorEvent.class);
            // Visitors that already carry ct when first seen are ignored, so reloading the query
            // does not bring completed visitors back.
            if (visitorData != null && visitorData.ct == null) {
                visitorData.eventKey = dataSnapshot.getKey();
                visitorEvents.put(visitorData.eventKey, visitorData);
                notifyPrefixChanged(visitorData.servicePrefix);
            }
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String prevChildKey) {
            // Only visitors already held are checked, so a change to one that never entered the
            // map is ignored; a visitor is dropped once ct appears.
            String key = dataSnapshot.getKey();
            VisitorEvent visitor = visitorEvents.get(key);
            if (visitor != null) {
                VisitorEvent visitorData = dataSnapshot.getValue(VisitorEvent.class);
                if (visitorData != null && visitorData.ct != null) {
                    // Completed: remove
                    visitorEvents.remove(key);
                    notifyPrefixChanged(visitor.servicePrefix);
                }
            }
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            VisitorEvent visitor = visitorEvents.remove(dataSnapshot.getKey());
            if (visitor != null) {
                notifyPrefixChanged(visitor.servicePrefix);
            }
        }
    };
    /**
     * Current visitor query, replaced by each listenVisitors call.
     */
    private Query visitorQuery = null;
    /**
     * Removal actions queued by keepValueListener and keepChildListener; dispose runs each one
     * once and then empties the list.
     */
    private final List<Runnable> listenerDetachers = new LinkedList<>();

    /**
     * Database root reference. It is final and set in the constructor, so the null checks on it in
     * other methods cannot fail in practice.
     */
    private final DatabaseReference databaseRoot;
    /**
     * Signed-in user passed to the constructor; package-visible for the listener classes.
     */
    final FirebaseUser currentUser;
    /**
     * Contents of /global. It is final, and listenGlobalData rewrites its contents in place, so
     * callbacks that keep the map see updates.
     */
    private final Map<String, Object> globalData;
    /**
     * Contents of config/options. listenOptions rewrites it in place, createDemoData adds defaults
     * to this same object before writing it back, and dispose swaps in an empty map.
     */
    private Map<String, Object> optionsData;
    /**
     * Raw Callback run with null once the ready check passes.
     */
    private final Callback onReadyCallback;
    /**
     * BillingManager made with the app context, exposed through getLocalStore and destroyed by
     * dispose.
     */
    private final BillingManager localStore;

    // References
    private final DatabaseReference globalRef;
    /**
     * Parent of every user node; claimShortUid queries it by shortUID to find users already
     * holding a code.
     */
    private final DatabaseReference usersRef;
    /**
     * users/<uid>, package-visible for the listener classes; createVisitorEvent,
     * createCustomerInTransaction and the counter setters write relative to it.
     */
    final DatabaseReference userRef;
    private final DatabaseReference configRef;
    private final DatabaseReference callsRef;
    private final DatabaseReference customersRef;
    private final DatabaseReference announcementsRef;
    private final DatabaseReference invitationsRef;
    /**
     * Invitations in system/tokens/check_in_invitations whose uid child equals this user's id.
     */
    private final Query invitationsQuery;
    private final DatabaseReference displayCodesRef;
    /**
     * Display codes in system/tokens/display_codes whose uid child equals this user's id.
     */
    private final Query displayCodesQuery;
    private final DatabaseReference commandsRef;
    private final DatabaseReference optionsRef;
    private final DatabaseReference windowsRef;
    private final DatabaseReference servicesRef;
    private final DatabaseReference galleryRef;
    private final DatabaseReference ytVideoIdRef;
    private final DatabaseReference disabledYtVideoIdRef;
    private final DatabaseReference debugLevelRef;
    private final DatabaseReference visitorsExpiryRef;
    private final DatabaseReference shortUidRef;
    private final DatabaseReference displayStatusRef;
    private final DatabaseReference runRef;
    /**
     * user_search/<uid>/ka, which startKeepAlive stamps with the server time every two minutes.
     */
    private final DatabaseReference keepAliveRef;
    /**
     * external/visitors, under which sendDisplayNotification writes an nt node per visitor uid.
     */
    private final DatabaseReference externalVisitorsRef;
    /**
     * Parents of reception and display login records, written by createReceptionLogin and
     * createDisplayLogin keyed by code.
     */
    private final DatabaseReference receptionLoginsRef;
    private final DatabaseReference displayLoginsRef;

    //************************************************************************************
    // Basics
    //************************************************************************************

    public UserDataStore(FirebaseUser user, Callback onReadyCallback) {
        new LinkedList<>();
        new HashMap<>();
        new HashMap<>();
        // FirebaseDatabase.getInstance is the default app's database, shared with every other user
        // of it in the process.
        databaseRoot = FirebaseDatabase.getInstance().getReference();
        currentUser = user;
        globalData = new HashMap<>();
        optionsData = new HashMap<>();
        // The earlier store is disposed before this one becomes instance. dispose sets instance to
        // null, so the assignment below must come after it, and the old store's listeners,
        // keep-alive loop and EventBus registration stop before the new ones start.
        UserDataStore previous = instance;
        if (previous != null) {
            previous.dispose();
        }
        instance = this;
        this.onReadyCallback = onReadyCallback;
        // Built before loadSubscription so getLocalStore has a value as early as possible.
        localStore = new BillingManager(App.getAppContext());

        // Needs only FirebaseFunctions, so it can run before any database reference is built.
        loadSubscription();

        // These static keys are filled before any listener runs, since option lookups and
        // createDemoData use them.
        voicePlaybackPrefKey = App.getAppContext().getString(R.string.pref_voice_playback_key);
        voiceLanguagePrefKey = App.getAppContext().getString(R.string.pref_voice_language_key);

        // Database references
        DatabaseReference rootRef = databaseRoot.getRoot();
        // user must be non-null: getUid is called on it here, even though later methods still test
        // currentUser for null.
        String userId = user.getUid();
        globalRef = rootRef.child("global");
        usersRef = rootRef.child("users");
        userRef = usersRef.child(userId);
        configRef = userRef.child("config");

        // These string paths resolve to the same locations as the chained child calls used for the
        // references further down.
        callsRef = rootRef.child("users/" + userId + "/events/calls");
        customersRef = rootRef.child("users/" + userId + "/events/customers");
        announcementsRef = rootRef.child("users/" + userId + "/announcements");
        String tokenRef = "system/tokens/";
        invitationsRef = rootRef.child(tokenRef + "check_in_invitations");
        // Filtering on uid lets this user read its own invitations from a node shared by all
        // users.
        invitationsQuery = invitationsRef
                .orderByChild("uid")
                .equalTo(userId);
        displayCodesRef = rootRef.child(tokenRef + "display_codes");
        displayCodesQuery = displayCodesRef
                .orderByChild("uid")
                .equalTo(userId);
        commandsRef = rootRef.child("users/" + userId + "/events/commands");
        rootRef.child("users_/" + userId + "/events/debug");
        optionsRef = userRef.child("config/options");
        windowsRef = userRef.child("windows");
        userRef.child("windowz");
        userRef.child("run");
        servicesRef = userRef.child("services");
        // The chained child calls give users/<uid>/config/gallery and its sibling config entries,
        // the same nodes configRef leads to.
        galleryRef = rootRef.child("users").child(userId).child("config").child("gallery");
        ytVideoIdRef = rootRef.child("users").child(userId).child("config").child("ytVideoId");
        disabledYtVideoIdRef = rootRef.child("users").child(userId).child("config").child("disabledYTVideoId");
        debugLevelRef = rootRef.child("users").child(userId).child("config").child("debugLevel");
        visitorsExpiryRef = rootRef.child("users").child(userId).child("config").child("visitorsExpiryTimeSecs");
        shortUidRef = rootRef.child("users").child(userId).child("shortUID");
        displayStatusRef = rootRef.child("users").child(userId).child("ds");
        runRef = rootRef.child("users").child(userId).child("run");
        // The keep-alive stamp lives outside users/<uid>, under user_search.
        keepAliveRef = rootRef.child("user_search").child(userId).child("ka");
        externalVisitorsRef = rootRef.child("external").child("visitors");
        receptionLoginsRef = rootRef.child("system").child("tokens").child("reception_logins");
        displayLoginsRef = rootRef.child("system").child("tokens").child("display_logins");

        // Wait until the initial data is loaded
        Handler h = new Handler();
        // new Handler() binds to the constructing thread's Looper, so the constructor must run on
        // a thread that has one. This Runnable polls every 250 ms until services, gallery and
        // windows data and serverTime are all set. Then it runs once: it writes any missing _data
        // markers with markWindowsData, registers with EventBus so onCallNumberEvent starts
        // receiving FilterSpec events, and fires onReadyCallback with null. If one of the four
        // never arrives, it keeps polling.
        h.post(new Runnable() {
            @Override
            public void run() {
                if (!initialized &&
                        (servicesData != null) &&
                        (galleryData != null) &&
                        (windowsData != null) &&
                        (serverTime != null)) {
                    // Setting initialized here makes the condition above false on any later run,
                    // so the ready work is done once.
                    initialized = true;
                    markWindowsData();
                    EventBus.getDefault().register(UserDataStore.this);
                    if (UserDataStore.this.onReadyCallback != null) {
                        UserDataStore.this.onReadyCallback.call(null);
                    }
                } else {
                    h.postDelayed(this, 250L);
                }
            }
        });
        // Start listeners
        fetchServerTime().addOnCompleteListener(task -> onInitialized(task));
    }

    /**
     * Calls funQuerySub. When the result is a HashMap it is cached in Settings.instance, if that
     * exists, and posted as a sticky RenderOptions event so EventBus subscribers that register
     * later still get the latest. If the call fails, getResult inside continueWith throws, which
     * only marks the chained task unsuccessful, and the else branch drops the exception.
     * listenCommands calls this again on each refreshBilling command.
     */
    private void loadSubscription() {
        FirebaseFunctions.getInstance()
                .getHttpsCallable("funQuerySub")
                .call()
                .continueWith(task -> task.getResult().getData())
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        Object data = task.getResult();
                        if (data instanceof HashMap) {
                            HashMap map = (HashMap) data;
                            Settings s = Settings.instance;
                            if (s != null) {
                                s.setCachedSubscriptionQuery(map);
                            }
                            RenderOptions options = new RenderOptions(map);
                            EventBus.getDefault().postSticky(options);
                        }
                    } else {
                        Exception e = task.getException();
                        if (e != null) {
                            e.getMessage();
                        }
                    }
                });
    }

    /**
     * Copies each outer entry into a new two-level map, keeping only inner values that are Long
     * and whose keys do not start with _. For example {W1: {A: 7, _audio: 3, B: "x"}} gives {W1:
     * {A: 7}}. Every outer key stays, so a window with nothing to keep maps to an empty map. The
     * source maps are left unchanged.
     */
    private static <T> Map<String, Map<String, Long>> extractLongValues(Map<String, Map<String, T>> original) {
        Map<String, Map<String, Long>> targetMap = new HashMap<>();
        Iterator<Map.Entry<String, Map<String, T>>> outer = original.entrySet().iterator();
        while (outer.hasNext()) {
            Map.Entry<String, Map<String, T>> e = outer.next();
            String k = e.getKey();
            Map<String, T> srcInner = e.getValue();
            Map<String, Long> dstInner = new HashMap<>();
            Iterator<Map.Entry<String, T>> inner = srcInner.entrySet().iterator();
            while (inner.hasNext()) {
                Map.Entry<String, T> ie = inner.next();
                String ik = ie.getKey();
                T iv = ie.getValue();
                if (iv instanceof Long && !ik.startsWith("_")) {
                    dstInner.put(ik, (Long) iv);
                }
            }
            targetMap.put(k, dstInner);
        }
        return targetMap;
    }

    /**
     * Called synchronously from the announcement listener on the database callback thread.
     */
    private void notifyAnnouncementsChanged() {
        Iterator<Callback<Void>> i = refreshCallbacks.iterator();
        while (i.hasNext()) {
            Callback<Void> cb = i.next();
            cb.call(null);
        }
    }

    /**
     * Passes the changed service prefix to each prefix callback; the sweep and the visitor
     * listener call it.
     */
    private void notifyPrefixChanged(String servicePrefix) {
        Iterator<Callback<String>> i = prefixCallbacks.iterator();
        while (i.hasNext()) {
            Callback<String> cb = i.next();
            cb.call(servicePrefix);
        }
    }

    /**
     * Clears announcements and re-creates the query ordered by timestamp starting at 0, so the new
     * listener's first run of onChildAdded rebuilds the map. Children whose timestamp sorts before
     * 0, including those without one, are left out.
     */
    private void listenAnnouncements() {
        if ((databaseRoot != null) && (currentUser != null) && (customersRef != null)) {
            AppUtils.cutoffMillis(visitorExpirySeconds);
            if (announcementQuery != null) {
                announcementQuery.removeEventListener(visitorListener);
            }
            announcements.clear();
            announcementQuery = announcementsRef.orderByChild("timestamp")
                    .startAt(0.0);
            announcementQuery.addChildEventListener(announcementListener);
        }
    }

    /**
     * Resolves to the newest visitor whose sn equals prefix plus number; for example "A" and 12
     * give "A12". A 2 s timer races the query and whichever finishes first sets the result. The
     * result is set with trySetResult because TaskCompletionSource.setResult throws once the task
     * is complete. A timeout, a cancellation or no match all resolve to null instead of failing.
     */
    private Task<VisitorEvent> findVisitorBySerial(String servicePrefix, Long serialNumber) {
        TaskCompletionSource<VisitorEvent> result = new TaskCompletionSource<>();
        Task<VisitorEvent> retVal = result.getTask();

        // The serial is prefix plus number, matching the sn field that the lookup below filters
        // on.
        String serialNO = servicePrefix + serialNumber.toString();
        // java.util.Timer runs its task on its own thread, so the timeout may complete the task
        // off the main thread. The timer cancels itself inside its task so that thread ends.
        Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                t.cancel();
                if (!retVal.isComplete()) {
                    result.trySetResult(null);
                }
            }
        }, 2_000L);

        // Children that tie on sn are ordered by key, and push keys grow over time, so
        // limitToLast(1) keeps the one most recently pushed.
        Query q = customersRef.orderByChild("sn")
                .equalTo(serialNO)
                .limitToLast(1);

        q.addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            for (DataSnapshot d : dataSnapshot.getChildren()) {
                                VisitorEvent visitor = d.getValue(VisitorEvent.class);
                                if (visitor != null) {
                                    visitor.eventKey = d.getKey();
                                }
                                if (!retVal.isComplete()) {
                                    result.trySetResult(visitor);
                                }
                            }
                        } else {
                            if (!retVal.isComplete()) {
                                result.trySetResult(null);
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        t.cancel();
                        q.removeEventListener(this);
                        if (!retVal.isComplete()) {
                            result.trySetResult(null);
                        }
                    }
                }
        );

        return retVal;
    }

    /**
     * Watches commands whose timestamp is at or after serverTime, so commands from before this
     * session are skipped; limitToLast(1) keeps only the newest. A refreshBilling command reloads
     * the subscription and other types are ignored. serverTime must already be set, which
     * onInitialized does before calling this.
     */
    private void listenCommands() {
        if ((databaseRoot != null) && (currentUser != null) && (commandsRef != null)) {
            final ChildListenerAdapter l = new ChildListenerAdapter() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    CommandEvent commandEvent = dataSnapshot.getValue(CommandEvent.class);
                    if ((commandEvent != null) && commandEvent.type.equals("refreshBilling")) {
                        loadSubscription();
                    }
                }
            };
            // longValue unboxes serverTime, so this runs only after fetchServerTime has produced a
            // value.
            Query commandsQuery = commandsRef.orderByChild("timestamp").startAt(serverTime.longValue())
                    .limitToLast(1);
            commandsQuery.addChildEventListener(keepChildListener(commandsQuery, l));
        }
    }

    /**
     * .info/connected is the client's own connection flag, reported at once and again on every
     * connect and disconnect. Each value goes to every connection callback, and keepValueListener
     * lets dispose detach the listener.
     */
    private void listenConnectionState() {
        DatabaseReference connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        connectedRef.addValueEventListener(keepValueListener(connectedRef, new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        boolean connected = dataSnapshot.getValue(Boolean.class);
                        for (Callback<Boolean> cb : connectionCallbacks) {
                            cb.call(connected);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError ex) {
                    }
                }));
    }

    /**
     * Reads config/debugLevel, where a missing or non-Long value means 0. The level is stored on
     * App with setTurns, and writeDebugEvent reads it back with getTurns and writes debug events
     * only while it is above 0.
     */
    private void listenDebugLevel() {
        if (debugLevelRef != null) {
            debugLevelRef.addValueEventListener(keepValueListener(debugLevelRef,
                    new ValueListenerAdapter() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            Object obj = dataSnapshot.getValue();
                            int logLevel = 0;
                            if (obj instanceof Long) {
                                logLevel = ((Long) obj).intValue();
                            }
                            App.getInstance().setTurns(logLevel);
                        }
                    }
            ));
        }
    }

    /**
     * Two queries on ds. The first reports only status children with ts at or after serverTime,
     * and only these wake displayStatusCallbacks. The second watches the newest key whatever its
     * time and sets the flag without calling anyone, so a display that reported before this
     * session still counts as started for isDisplayStarted.
     */
    private void listenDisplayStatus() {
        if ((databaseRoot != null) && (currentUser != null) && (displayStatusRef != null)) {
            ChildListenerAdapter l = new ChildListenerAdapter() {
                @Override
                public void onChildAdded(DataSnapshot snapshot, String previousChildKey) {
                    displayStatusLoaded = true;
                    for (Callback<Boolean> cb : displayStatusCallbacks) {
                        cb.call(displayStatusLoaded);
                    }
                }
            };
            Query statusQuery = displayStatusRef.orderByChild("ts")
                    .startAt(serverTime.longValue())
                    .limitToLast(1);
            statusQuery.addChildEventListener(keepChildListener(statusQuery, l));

            // Get the last child to determine loaded status
            Query latestStatusQuery = displayStatusRef.orderByKey().limitToLast(1);
            latestStatusQuery.addChildEventListener(keepChildListener(latestStatusQuery, new ChildListenerAdapter() {
                @Override
                public void onChildAdded(DataSnapshot snapshot, String previousChildKey) {
                    displayStatusLoaded = true;
                }
            }));
        }
    }

    /**
     * Mirrors /global into globalData. The map is cleared and refilled in place rather than
     * replaced, so a node deleted on the server empties it, and callbacks get the same map object
     * each time.
     */
    private void listenGlobalData() {
        if ((databaseRoot != null) && (currentUser != null) && (globalRef != null)) {
            ValueEventListener ve = new ValueEventListener() {
                @SuppressWarnings("unchecked")
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Map<String, Object> global = (Map<String, Object>) dataSnapshot.getValue();
                    globalData.clear();
                    if (global != null) {
                        globalData.putAll(global);
                    }
                    for (Callback<Map<String, Object>> cb : globalCallbacks) {
                        cb.call(globalData);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            };
            globalRef.addValueEventListener(keepValueListener(globalRef, ve));
        }
    }

    /**
     * Mirrors config/options into optionsData the same way; getters such as getThemeColor or
     * getTurnDigitsSetting read from it, so they return defaults until the first value arrives.
     */
    private void listenOptions() {
        if ((databaseRoot != null) && (currentUser != null) && (optionsRef != null)) {
            ValueEventListener ve = new ValueEventListener() {
                @SuppressWarnings("unchecked")
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Map<String, Object> options = (Map<String, Object>) dataSnapshot.getValue();
                    optionsData.clear();
                    if (options != null) {
                        optionsData.putAll(options);
                    }
                    for (Callback<Map<String, Object>> cb : optionsCallbacks) {
                        cb.call(optionsData);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            };
            optionsRef.addValueEventListener(keepValueListener(optionsRef, ve));
        }
    }

    /**
     * Mirrors run/services and run/customers child by child. onChildChanged reuses onChildAdded,
     * so an update simply overwrites. Every add, change or removal on either node calls all
     * counter callbacks with null, and they read the new values back through getServiceCounters or
     * getCustomerCounters.
     */
    private void listenRunCounters() {
        if ((databaseRoot != null) && (currentUser != null)) {
            runRef.child("services").addChildEventListener(keepChildListener(runRef.child("services"),
                    new ChildListenerAdapter() {
                        @Override
                        public void onChildAdded(DataSnapshot dataSnapshot, String prevChildKey) {
                            String k = dataSnapshot.getKey();
                            if (k != null) {
                                Long v = dataSnapshot.getValue(Long.class);
                                serviceCounters.put(k, v);
                                for (Callback<Void> cb : countersCallbacks) {
                                    cb.call(null);
                                }
                            }
                        }

                        @Override
                        public void onChildChanged(DataSnapshot dataSnapshot, String prevChildKey) {
                            onChildAdded(dataSnapshot, prevChildKey);
                        }

                        @Override
                        public void onChildRemoved(DataSnapshot dataSnapshot) {
                            String key = dataSnapshot.getKey();
                            serviceCounters.remove(key);
                            for (Callback<Void> cb : countersCallbacks) {
                                cb.call(null);
                            }
                        }
                    }));

            runRef.child("customers").addChildEventListener(keepChildListener(runRef.child("customers"),
                    new ChildListenerAdapter() {
                        @Override
                        public void onChildAdded(DataSnapshot dataSnapshot, String prevChildKey) {
                            String k = dataSnapshot.getKey();
                            if (k != null) {
                                Long v = dataSnapshot.getValue(Long.class);
                                customerCounters.put(k, v);
                                for (Callback<Void> cb : countersCallbacks) {
                                    cb.call(null);
                                }
                            }
                        }

                        @Override
                        public void onChildChanged(DataSnapshot dataSnapshot, String prevChildKey) {
                            onChildAdded(dataSnapshot, prevChildKey);
                        }

                        @Override
                        public void onChildRemoved(DataSnapshot dataSnapshot) {
                            String key = dataSnapshot.getKey();
                            customerCounters.remove(key);
                            for (Callback<Void> cb : countersCallbacks) {
                                cb.call(null);
                            }
                        }
                    }));
        }
    }

    /**
     * Reads services once, fills servicesData with defaults applied, and then attaches a child
     * listener. That listener also replays every existing child as onChildAdded, so each service
     * goes through applyServiceDefaults a second time and the callbacks fire for each one.
     * servicesData is created even when the node is empty, which is what the ready check waits
     * for.
     */
    @SuppressWarnings("unchecked")
    private void listenServices() {
        if ((databaseRoot != null) && (currentUser != null)) {
            servicesRef.addListenerForSingleValueEvent(new ValueListenerAdapter() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Map<String, Map<String, Object>> services =
                            (Map<String, Map<String, Object>>) dataSnapshot.getValue();
                    if (servicesData == null) {
                        servicesData = new HashMap<>();
                    }
                    if (services != null) {
                        for (Map.Entry<String, Map<String, Object>> s : services.entrySet()) {
                            applyServiceDefaults(s.getKey(), s.getValue());
                        }
                    }
                    servicesRef.addChildEventListener(
                            servicesListener = new ChildListenerAdapter() {
                        @Override
                        public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                            String key = dataSnapshot.getKey();
                            if (key != null) {
                                Map<String, Object> sdata = (Map<String, Object>) dataSnapshot.getValue();
                                applyServiceDefaults(key, sdata);

                                // Listen for service calls in each window
                                synchronized (pairQueries) {
                                    // For each known window, one call query per (window, service)
                                    // pair is opened, filtering calls on wise = window_service,
                                    // for example W1_A, and keeping the latest. listenWindows does
                                    // the same from the window side; the containsKey check under
                                    // the shared lock stops the two from opening a second query
                                    // for the same pair.
                                    Map<String, Map<String, Map<String, Object>>> wnds = getWindowsData();
                                    if (wnds != null) {
                                        for (String wnd : wnds.keySet()) {
                                            Pair<String, String> ws = new Pair<>(wnd, key);
                                            if (!pairQueries.containsKey(ws)) {
                                                Query q = callsRef.orderByChild("wise")
                                                        .equalTo(wnd + "_" + key)
                                                        .limitToLast(1);
                                                q.addChildEventListener(pairVisitorListener(wnd, key));
                                                pairQueries.put(ws, q);
                                            }
                                        }
                                    }
                                }

                                synchronized (servicesCallbacks) {
                                    for (Callback<Map<String, Map<String, Object>>> cb : servicesCallbacks) {
                                        cb.call(servicesData);
                                    }
                                }
                                // Notify callbacks
                                if (serviceCallbacks.containsKey(key)) {
                                    synchronized (serviceCallbacks) {
                                        for (Callback<Map<String, Object>> cb : serviceCallbacks.get(key)) {
                                            cb.call(servicesData.get(key));
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
                            onChildAdded(dataSnapshot, previousChildName);
                        }

                        @Override
                        public void onChildRemoved(DataSnapshot dataSnapshot) {
                            // Drops the service's callbacks, deletes that service's open visitors
                            // from the database with clearServiceVisitors, removes it from
                            // servicesData and closes every pair query for it. pairVisitorListener
                            // returns the cached listener for the pair, the same object that was
                            // added, so removeEventListener can match it.
                            String key = dataSnapshot.getKey();
                            List<Callback<Map<String, Object>>> cbList = serviceCallbacks.get(key);
                            if (cbList != null) {
                                serviceCallbacks.remove(key);
                            }
                            clearServiceVisitors(key);
                            servicesData.remove(key);
                            synchronized (pairQueries) {
                                Iterator<Pair<String, String>> i = pairQueries.keySet().iterator();
                                while (i.hasNext()) {
                                    Pair<String, String> p = i.next();
                                    if (p.second.equals(key)) {
                                        pairQueries.get(p).removeEventListener(pairVisitorListener(p.first, p.second));
                                        i.remove();
                                    }
                                }
                            }

                            synchronized (servicesCallbacks) {
                                for (Callback<Map<String, Map<String, Object>>> cb : servicesCallbacks) {
                                    cb.call(servicesData);
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    //************************************************************************************
    // Infrastructure
    //************************************************************************************

    public static Map<String, Object> buildDefaultService(Context mContext) {
        // Used for new services such as the demo one. It sets some of the keys
        // applyServiceDefaults fills, with idLabel and idMessage taken from resources instead of
        // fixed text. checkInMethod is not set, so applyServiceDefaults sets it to window check-in
        // (1) when the service is read back.
        Map<String, Object> service = new HashMap<>();
        service.put("color", "#C5CAE9");
        service.put("idLabel",
                mContext.getResources().getString(R.string.service_id_label_default));
        service.put("useNameInButton", Boolean.TRUE);
        service.put("idValidation", idValidationNone);
        service.put("idMinLength", idMinLengthDefault);
        service.put("idMaxLength", idMaxLengthDefault);
        service.put("idMessage",
                mContext.getResources().getString(R.string.visitor_id_message_default));
        return service;
    }

    /**
     * Watches the whole run node and posts a sticky ServiceNumberMaps built from it, so EventBus
     * subscribers that register later still get the latest counters. The listener is added to a
     * reference built from the path and registered for removal against runRef; both point to
     * users/<uid>/run.
     */
    private void listenServicesNumbers() {
        if ((databaseRoot != null) && (currentUser != null)) {
            ValueEventListener listener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    ServicesNumbers data = dataSnapshot.getValue(ServicesNumbers.class);
                    if (data != null) {
                        // Notify changes
                        EventBus.getDefault().postSticky(new ServiceNumberMaps(data));
                    }
                }

                @Override
                public void onCancelled(DatabaseError ex) {
                }
            };
            databaseRoot.getRoot().child("users").child(currentUser.getUid()).child("run")
                    .addValueEventListener(keepValueListener(runRef, listener));
        }
    }

    /**
     * The same two steps as listenServices: one read fills galleryData, which is created even when
     * the node is empty because the ready check waits for it, and then a child listener that also
     * replays existing children and calls the gallery callbacks with the whole map after each
     * change.
     */
    @SuppressWarnings("unchecked")
    private void listenGallery() {
        if ((databaseRoot != null) && (currentUser != null)) {
            galleryRef.addListenerForSingleValueEvent(new ValueListenerAdapter() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (galleryData == null) {
                        galleryData = new HashMap<>();
                    }
                    for (DataSnapshot e : dataSnapshot.getChildren()) {
                        galleryData.put(e.getKey(), (Map<String, Object>) e.getValue());
                    }

                    galleryRef.addChildEventListener(keepChildListener(galleryRef, new ChildListenerAdapter() {
                        @Override
                        public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                            String key = dataSnapshot.getKey();
                            if (key != null) {
                                Map<String, Object> wdata = (Map<String, Object>) dataSnapshot.getValue();
                                galleryData.put(key, wdata);
                                for (Callback<Map<String, Map<String, Object>>> cb : galleryCallbacks) {
                                    cb.call(galleryData);
                                }
                            }
                        }

                        @Override
                        public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
                            onChildAdded(dataSnapshot, previousChildName);
                        }

                        @Override
                        public void onChildRemoved(DataSnapshot dataSnapshot) {
                            String key = dataSnapshot.getKey();
                            galleryData.remove(key);
                            for (Callback<Map<String, Map<String, Object>>> cb : galleryCallbacks) {
                                cb.call(galleryData);
                            }
                        }
                    }));
                }
            });
        }
    }

    // Pads a turn number up to the last value with the configured amount of digits
    private long padToDigits(long turn) {
        // Rounds up to the top of the current block of c = 10^digits numbers. With 2 digits, c is
        // 100: 57 gives 57 + (100 - 1 - 57) = 99 and 123 gives 123 + (99 - 23) = 199. -1 marks a
        // missing counter and is returned unchanged. The digit count comes from instance, not
        // this.
        long newTurn = -1;
        if (turn != -1) {
            long c = (long) Math.pow(10, instance.getTurnDigits());
            long rest = turn - ((turn / c) * c);
            newTurn = turn + (c - 1 - rest);
        }
        return newTurn;
    }

    /**
     * Restarts the visitor query from the cutoff that AppUtils.cutoffMillis derives from
     * visitorExpirySeconds. The old listener is removed and visitorEvents cleared first, so the
     * new listener's replay rebuilds the map without stale entries. listenVisitorExpiry calls this
     * again each time the expiry setting changes.
     */
    private void listenVisitors() {
        if ((databaseRoot != null) && (currentUser != null) && (customersRef != null)) {
            long visitorExpiryMs = AppUtils.cutoffMillis(visitorExpirySeconds);
            if (visitorQuery != null) {
                visitorQuery.removeEventListener(visitorListener);
            }
            if (visitorEvents.size() > 0) {
                visitorEvents.clear();
            }
            visitorQuery = customersRef
                    .orderByChild("timestamp")
                    .startAt(visitorExpiryMs);
            visitorQuery.addChildEventListener(visitorListener);
            if (queueCleanupHandler == null) {
                queueCleanupHandler = new Handler();
                // The sweep is set up once per store. Every 30 s it removes held visitors whose
                // timestamp falls below a freshly computed cutoff and tells prefix callbacks which
                // services changed. The query's own start point does not move between restarts, so
                // this drops visitors that aged out while still being listened to.
                queueCleanupHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        long expiry = AppUtils.cutoffMillis(visitorExpirySeconds);
                        Iterator<Map.Entry<String, VisitorEvent>> i =
                                visitorEvents.entrySet().iterator();
                        while (i.hasNext()) {
                            VisitorEvent visitorData = i.next().getValue();
                            if (visitorData.timestamp < expiry) {
                                i.remove();
                                notifyPrefixChanged(visitorData.servicePrefix);
                            }
                        }
                        queueCleanupHandler.postDelayed(this, 30_000L);
                    }
                }, 30_000L);
            }
        }
    }

    //************************************************************************************
    // Videos
    //************************************************************************************

    @SuppressWarnings("unchecked")
    private void listenVideoIds() {
        // Reads both ids once from config, then attaches a value listener to each. Those listeners
        // fire at once with the current values, so the video callbacks are called even if nothing
        // changed. Each listener sends the pair (playing id, disabled id), with the other id as
        // last seen. Any non-string value becomes null.
        if (configRef != null) {
            configRef.addListenerForSingleValueEvent(new ValueListenerAdapter() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Map<String, Object> demoData = (Map<String, Object>) dataSnapshot.getValue();
                    if (demoData != null) {
                        Object obj = demoData.get("ytVideoId");
                        if (obj instanceof String) {
                            ytVideoId = (String) obj;
                        } else {
                            ytVideoId = null;
                        }
                        obj = demoData.get("disabledYTVideoId");
                        if (obj instanceof String) {
                            disabledYtVideoId = (String) obj;
                        } else {
                            disabledYtVideoId = null;
                        }
                    } else {
                        ytVideoId = null;
                        disabledYtVideoId = null;
                    }
                    ytVideoIdRef.addValueEventListener(keepValueListener(ytVideoIdRef,
                        new ValueListenerAdapter() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                Object obj = dataSnapshot.getValue();
                                if (obj instanceof String) {
                                    ytVideoId = (String) obj;
                                } else {
                                    ytVideoId = null;
                                }
                                for (Callback<Pair<String, String>> cb : ytVideoCallbacks) {
                                    cb.call(new Pair<>(ytVideoId, disabledYtVideoId));
                                }
                            }
                        }
                    ));
                    disabledYtVideoIdRef.addValueEventListener(keepValueListener(disabledYtVideoIdRef,
                        new ValueListenerAdapter() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                Object obj = dataSnapshot.getValue();
                                if (obj instanceof String) {
                                    disabledYtVideoId = (String) obj;
                                } else {
                                    disabledYtVideoId = null;
                                }
                                for (Callback<Pair<String, String>> cb : ytVideoCallbacks) {
                                    cb.call(new Pair<>(ytVideoId, disabledYtVideoId));
                                }
                            }
                        }
                    ));
                }
            });
        }
    }

    private void listenVisitorExpiry() {
        // Each change, including the first value delivered when the listener is attached, stores
        // the expiry and restarts the visitor query with the new window.
        if (visitorsExpiryRef != null) {
            visitorsExpiryRef.addValueEventListener(keepValueListener(visitorsExpiryRef,
                    new ValueListenerAdapter() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // Despite its name, ms holds seconds: 86400 is 24 h, and the value
                            // goes into visitorExpirySeconds.
                            long ms = 86_400L;
                            if (dataSnapshot.exists()) {
                                Object obj = dataSnapshot.getValue();
                                if (obj instanceof Long) {
                                    ms = (Long) obj;
                                }
                            }
                            visitorExpirySeconds = ms;
                            // Load visitors
                            listenVisitors();
                        }
                    }
            ));
        }
    }

    //************************************************************************************
    // Window Data
    //************************************************************************************

    @SuppressWarnings("unchecked")
    private void listenWindows() {
        // Reads windows once, then attaches a child listener that replays each window as
        // onChildAdded. For every window it re-parses the data and attaches a WindowChildListener
        // for entry-level changes. It also opens a pair call query for each known service and a
        // per-window call query ordered by window, keeping the latest call.
        if ((databaseRoot != null) && (currentUser != null)) {
            windowsRef.addListenerForSingleValueEvent(new ValueListenerAdapter() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Fresh maps are made even when there are no windows, so the ready check can
                    // pass for an empty account.
                    windowsData = new HashMap<>();
                    windowsRaw = new HashMap<>();
                    for (DataSnapshot e : dataSnapshot.getChildren()) {
                        // Administrative keys are started by an underscore
                        Map<String, Object> wdata = (Map<String, Object>) e.getValue();
                        if (wdata != null) {
                            windowsRaw.put(e.getKey(), wdata);
                            Map<String, Map<String, Object>> data = parseWindowEntries(wdata);
                            windowsData.put(e.getKey(), data);
                        }
                    }
                    // onChildChanged is not overridden here; changes to entries inside a window
                    // arrive through that window's WindowChildListener.
                    windowsRef.addChildEventListener(
                            windowsListener = new ChildListenerAdapter() {
                        @Override
                        public void onChildAdded(DataSnapshot dataSnapshot, String prevChildKey) {
                            String key = dataSnapshot.getKey();
                            if (key != null) {
                                Map<String, Object> wdata = (Map<String, Object>) dataSnapshot.getValue();
                                windowsRaw.put(key, wdata);
                                windowsData.put(key, parseWindowEntries(wdata));

                                // Kept in windowListeners so onChildRemoved and dispose can detach
                                // it from the same child reference.
                                WindowChildListener wcl = new WindowChildListener(key);
                                windowsRef.child(key).addChildEventListener(wcl);
                                windowListeners.put(key, wcl);

                                // Listen for service calls in each window
                                synchronized (pairQueries) {
                                    Map<String, Map<String, Object>> services = getServicesData();
                                    if (services != null) {
                                        for (String s : services.keySet()) {
                                            Pair<String, String> ws = new Pair<>(key, s);
                                            if (!pairQueries.containsKey(ws)) {
                                                Query q = callsRef.orderByChild("wise")
                                                        .equalTo(key + "_" + s)
                                                        .limitToLast(1);
                                                q.addChildEventListener(pairVisitorListener(key, s));
                                                pairQueries.put(ws, q);
                                            }
                                        }
                                    }
                                }

                                // Listen for calls in this window
                                synchronized (windowQueries) {
                                    // The per-window query matches calls whose window field equals
                                    // the key and keeps the latest. windowVisitorListener reuses
                                    // one listener per window, so the later removal finds it.
                                    if (!windowQueries.containsKey(key)) {
                                        Query q = callsRef.orderByChild("window")
                                                .equalTo(key)
                                                .limitToLast(1);
                                        q.addChildEventListener(windowVisitorListener(key));
                                        windowQueries.put(key, q);
                                    }
                                }
                                // Notify callbacks
                                for (Callback<Map<String, Map<String, Long>>> cb : windowCountCallbacks) {
                                    // windowsData is already set by this point, so the null branch
                                    // is a guard only.
                                    cb.call(windowsData == null ? null : extractLongValues(windowsData));
                                }
                            }
                        }

                        @Override
                        public void onChildRemoved(DataSnapshot dataSnapshot) {
                            // Undoes onChildAdded for one window: it drops the window's data,
                            // notifies the count callbacks, detaches its WindowChildListener, and
                            // closes every pair query for that window and the window's own call
                            // query.
                            String key = dataSnapshot.getKey();
                            windowsRaw.remove(key);
                            windowsData.remove(key);
                            // Notify callbacks
                            for (Callback<Map<String, Map<String, Long>>> cb : windowCountCallbacks) {
                                cb.call(windowsData == null ? null : extractLongValues(windowsData));
                            }
                            WindowChildListener wcl = windowListeners.get(key);
                            if (wcl != null) {
                                windowsRef.child(key).removeEventListener(wcl);
                                windowListeners.remove(key);
                            }
                            synchronized (pairQueries) {
                                Iterator<Pair<String, String>> i = pairQueries.keySet().iterator();
                                while (i.hasNext()) {
                                    Pair<String, String> p = i.next();
                                    if (p.first.equals(key)) {
                                        pairQueries.get(p).removeEventListener(pairVisitorListener(p.first, p.second));
                                        i.remove();
                                    }
                                }
                            }

                            synchronized (windowQueries) {
                                Iterator<String> i = windowQueries.keySet().iterator();
                                while (i.hasNext()) {
                                    String p = i.next();
                                    if (p.equals(key)) {
                                        windowQueries.get(p).removeEventListener(windowVisitorListener(p));
                                        i.remove();
                                    }
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Seeds a new account. It adds one demo service if services are loaded but empty, one demo
     * window if there are no windows, and a default for each listed option that is not set yet.
     * getOptionsData returns the live options map, so the defaults are added to current options
     * and the whole map is written by setConfigOptions, which replaces config/options. windowsData
     * must be loaded, as size() is called on it. The task fails if any write fails.
     */
    private Task<Void> createDemoData() {
        Context context = App.getAppContext();
        List<Task<?>> tasks = new LinkedList<>();
        Map<String, Map<String, Object>> services = getServicesData();
        if (services != null && services.size() == 0) {
            Map<String, Object> service = buildDefaultService(context);
            service.put("name", context.getString(R.string.demo_service));
            tasks.add(addService(context.getString(R.string.demo_service_prefix), service));
        }
        if (getWindowsData().size() == 0) {
            tasks.add(addWindow(context.getString(R.string.demo_window)));
        }
        Map<String, Object> options = getOptionsData();
        String windowLabelKey = context.getString(R.string.prefs_window_label_key);
        if (!options.containsKey(windowLabelKey)) {
            options.put(windowLabelKey, context.getString(R.string._window));
        }
        String turnLabelKey = context.getString(R.string.prefs_turn_label_key);
        if (!options.containsKey(turnLabelKey)) {
            options.put(turnLabelKey, context.getString(R.string._turn));
        }
        String marqueeTextKey = context.getString(R.string.prefs_marquee_text_key);
        if (!options.containsKey(marqueeTextKey)) {
            options.put(marqueeTextKey, context.getString(R.string.marquee_text_default));
        }
        String callListTitleKey = context.getString(R.string.pref_call_list_title_key);
        if (!options.containsKey(callListTitleKey)) {
            options.put(callListTitleKey, context.getString(R.string.call_list_title_default));
        }
        String waitingListTitleKey = context.getString(R.string.pref_waiting_list_title_key);
        if (!options.containsKey(waitingListTitleKey)) {
            options.put(waitingListTitleKey, context.getString(R.string.waiting_list));
        }
        if (!options.containsKey("voiceMessageText")) {
            options.put("voiceMessageText", context.getString(R.string.demo_voice_message));
        }
        if (!options.containsKey("voiceGender")) {
            options.put("voiceGender",
                    context.getResources().getInteger(R.integer.voice_gender_default));
        }
        if (!options.containsKey(voiceLanguagePrefKey)) {
            options.put(voiceLanguagePrefKey, context.getString(R.string.voice_language_code_default));
        }
        tasks.add(setConfigOptions(options));
        return Tasks.whenAll(tasks);
    }

    /**
     * Resolves to (servicePrefix, newest visitor of that service), or to (servicePrefix, null)
     * after 2 s or when the query is cancelled, so migrateServices can read a result from each
     * task. The child listener is limited to the last match and removes itself after the first
     * child. eventKey is not filled in on the visitor.
     */
    private Task<Pair<String, VisitorEvent>> findLatestVisitor(String servicePrefix) {
        TaskCompletionSource<Pair<String, VisitorEvent>> source = new TaskCompletionSource<>();
        Task<Pair<String, VisitorEvent>> task = source.getTask();

        Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                t.cancel();
                if (!task.isComplete()) {
                    source.setResult(new Pair<>(servicePrefix, null));
                }
            }
        }, 2_000L);

        Query q = customersRef.orderByChild("servicePrefix")
                .equalTo(servicePrefix)
                .limitToLast(1);

        q.addChildEventListener(new ChildListenerAdapter() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
                t.cancel();
                q.removeEventListener(this);
                if (!task.isComplete()) {
                    source.setResult(new Pair<>(servicePrefix, null));
                }
            }

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
                t.cancel();
                VisitorEvent visitor = dataSnapshot.getValue(VisitorEvent.class);
                q.removeEventListener(this);
                if (!task.isComplete()) {
                    source.setResult(new Pair<>(servicePrefix, visitor));
                }
            }
        });

        return task;
    }

    /**
     * Looks for a user that already holds uid. When the lookup finds one, it recurses with
     * a fresh candidate from RandomStrings.generate(6); otherwise uid is stored as this user's
     * shortUID.
     */
    private void claimShortUid(String uid) {
        if (usersRef != null) {
            // limitToFirst(1) is enough for this check: a single match means the code is taken. If
            // the query is cancelled, nothing is written and shortUid stays unset.
            usersRef.orderByChild("shortUID")
                    .limitToFirst(1)
                    .equalTo(uid)
                    .addListenerForSingleValueEvent(
                    new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            Object obj = dataSnapshot.getValue();
                            if (obj != null) {
                                claimShortUid(RandomStrings.generate(6));
                            } else {
                                shortUid = uid;
                                shortUidRef.setValue(uid);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    }
            );
        }
    }

    /**
     * Reads the legacy config/services node once and hands the snapshot to a ServiceColorsLoader
     * built with this store, this user's reference and cb; migrateServices uses it on version 0
     * accounts.
     */
    private void fetchLegacyServices(Callback<Map<String, Map<String, String>>> cb) {
        if ((databaseRoot != null) && (currentUser != null)) {
            DatabaseReference userRef = databaseRoot.getRoot().child("users/" + currentUser.getUid());
            userRef.child("config/services").addListenerForSingleValueEvent(
                    new ServiceColorsLoader(this, userRef, cb));
        }
    }

    /**
     * Static access to the current store's BillingManager; null after dispose or before any store
     * exists.
     */
    public static BillingManager getLocalStore() {
        UserDataStore store = instance;
        return store != null ? store.localStore : null;
    }

    /**
     * Writes the server timestamp to ka now and then every 2 minutes while keepAliveActive is
     * true. Writes are skipped while FirebaseAuth has no signed-in uid, but the loop keeps
     * rescheduling. A second call posts a second loop on the same handler.
     */
    private void startKeepAlive() {
        if (keepAliveHandler == null) {
            keepAliveHandler = new Handler();
        }

        keepAliveHandler.post(new Runnable() {
            @Override
            public void run() {
                if (keepAliveActive) {
                    String id = FirebaseAuth.getInstance().getUid();
                    if (id != null) {
                        keepAliveRef.setValue(ServerValue.TIMESTAMP);
                    }
                    keepAliveHandler.postDelayed(this, 2 * 60_000L);
                }
            }
        });
    }

    /**
     * Called once at ready. It collects a _data placeholder for every window that has no key
     * starting with _ and sends them all in one multi-path update; for example W2 without one
     * gives {W2/_data: ""}. Nothing is written when no window needs one.
     */
    private void markWindowsData() {
        if ((databaseRoot != null) && (currentUser != null)) {
            Set<Map.Entry<String, Map<String, Map<String, Object>>>> wsi = getWindowsData().entrySet();
            Map<String, Object> md = new HashMap<>();
            for (Map.Entry<String, Map<String, Map<String, Object>>> ws : wsi) {
                boolean foundKey = false;
                for (String k : ws.getValue().keySet()) {
                    if (k.startsWith("_")) {
                        foundKey = true;
                    }
                }
                if (!foundKey) {
                    // Add a default
                    md.put(ws.getKey() + "/_data", "");
                }
            }
            if (md.size() > 0) {
                windowsRef.updateChildren(md);
            }
        }
    }

    /**
     * Continuation body for addService: continueWithTask runs it whatever the outcome of t, and it
     * sends the refresh command.
     */
    private Task refreshAfterService(Task t) throws Exception {
        return sendRefreshCommand();
    }

    /**
     * Continuation body for addWindow, run with any outcome of t, that sends the refresh command.
     */
    private Task refreshAfterWindow(Task t) throws Exception {
        return sendRefreshCommand();
    }

    /**
     * Turns any outcome of t into a successful TRUE result, so addWindow's task completes with
     * TRUE even when voice playback is off.
     */
    private static Task ignoreTask(Task t) throws Exception {
        return Tasks.forResult(Boolean.TRUE);
    }

    /**
     * Builds the forwarded visitor once the lookup ends. A failed lookup counts as no match.
     * Without an explicit id, the turn id is formatted from prefix, number and the configured
     * digits. A matched visitor's mt and vuid are carried over so the forwarded visitor can still
     * receive messages through sendVisitorMessage.
     */
    private void onVisitorLookupComplete(String id, String servicePrefix, Long number, Context context,
                                         String targetService, String window, Object source,
                                         Callback<Long> callback, Task<VisitorEvent> task) {
        VisitorEvent result = task.isSuccessful() ? task.getResult() : null;
        createVisitorEvent(targetService,
                id == null ? AppUtils.formatTurnId(servicePrefix, number, getTurnDigits(), context) : id,
                window, source, number, result == null ? null : result.mt,
                result != null ? result.vuid : null, callback);
    }

    /**
     * Reads shortUID once. Any non-string value, including a missing node, starts claiming a new
     * random six-character code.
     */
    private void listenShortUid() {
        if (shortUidRef != null) {
            shortUidRef.addListenerForSingleValueEvent(
                    new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            Object obj = dataSnapshot.getValue();
                            if (obj instanceof String) {
                                shortUid = (String) obj;
                            } else {
                                claimShortUid(RandomStrings.generate(6));
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    }
            );
        }
    }

    /**
     * Calls toString on the error and discards the result; nothing is recorded.
     */
    private static void logDatabaseError(DatabaseError ex, DatabaseReference ref) {
        if (ex != null) {
            ex.toString();
        }
    }

    /**
     * Runs when the server time task ends. fetchServerTime substitutes the device clock when the
     * call fails, so getResult returns a time. serverTime must be set first because listenCommands
     * and listenDisplayStatus start their queries at it.
     */
    private void onInitialized(Task<Long> t) {
        serverTime = t.getResult();

        // Short UID
        listenShortUid();

        // Global values, system updates
        listenGlobalData();

        // Visitor Expiry Time
        listenVisitorExpiry();

        // Debug level
        listenDebugLevel();

        // Display Status
        listenDisplayStatus();

        // Command Events
        listenCommands();

        // Options
        listenOptions();

        // Services
        listenServices();

        // User data
        listenServicesNumbers();
        listenWindows();
        // listenVisitorExpiry also calls listenVisitors when its first value arrives. Each call
        // resets the query and the map, so the run with the loaded expiry setting replaces this
        // one.
        listenVisitors();

        // Connection state
        listenConnectionState();

        // Gallery
        listenGallery();

        // Video Ids
        listenVideoIds();

        // Run counters
        listenRunCounters();

        // Display codes
        listenDisplayCodes();

        // Announcements
        listenAnnouncements();

        // Keep Alive
        startKeepAlive();
    }

    /**
     * Continuation for deleteAnnouncement that yields data whatever the outcome of the delete
     * task.
     */
    private static Task<AnnouncementEvent> wrapEvent(AnnouncementEvent data, Task<Void> t) throws Exception {
        return Tasks.forResult(data);
    }

    /**
     * Reports true to cb when the write had no error; cb may be null.
     */
    private static void notifyUpdateSuccess(Callback<Boolean> cb, DatabaseError ex,
                                            DatabaseReference ref) {
        if (cb != null) {
            cb.call(ex == null);
        }
    }

    /**
     * Same as notifyUpdateSuccess, used by setYtVideoId.
     */
    private static void notifyWriteSuccess(Callback<Boolean> cb, DatabaseError ex,
                                           DatabaseReference ref) {
        if (cb != null) {
            cb.call(ex == null);
        }
    }

    /**
     * Same as notifyUpdateSuccess, used by updateCheckInInvitation.
     */
    private static void notifyInvitationUpdated(Callback<Boolean> cb, DatabaseError ex,
                                                DatabaseReference ref) {
        if (cb != null) {
            cb.call(ex == null);
        }
    }

    private void stopServicesListener() {
        ChildListenerAdapter listener = servicesListener;
        if (listener != null) {
            servicesRef.removeEventListener(listener);
        }
    }

    /**
     * Returns the cached PrefixedCallListener for a window, creating it once, so adding and
     * removing use the same object.
     */
    private ChildEventListener windowVisitorListener(String wndName) {
        ChildEventListener visitorListener = prefixListeners.get(wndName);
        if (visitorListener == null) {
            visitorListener = new PrefixedCallListener(this, wndName);
            prefixListeners.put(wndName, visitorListener);
        }
        return visitorListener;
    }

    private void stopWindowsListener() {
        ChildListenerAdapter listener = windowsListener;
        if (listener != null) {
            windowsRef.removeEventListener(listener);
        }
    }

    /**
     * Records how to detach l from q and returns l unchanged, so it can wrap the argument of
     * addValueEventListener inline; dispose runs the recorded detachers.
     */
    private ValueEventListener keepValueListener(Query q, ValueEventListener l) {
        listenerDetachers.add(() -> q.removeEventListener(l));
        return l;
    }

    /**
     * Same as keepValueListener, for child listeners.
     */
    private ChildEventListener keepChildListener(Query q, ChildEventListener l) {
        listenerDetachers.add(() -> q.removeEventListener(l));
        return l;
    }

    /**
     * Static entry point for debug logging; it does nothing when no store exists.
     */
    public static void logDebug(String eventType, String description) {
        UserDataStore store = instance;
        if (store != null) {
            store.writeDebugEvent(eventType, description);
        }
    }

    /**
     * Returns the cached CallEventListener for a (window, service) pair, creating it once with
     * this store, the service name and the pair key.
     */
    private ChildEventListener pairVisitorListener(String wndName, String serviceName) {
        Pair<String, String> key = new Pair<>(wndName, serviceName);
        ChildEventListener visitorListener = pairListeners.get(key);
        if (visitorListener == null) {
            visitorListener = new CallEventListener(this, serviceName, key);
            pairListeners.put(key, visitorListener);
        }
        return visitorListener;
    }

    @SuppressWarnings("unchecked")
    private Pair<String, Map<String, Object>> toServiceEntry(String key, Object data) {
        Map<String, Object> wnd = null;
        if (key != null) {
            if (!key.startsWith("_")) {
                wnd = new HashMap<>();
                if (data instanceof Long) {
                    wnd.put("number", (Long) data);
                } else if (data instanceof Map<?, ?>) {
                    wnd.putAll((Map) data);
                }
            }
        }
        return wnd == null ? null : new Pair<>(key, wnd);
    }

    @SuppressWarnings("unchecked")
    private Task<Long> fetchServerTime() {
        return FirebaseFunctions.getInstance()
                .getHttpsCallable("funGetTimestamp")
                .call()
                .continueWith(task -> {
                    // Server timestamp, local time as fallback
                    Long serverTime = Calendar.getInstance().getTimeInMillis();
                    if (task.isSuccessful()) {
                        HttpsCallableResult res = task.getResult();
                        Object data = res.getData();
                        if (data instanceof Map<?, ?>) {
                            Map<String, Object> map = (Map<String, Object>) data;
                            if (map.containsKey("timestamp")) {
                                serverTime = (Long) map.get("timestamp");
                            }
                        }
                    }
                    return serverTime;
                });
    }

    /**
     * Applies toServiceEntry to each child of a window and keeps the entries that are not null.
     * For example {A: 5, B: {number: 3, fw: C}, _data: ""} gives {A: {number: 5}, B: {number: 3,
     * fw: C}}.
     */
    private Map<String, Map<String, Object>> parseWindowEntries(Map<String, Object> wndData) {
        Map<String, Map<String, Object>> entries = new HashMap<>();
        for (Map.Entry<String, Object> wnd : wndData.entrySet()) {
            Pair<String, Map<String, Object>> entry = toServiceEntry(wnd.getKey(), wnd.getValue());
            if (entry != null) {
                entries.put(entry.first, entry.second);
            }
        }
        return entries;
    }

    /**
     * Removes the service, its entry in every window in windowsData, and both run counters in one
     * multi-path update under the user node, so they go together. The callback gets the service
     * data as it was held before the delete, or null on error; renameServiceKey relies on this to
     * re-add the data under a new key. servicesData and windowsData must be loaded.
     */
    public void deleteService(String serviceName, Callback<Map<String, Object>> callback) {
        if ((databaseRoot != null) && (currentUser != null)) {
            Map<String, Object> svcData = getServicesData().get(serviceName);
            Map<String, Object> update = new HashMap<>();
            update.put("services/" + serviceName, null);
            // Walk all windows, delete service data
            Iterator<String> wi = getWindowsData().keySet().iterator();
            while (wi.hasNext()) {
                update.put("windows/" + wi.next() + "/" + serviceName, null);
            }
            update.put("run/services/" + serviceName, null);
            update.put("run/customers/" + serviceName, null);
            databaseRoot.getRoot().child("users/" + currentUser.getUid())
                    .updateChildren(update, (DatabaseError e, DatabaseReference ref) -> {
                        if (callback != null) {
                            callback.call(e == null ? svcData : null);
                        }
                    });
        }
    }

    /**
     * Open visitors of one service, oldest first by timestamp.
     */
    public List<VisitorEvent> getVisitorsByService(String service) {
        return getSortedVisitors(service, new Comparator<VisitorEvent>() {
            @Override
            public int compare(VisitorEvent visitor1, VisitorEvent visitor2) {
                return visitor1.timestamp.compareTo(visitor2.timestamp);
            }
        });
    }

    /**
     * Asks funUpdateVoices to refresh, using command 1 and no other fields.
     */
    public Task<Object> sendRefreshCommand() {
        Map<String, Object> data = new HashMap<>();
        data.put("command", 1);
        return callUpdateFunction(data);
    }

    /**
     * Captures the slide's data before the delete, since galleryData loses the entry once the
     * listener sees the removal, and hands it to ImageDeleter together with the outcome.
     */
    public void deleteGalleryItem(String imageIndex, Callback<Map<String, Object>> callback) {
        if ((databaseRoot != null) && (currentUser != null)) {
            Map<String, Object> fileData = getGalleryData().get(imageIndex);
            Map<String, Object> update = new HashMap<>();
            update.put("config/gallery/" + imageIndex, null);
            databaseRoot.getRoot()
                    .child("users/" + currentUser.getUid())
                    .updateChildren(update, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError ex, DatabaseReference ref) {
                            // the slide's picture goes from Storage too, then the callback
                            new ImageDeleter(UserDataStore.this, fileData, callback).onComplete(ex, ref);
                        }
                    });
        }
    }

    /**
     * Filters the in-memory visitorEvents rather than the database, so the result holds only
     * visitors that listenVisitors has loaded within the expiry window and that are not completed.
     */
    public List<VisitorEvent> getSortedVisitors(String service, Comparator<VisitorEvent> compare) {
        List<VisitorEvent> serializedCustomers = new LinkedList<>();
        for (Map.Entry<String, VisitorEvent> visitorEntry : visitorEvents.entrySet()) {
            VisitorEvent visitorData = visitorEntry.getValue();
            boolean serviceMatches = visitorData.servicePrefix.equals(service);
            boolean okState = visitorData.ct == null;     // Not completed
            if (serviceMatches && okState) {
                serializedCustomers.add(visitorData);
            }
        }
        Collections.sort(serializedCustomers, compare);
        return serializedCustomers;
    }

    /**
     * Moves the announcement to a new push key in one update: the old key is deleted and the
     * event, after clearTimestamp, is written under a fresh key. Push keys sort by creation, so it
     * lands last in key order. Returns null when there is no user.
     */
    public Task<Void> replaceAnnouncement(AnnouncementEvent evt) {
        Task<Void> t = null;
        if ((databaseRoot != null) && (currentUser != null)) {
            final DatabaseReference usersRef =
                    databaseRoot.getRoot().child("users").child(currentUser.getUid());
            Map<String, Object> update = new HashMap<>();
            update.put(evt.eventKey, null);
            evt.clearTimestamp();
            update.put(usersRef.child("announcements").push().getKey(), evt.toMap());
            t = usersRef.child("announcements").updateChildren(update);
        }
        return t;
    }

    //************************************************************************************
    // Audio
    //************************************************************************************

    public Task<Object> setVoiceMessage(String text) {
        // Sends the new text and command 1 through funUpdateVoices; this method does not write the
        // option itself.
        Map<String, Object> options = new HashMap<>();
        options.put("voiceMessageText", text);
        options.put("command", 1);
        return callUpdateFunction(options);
    }

    /**
     * Deletes the visitor node without waiting for the result. If the visitor can be reached by
     * messaging token (mt) or visitor uid (vuid), it also sends a warning with type delete through
     * sendVisitorMessage.
     */
    public void deleteVisitor(VisitorEvent visitorData) {
        if ((databaseRoot != null) && (currentUser != null)) {
            databaseRoot.getRoot().child("users/" + currentUser.getUid())
                    .child("events/customers/" + visitorData.eventKey).removeValue();
            if (visitorData.mt != null || visitorData.vuid != null) {
                Context ctx = App.getAppContext();
                Map<String, String> params = new HashMap<>();
                params.put("type", "delete");
                sendVisitorMessage(ctx.getString(R.string.warning),
                        ctx.getString(R.string.delete_visitor_message), "", visitorData,
                        params, null);
            }
        }
    }

    /**
     * The names go to getCheckInVisitors, so only services with check-in on count; the result is
     * oldest first.
     */
    public List<VisitorEvent> getVisitorsForServices(Collection<String> services) {
        return getCheckInVisitors(services, new Comparator<VisitorEvent>() {
            @Override
            public int compare(VisitorEvent t0, VisitorEvent t1) {
                return t0.timestamp.compareTo(t1.timestamp);
            }
        });
    }

    public void removeServicesCallback(Callback<Map<String, Map<String, Object>>> callback) {
        synchronized (servicesCallbacks) {
            servicesCallbacks.remove(callback);
        }
    }

    /**
     * Sends the language and gender with command 0 through funUpdateVoices, rather than the 1 used
     * by sendRefreshCommand and setVoiceMessage.
     */
    public Task<Object> setVoiceLanguageAndGender(String languageCode, int gender) {
        Map<String, Object> options = new HashMap<>();
        options.put(voiceLanguagePrefKey, languageCode);
        options.put("voiceGender", gender);
        options.put("command", 0);
        return callUpdateFunction(options);
    }

    /**
     * Removes only the window node; the windows listener then drops it from the maps and closes
     * its queries. Entries for the window elsewhere, such as calls, are left as they are.
     */
    public void deleteWindow(String windowName, final DatabaseReference.CompletionListener completionListener) {
        if ((databaseRoot != null) && (currentUser != null)) {
            databaseRoot.getRoot().child("users/" + currentUser.getUid() + "/windows")
                    .child(windowName)
                    .removeValue(new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError error, DatabaseReference ref) {
                            if (completionListener != null) {
                                completionListener.onComplete(error, ref);
                            }
                        }
                    });
        }
    }

    public List<VisitorEvent> getCheckInVisitors(Collection<String> wndNames,
                                                 Comparator<VisitorEvent> compare) {
        // A service counts only if it has an explicit checkInMethod other than 0. Loaded services
        // always get one from applyServiceDefaults, so in practice this excludes only services set
        // to off. The result is sorted with compare.
        List<VisitorEvent> serializedCustomers = new LinkedList<>();
        Map<String, Map<String, Object>> services = getServicesData();
        if (services != null) {
            Set<String> checkInServices = new HashSet<>();
            for (String w : wndNames) {
                Map<String, Object> service = services.get(w);
                if (service != null) {
                    Long checkInMode = (Long) service.get("checkInMethod");
                    if (checkInMode != null && !checkInMode.equals(checkInOff)) {
                        checkInServices.add(w);
                    }
                }
            }

            for (Map.Entry<String, VisitorEvent> visitorEntry : visitorEvents.entrySet()) {
                VisitorEvent visitorData = visitorEntry.getValue();
                boolean serviceMatches = checkInServices.contains(visitorData.servicePrefix);
                boolean okState = visitorData.ct == null;     // Not completed
                if (serviceMatches && okState) {
                    serializedCustomers.add(visitorData);
                }
            }
            Collections.sort(serializedCustomers, compare);
        }
        return serializedCustomers;
    }

    /**
     * Deletes the announcement by key. The task resolves to evt once the delete ends; wrapEvent
     * does not look at the outcome, so the result is evt even when the write failed. Returns null
     * when there is no user.
     */
    public Task<AnnouncementEvent> deleteAnnouncement(AnnouncementEvent evt) {
        Task<Void> t = null;
        if ((databaseRoot != null) && (currentUser != null)) {
            final DatabaseReference usersRef =
                    databaseRoot.getRoot().child("users").child(currentUser.getUid());
            Map<String, Object> update = new HashMap<>();
            update.put("announcements/" + evt.eventKey, null);
            t = usersRef.updateChildren(update);
        }
        return t != null ? t.continueWithTask(task -> wrapEvent(evt, task)) : null;
    }

    /**
     * Calls funUpdateVoices with data, or with an empty map when data is null, and unwraps the
     * payload of the call's result. A failed call gives a failed task, since getResult throws
     * inside the continuation.
     */
    public Task<Object> callUpdateFunction(Map<String, Object> data) {
        if (null == data) {
            data = new HashMap<>();
        }
        Task<Object> task = FirebaseFunctions.getInstance()
                .getHttpsCallable("funUpdateVoices")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, Object>() {
                    @Override
                    public Object then(Task<HttpsCallableResult> task) throws Exception {
                        HttpsCallableResult res = task.getResult();
                        return res != null ? res.getData() : null;
                    }
                });
        new OnCompleteListener<Object>() {
            @Override
            public void onComplete(Task<Object> task) {
                if (task.isSuccessful()) {
                    task.getResult();
                }
            }
        };
        return task;
    }

    /**
     * The keep-alive loop ends at its next tick, not at once, and instance is cleared last. The
     * listeners the store attached for its own data are detached here, and the visitor cleanup
     * stops.
     */
    public void dispose() {
        EventBus.getDefault().unregister(this);
        localStore.destroy();
        keepAliveActive = false;
        stopServicesListener();
        stopWindowsListener();
        // Runs the detachers for every listener registered through keepValueListener and
        // keepChildListener, then empties the list so a second dispose does not run them again.
        for (Runnable detach : listenerDetachers) {
            detach.run();
        }
        listenerDetachers.clear();
        if (visitorQuery != null) {
            visitorQuery.removeEventListener(visitorListener);
        }
        if (announcementQuery != null) {
            announcementQuery.removeEventListener(announcementListener);
        }
        if (queueCleanupHandler != null) {
            queueCleanupHandler.removeCallbacksAndMessages(null);
        }
        for (Map.Entry<String, WindowChildListener> e : windowListeners.entrySet()) {
            windowsRef.child(e.getKey()).removeEventListener(e.getValue());
        }
        synchronized (pairQueries) {
            for (Map.Entry<Pair<String, String>, Query> e : pairQueries.entrySet()) {
                e.getValue().removeEventListener(pairVisitorListener(e.getKey().first, e.getKey().second));
            }
        }
        synchronized (windowQueries) {
            for (Map.Entry<String, Query> e : windowQueries.entrySet()) {
                e.getValue().removeEventListener(windowVisitorListener(e.getKey()));
            }
        }
        // optionsData gets a new empty map rather than being cleared, so callers still holding the
        // old map keep its last contents.
        initialized = false;
        runningServices = null;
        optionsData = new HashMap<>();
        instance = null;
    }

    /**
     * Maps the setting index to a digit count: 0 gives 2 digits and 1 gives 3. Any other index
     * falls back to 2.
     */
    public int getTurnDigits() {
        int[] digits = new int[] { 2, 3 };
        int turnDigits = getTurnDigitsSetting();
        if ((turnDigits < 0) || (turnDigits >= digits.length)) {
            turnDigits = 0;
        }
        return digits[turnDigits];
    }

    public void removeRefreshCallback(Callback<Void> callback) {
        refreshCallbacks.remove(callback);
    }

    /**
     * Upgrades a version 0 account in one update. It copies color and name from legacy
     * config/services into services, then sets each service's checkInMethod to window (1) if its
     * newest visitor is within 5 days (5 × 24 × 3,600,000 = 432,000,000 ms) of serverTime, and to
     * off (0) otherwise. It also deletes config/services and sets dbVersion to 1. fetchDbVersion
     * must run first, or the default 0 starts a migration. Other versions do nothing.
     */
    public void migrateServices(Callback<Boolean> cb) {
        if (dbVersion == 0L) {
            fetchLegacyServices(new Callback<Map<String, Map<String, String>>>() {
                @Override
                public void call(Map<String, Map<String, String>> data) {
                    Map<String, Object> update = new HashMap<>();

                    // Asynchronously find the latest visitor
                    Set<Task<Pair<String, VisitorEvent>>> latestCallTasks = new HashSet<>();
                    for (Map.Entry<String, Map<String, String>> d : data.entrySet()) {
                        String sn = d.getKey();
                        latestCallTasks.add(findLatestVisitor(sn));
                        Map<String, String> service = d.getValue();
                        if (service.containsKey("color")) {
                            update.put("services/" + sn + "/color", service.get("color"));
                        }
                        if (service.containsKey("name")) {
                            update.put("services/" + sn + "/name", service.get("name"));
                        }
                    }

                    // Choose check in defaults for each service
                    Tasks.whenAll(latestCallTasks).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            // findLatestVisitor resolves with a pair even on timeout or cancel, so
                            // these tasks have results to read.
                            for (Task<Pair<String, VisitorEvent>> t : latestCallTasks) {
                                Pair<String, VisitorEvent> result = t.getResult();
                                if (result != null) {
                                    String serviceCheckIn = result.first;
                                    VisitorEvent latestCall = result.second;
                                    // Visitors during the last 5 days
                                    if (latestCall != null
                                            && latestCall.timestamp > serverTime - (5 * 24 * 3600_000L)) {
                                        update.put("services/" + serviceCheckIn + "/checkInMethod",
                                                checkInWindow);
                                    } else {
                                        update.put("services/" + serviceCheckIn + "/checkInMethod",
                                                checkInOff);
                                    }
                                }
                            }
                            // Finish clearing up
                            update.put("config/services", null);
                            update.put("dbVersion", 1);
                            // Update the DB
                            databaseRoot.getRoot()
                                    .child("users/" + currentUser.getUid())
                                    .updateChildren(update)
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void unused) {
                                            if (cb != null) {
                                                cb.call(Boolean.TRUE);
                                            }
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {
                                            if (cb != null) {
                                                cb.call(Boolean.FALSE);
                                            }
                                        }
                                    });
                        }
                    });
                }
            });
        }
    }

    /**
     * Issues the next visitor number for service and writes the new visitor, optionally forwarding
     * another visitor. The counter is read once, not in a transaction: the last run/customers
     * value plus 1, so 41 gives 42 and a missing value gives 1, written together with the visitor.
     * If source is a VisitorEvent, that visitor is closed in the same update, with w set to the
     * window and ct to server time. Its original service and number carry over if it has them. If
     * source is a String, that service name is the origin.
     */
    @SuppressWarnings("unchecked")
    public void createVisitorEvent(String service, String serial, String wndName, Object source,
                                   Long number, String mt, String vuid,
                                   Callback<Long> callback) {
        if ((databaseRoot != null) && (currentUser != null)) {
            String originalService;
            Long originalNumber;
            boolean isString;
            VisitorEvent visitor = null;
            if (source instanceof VisitorEvent) {
                // Triggered by a visitor event
                visitor = (VisitorEvent) source;
                if (visitor.hasOriginalService() && visitor.hasOriginalNumber()) {
                    originalService = visitor.getOriginalService();
                    originalNumber = visitor.getOriginalNumber();
                } else {
                    originalService = visitor.servicePrefix;
                    originalNumber = number;
                }
                isString = false;
            } else {
                // Triggered by a service name
                originalService = (String) source;
                originalNumber = number;
                isString = true;
            }

            final String visitorService = originalService;
            final Long visitorNumber = originalNumber;
            final boolean fromService = isString;
            final VisitorEvent sourceVisitor = visitor;

            userRef.child("run/customers").child(service).addListenerForSingleValueEvent(
                    new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            Long lastValue = dataSnapshot.getValue(Long.class);
                            Long nextValue = (lastValue == null ? 0L : lastValue) + 1L;
                            String visitorKey = customersRef.push().getKey();
                            VisitorEvent newVisitor = new VisitorEvent(service, serial, nextValue,
                                    mt, vuid, visitorService, visitorNumber);
                            Map<String, Object> update = new HashMap<>();
                            update.put("events/customers/" + visitorKey, newVisitor);
                            update.put("run/customers/" + service, nextValue);
                            if (!fromService) {
                                update.put("events/customers/" + sourceVisitor.eventKey + "/w", wndName);
                                update.put("events/customers/" + sourceVisitor.eventKey + "/ct",
                                        ServerValue.TIMESTAMP);
                            }

                            DatabaseReference.CompletionListener l =
                                    new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError ex, DatabaseReference ref) {
                                    if (ex != null) {
                                        ex.toString();
                                    }
                                    if (callback != null) {
                                        callback.call(ex == null ? nextValue : null);
                                    }
                                }
                            };

                            // With no window or no origin there is no call to forward, so only the
                            // visitor and counter are written. Otherwise the call for
                            // window_prefixnumber is looked up first, and if found, its fw and the
                            // window entry's fw are set to the new service in the same update.
                            if ((wndName == null) || (visitorService == null) || (visitorNumber == null)) {
                                userRef.updateChildren(update, l);
                            } else {
                                Map<String, Object> svcData = servicesData.get(visitorService);
                                // When forwarding from a service that uses window check-in, the
                                // window's shown number for that service is set to the forwarded
                                // number.
                                if (fromService && (svcData != null) && svcData.get("checkInMethod") == checkInWindow) {
                                    update.put("windows/" + wndName + "/" + visitorService + "/number", visitorNumber);
                                }
                                // Update the forward call event
                                findCallEvent(wndName, visitorService, visitorNumber, new Callback<CallEvent>() {
                                    @Override
                                    public void call(CallEvent evt) {
                                        if (evt != null) {
                                            update.put("windows/" + wndName + "/" + visitorService + "/fw", service);
                                            update.put("events/calls/" + evt.eventKey + "/fw", service);
                                        }
                                        userRef.updateChildren(update, l);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            if (callback != null) {
                                callback.call(null);
                            }
                        }
                    }
            );
        }
    }

    /**
     * Reads turnDigits from options. Values above 1 and non-Long values give 0; negative values
     * pass through, and getTurnDigits then maps them to 2 digits.
     */
    public int getTurnDigitsSetting() {
        Object obj = getOptionsData().get("turnDigits");
        int turnDigits = 0;
        if (obj != null) {
            try {
                turnDigits = ((Long) obj).intValue();
                if (turnDigits > 1) {
                    turnDigits = 0;
                }
            } catch (Exception exc) {
            }
        }
        return turnDigits;
    }

    /**
     * A call without a key cannot be addressed, so a cancelled task is returned instead of a
     * write.
     */
    public Task<Void> deleteCall(CallEvent call) {
        Task<Void> task;
        String key = call.eventKey;
        if (key != null) {
            task = callsRef.child(key).setValue(null);
        } else {
            task = Tasks.forCanceled();
        }
        return task;
    }

    /**
     * Writes a login record under display_logins/<code> holding uid, token, server start time st
     * and the settings. FirebaseAuth must have a signed-in user.
     */
    public Task<Void> createDisplayLogin(String code, String token, Map<String, ?> settings) {
        Map<String, Object> login = new HashMap<>();
        login.put("uid", FirebaseAuth.getInstance().getCurrentUser().getUid());
        login.put("token", token);
        login.put("st", ServerValue.TIMESTAMP);
        login.put("settings", settings);
        return displayLoginsRef.child(code).setValue(login);
    }

    /**
     * Claims the next visitor number atomically in a transaction, so concurrent devices get
     * different numbers. A missing counter becomes 0 here, and 41 becomes 42. false turns off
     * local events for intermediate transaction states. If the transaction errors or does not
     * commit, the callback gets null. With a window, source and number, the window entry's fw is
     * set to the new service whether or not the call event is found.
     */
    @SuppressWarnings("unchecked")
    public void createCustomerInTransaction(String service, String serial, String wndName,
                                            String source, Long number, String mt, String vuid,
                                            Callback<Long> callback) {
        if ((databaseRoot != null) && (currentUser != null)) {
            userRef.child("run/customers").child(service).runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    Long lastValue = mutableData.getValue(Long.class);
                    mutableData.setValue(lastValue == null ? 0L : lastValue + 1L);
                    return Transaction.success(mutableData);
                }

                @Override
                public void onComplete(DatabaseError ex, boolean b, DataSnapshot dataSnapshot) {
                    if ((ex == null) && b) {
                        Long value = dataSnapshot.getValue(Long.class);
                        String visitorKey = customersRef.push().getKey();
                        VisitorEvent visitor = new VisitorEvent(service, serial, value, mt, vuid);
                        Map<String, Object> update = new HashMap<>();
                        update.put("events/customers/" + visitorKey, visitor);
                        DatabaseReference.CompletionListener l =
                                new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError ex, DatabaseReference ref) {
                                if (ex != null) {
                                    ex.toString();
                                }
                                if (callback != null) {
                                    callback.call(ex == null ? value : null);
                                }
                            }
                        };
                        if ((wndName == null) || (source == null) || (number == null)) {
                            userRef.updateChildren(update, l);
                        } else {
                            Map<String, Object> svcData = servicesData.get(source);
                            if ((svcData != null) && svcData.get("checkInMethod") == checkInWindow) {
                                update.put("windows/" + wndName + "/" + source + "/number", number);
                            }
                            update.put("windows/" + wndName + "/" + source + "/fw", service);
                            // Update the forward call event
                            findCallEvent(wndName, source, number, new Callback<CallEvent>() {
                                @Override
                                public void call(CallEvent evt) {
                                    if (evt != null) {
                                        update.put("events/calls/" + evt.eventKey + "/fw", service);
                                    }
                                    userRef.updateChildren(update, l);
                                }
                            });
                        }
                    } else {
                        if (callback != null) {
                            callback.call(null);
                        }
                    }
                }
            }, false);
        }
    }

    /**
     * Returns the user given to the constructor, not the current FirebaseAuth user.
     */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void removeDisplayCodeCallback(Callback<List<DisplayCode>> callback) {
        displayCodeCallbacks.remove(callback);
    }

    /**
     * Same record as createDisplayLogin, under reception_logins/<code>.
     */
    public Task<Void> createReceptionLogin(String code, String token, Map<String, ?> settings) {
        Map<String, Object> login = new HashMap<>();
        login.put("uid", FirebaseAuth.getInstance().getCurrentUser().getUid());
        login.put("token", token);
        login.put("st", ServerValue.TIMESTAMP);
        login.put("settings", settings);
        return receptionLoginsRef.child(code).setValue(login);
    }

    /**
     * Uses the current FirebaseAuth user rather than currentUser, and falls back to the display
     * name when the email is null or empty.
     */
    public String getCurrentUserEmail() {
        String email = null;
        FirebaseUser authUser = FirebaseAuth.getInstance().getCurrentUser();
        if (authUser != null) {
            email = authUser.getEmail();
            if (email == null || email.isEmpty()) {
                email = authUser.getDisplayName();
            }
        }
        return email;
    }

    public void removeDisplayStatusCallback(Callback<Boolean> callback) {
        displayStatusCallbacks.remove(callback);
    }

    /**
     * Reads through instance, so it answers for the current store.
     */
    public boolean hasVoiceMessageAudio() {
        return instance.getVoiceMessageAudio() != null;
    }

    /**
     * Volume from options, 50 by default or when the value is not a Long.
     */
    public int getVideoVolume() {
        int volume = 50;
        Object obj = getOptionsData().get("videoVolume");
        if (obj != null) {
            try {
                volume = ((Long) obj).intValue();
            } catch (Exception exc) {
                volume = 50;
            }
        }
        return volume;
    }

    /**
     * Passes the listener stored for callback to customersRef.removeEventListener and forgets it;
     * a callback never subscribed only gets a map removal.
     */
    public void removeNewVisitorListener(Callback<VisitorEvent> callback) {
        if (newVisitorListeners.containsKey(callback)) {
            customersRef.removeEventListener(newVisitorListeners.get(callback));
        }
        newVisitorListeners.remove(callback);
    }

    public boolean isDisplayStarted() {
        return displayStatusLoaded;
    }

    /**
     * A new pair of the current playing and disabled video ids; either may be null.
     */
    public Pair<String, String> getYtVideoIds() {
        return new Pair<>(ytVideoId, disabledYtVideoId);
    }

    /**
     * Removes callback from every window's subscriber set; empty sets stay in the map.
     */
    public void removeCallSubscriber(Callback<Pair<CallEvent, VisitorEvent>> callback) {
        for (Map.Entry<String, Set<Callback<Pair<CallEvent, VisitorEvent>>>> e : callSubscribers.entrySet()) {
            e.getValue().remove(callback);
        }
    }

    /**
     * Works out which visitor to forward, then hands off to onVisitorLookupComplete. With a
     * service prefix as source, the latest call pair for (window, prefix) gives the id and number,
     * taken from the paired visitor if any, otherwise from the call with the id formatted as a
     * turn id. That visitor is then looked up by serial, for example A12. A VisitorEvent source is
     * used directly. Any other source gives a failed task, which onVisitorLookupComplete treats as
     * no match.
     */
    public void forwardToService(String window, Object source, String targetService,
                                 Callback<Long> callback, Context context) {
        if ((databaseRoot != null) && (currentUser != null)) {
            Long number = null;
            String id;
            Task<VisitorEvent> task;
            String servicePrefix;
            if (source instanceof String) {
                servicePrefix = (String) source;
                Pair<CallEvent, VisitorEvent> pair = callPairs.get(new Pair<>(window, servicePrefix));
                if (pair != null && pair.second != null) {
                    VisitorEvent visitor = pair.second;
                    id = visitor.id;
                    number = visitor.number;
                } else if (pair != null) {
                    if (pair.first != null) {
                        CallEvent call = pair.first;
                        id = AppUtils.formatTurnId(call.servicePrefix, call.number, getTurnDigits(), context);
                        number = call.number;
                    } else {
                        id = null;
                    }
                } else {
                    id = null;
                }
                task = number != null ? findVisitorBySerial(servicePrefix, number)
                        : Tasks.<VisitorEvent>forResult(null);
            } else if (source instanceof VisitorEvent) {
                VisitorEvent visitor = (VisitorEvent) source;
                servicePrefix = visitor.servicePrefix;
                id = visitor.id;
                number = visitor.number;
                task = Tasks.forResult(visitor);
            } else {
                task = Tasks.forException(new Exception());
                id = null;
                number = null;
                servicePrefix = null;
            }
            final String visitorId = id;
            final String visitorService = servicePrefix;
            final Long visitorNumber = number;
            task.addOnCompleteListener(t -> onVisitorLookupComplete(visitorId, visitorService, visitorNumber,
                    context, targetService, window, source, callback, t));
        }
    }

    /**
     * Looks up the newest visitor whose sn equals service plus number, for example B7. The
     * callback gets it with eventKey set, or null when there is no match, the read is cancelled or
     * number is null. Unlike findVisitorBySerial, there is no timeout.
     */
    public void findVisitorByNumber(String service, Long number, Callback<VisitorEvent> callback) {
        if ((databaseRoot != null) && (currentUser != null) && (number != null)) {
            String serialNO = service + number.toString();
            customersRef.orderByChild("sn").equalTo(serialNO).limitToLast(1)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            callback.call(null);
                        }

                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                for (DataSnapshot d : dataSnapshot.getChildren()) {
                                    VisitorEvent visitor = d.getValue(VisitorEvent.class);
                                    if (visitor != null) {
                                        visitor.eventKey = d.getKey();
                                    }
                                    callback.call(visitor);
                                }
                            } else {
                                callback.call(null);
                            }
                        }
                    });
        } else {
            callback.call(null);
        }
    }

    /**
     * Removes callback from every pair's subscriber set.
     */
    public void removePairSubscriber(Callback<Pair<?, ?>> callback) {
        for (Map.Entry<Pair<String, String>, Set<Callback<Pair<?, ?>>>> e : pairSubscribers.entrySet()) {
            e.getValue().remove(callback);
        }
    }

    /**
     * Each callback gets its own child listener on this user's invitations, stored so
     * removeInvitationCallback can detach it. Added entries are skipped if the key is already
     * listed, changes replace the entry with the same key, and removals drop it. The whole shared
     * list goes to the callback after each change.
     */
    public void listenCheckInInvitations(Callback<List<CheckInInvitation>> callBack) {
        ChildListenerAdapter invitListener = new ChildListenerAdapter() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String prevChildKey) {
                CheckInInvitation invitationData = dataSnapshot.getValue(CheckInInvitation.class);
                if (invitationData != null) {
                    invitationData.key = dataSnapshot.getKey();
                    boolean isDupe = false;
                    Iterator<CheckInInvitation> l = checkInInvitations.iterator();
                    while (l.hasNext()) {
                        CheckInInvitation data = l.next();
                        isDupe |= data.key.equals(invitationData.key);
                    }
                    if (!isDupe) {
                        checkInInvitations.add(invitationData);
                        callBack.call(checkInInvitations);
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String prevChildKey) {
                CheckInInvitation invitationData = dataSnapshot.getValue(CheckInInvitation.class);
                if (invitationData != null) {
                    invitationData.key = dataSnapshot.getKey();
                    ListIterator<CheckInInvitation> l = checkInInvitations.listIterator();
                    while (l.hasNext()) {
                        CheckInInvitation c = l.next();
                        if (c.key.equals(invitationData.key)) {
                            l.set(invitationData);
                        }
                    }
                    callBack.call(checkInInvitations);
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                CheckInInvitation invitationData = dataSnapshot.getValue(CheckInInvitation.class);
                if (invitationData != null) {
                    invitationData.key = dataSnapshot.getKey();
                    ListIterator<CheckInInvitation> l = checkInInvitations.listIterator();
                    while (l.hasNext()) {
                        CheckInInvitation c = l.next();
                        if (c.key.equals(invitationData.key)) {
                            l.remove();
                        }
                    }
                    callBack.call(checkInInvitations);
                }
            }
        };
        checkInInvitations = new LinkedList<>();
        invitationsQuery.addChildEventListener(invitListener);
        invitationListeners.put(callBack, invitListener);
    }

    @SuppressWarnings("unchecked")
    public Task<String> fetchApiKey() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        Task<String> task = source.getTask();
        String userId = FirebaseAuth.getInstance().getUid();
        FirebaseDatabase.getInstance().getReference("system").child("api_keys")
                .orderByChild("uid").equalTo(userId)
                .limitToLast(1)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        source.setResult(null);
                    }

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Map<String, Object> m = (Map<String, Object>) dataSnapshot.getValue();
                        if (m != null) {
                            if (m.size() == 1) {
                                Map.Entry<String, Object> e = m.entrySet().iterator().next();
                                Object o = e.getValue();
                                if (o instanceof Map) {
                                    Map<String, Object> keyData = (Map<String, Object>) o;
                                    source.setResult((String) keyData.get("key"));
                                } else {
                                    source.setResult(null);
                                }
                            } else {
                                source.setResult(null);
                            }
                        } else {
                            source.setResult(null);
                        }
                    }
                });
        return task;
    }

    public void removeOptionsCallback(Callback<Map<String, Object>> callback) {
        optionsCallbacks.remove(callback);
    }

    /**
     * The live announcements map, not a copy; it changes as the listener runs.
     */
    public Map<String, AnnouncementEvent> getAnnouncements() {
        return announcements;
    }

    public long getVisitorExpirySeconds() {
        return visitorExpirySeconds;
    }

    public void removeCountersCallback(Callback<Void> callback) {
        countersCallbacks.remove(callback);
    }

    /**
     * The callback is called at once with the current servicesData, which is null before the first
     * services read.
     */
    public void addServicesCallback(Callback<Map<String, Map<String, Object>>> callback) {
        synchronized (servicesCallbacks) {
            if (!servicesCallbacks.contains(callback)) {
                servicesCallbacks.add(callback);
            }
        }
        callback.call(servicesData);
    }

    /**
     * Theme color from options as text, #55AA55 by default.
     */
    public String getThemeColor() {
        String themeColor = "#55AA55";
        Object obj = getOptionsData().get("themeColor");
        if (obj != null) {
            try {
                themeColor = obj.toString();
            } catch (Exception exc) {
            }
        }
        return themeColor;
    }

    /**
     * Gender from options when it is a Long; 0 otherwise.
     */
    public int getVoiceGender() {
        int gender = 0;
        Object obj = getOptionsData().get("voiceGender");
        if (obj instanceof Long) {
            try {
                gender = ((Long) obj).intValue();
            } catch (Exception exc) {
                gender = 0;
            }
        }
        return gender;
    }

    /**
     * Removes callback from each service's list; empty lists stay in the map.
     */
    public void removeServiceCallback(Callback<Map<String, Object>> callback) {
        Iterator<Map.Entry<String, List<Callback<Map<String, Object>>>>> i =
                serviceCallbacks.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<String, List<Callback<Map<String, Object>>>> e = i.next();
            if (e.getValue().contains(callback)) {
                e.getValue().remove(callback);
            }
        }
    }

    /**
     * Writes the whole event at its existing key, or under a new push key when eventKey is null.
     * The new key is not stored back on evt. Returns null when there is no user.
     */
    public Task<Void> saveAnnouncement(AnnouncementEvent evt) {
        if ((databaseRoot != null) && (currentUser != null)) {
            final DatabaseReference usersRef =
                    databaseRoot.getRoot().child("users").child(currentUser.getUid());
            String idx = evt.eventKey != null ? evt.eventKey : usersRef.child("announcements").push().getKey();
            if (idx != null) {
                return usersRef.child("announcements").child(idx).setValue(evt);
            }
        }
        return null;
    }

    /**
     * Returns the cached (call, visitor) pair, or the (window, service) key pair itself when
     * nothing is cached. The result is therefore never null, and the types of its elements show
     * which case applies.
     */
    public Pair<?, ?> getCallPair(String wndName, String serviceName) {
        Pair<String, String> key = new Pair<>(wndName, serviceName);
        Pair<CallEvent, VisitorEvent> p = callPairs.get(key);
        return p != null ? p : key;
    }

    /**
     * Language code from options, en-US by default or when the value is not a string.
     */
    public String getVoiceLanguage() {
        String languageCode = "en-US";
        Object obj = getOptionsData().get(voiceLanguagePrefKey);
        if (obj instanceof String) {
            try {
                languageCode = (String) obj;
            } catch (Exception exc) {
                languageCode = "en-US";
            }
        }
        return languageCode;
    }

    /**
     * Removes the service's audio field. The task fails at once if the service is not loaded.
     */
    public Task<Void> clearServiceAudio(String serviceName) {
        Map<String, Map<String, Object>> servicesData = getServicesData();
        Task<Void> task;
        if ((servicesData != null) && servicesData.containsKey(serviceName)) {
            Map<String, Object> update = new HashMap<>();
            update.put("audio", null);
            task = servicesRef.child(serviceName).updateChildren(update);
        } else {
            task = Tasks.forException(new Exception());
        }
        return task;
    }

    /**
     * A code is kept only if st + du is still ahead of the device clock when first seen; for
     * example st 1,000,000 and du 600,000 keeps it while the clock reads below 1,600,000. Changed
     * codes replace the listed one without a new expiry check. The list is reset to empty on each
     * call, and keepChildListener lets dispose detach the listener.
     */
    public void listenDisplayCodes() {
        ChildListenerAdapter displayCodeListener = new ChildListenerAdapter() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String prevChildKey) {
                DisplayCode displayCode = dataSnapshot.getValue(DisplayCode.class);
                if (displayCode != null) {
                    displayCode.key = dataSnapshot.getKey();
                    boolean isDupe = false;
                    Iterator<DisplayCode> l = displayCodes.iterator();
                    while (l.hasNext()) {
                        DisplayCode c = l.next();
                        isDupe |= c.key.equals(displayCode.key);
                    }
                    // Only codes that have not expired yet
                    if (!isDupe && displayCode.st + displayCode.du > new Date().getTime()) {
                        displayCodes.add(displayCode);
                        for (Callback<List<DisplayCode>> callBack : displayCodeCallbacks) {
                            callBack.call(displayCodes);
                        }
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String prevChildKey) {
                DisplayCode displayCode = dataSnapshot.getValue(DisplayCode.class);
                if (displayCode != null) {
                    displayCode.key = dataSnapshot.getKey();
                    ListIterator<DisplayCode> l = displayCodes.listIterator();
                    while (l.hasNext()) {
                        DisplayCode c = l.next();
                        if (c.key.equals(displayCode.key)) {
                            l.set(displayCode);
                        }
                    }
                    for (Callback<List<DisplayCode>> callBack : displayCodeCallbacks) {
                        callBack.call(displayCodes);
                    }
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                DisplayCode displayCode = dataSnapshot.getValue(DisplayCode.class);
                if (displayCode != null) {
                    displayCode.key = dataSnapshot.getKey();
                    ListIterator<DisplayCode> l = displayCodes.listIterator();
                    while (l.hasNext()) {
                        DisplayCode c = l.next();
                        if (c.key.equals(displayCode.key)) {
                            l.remove();
                        }
                    }
                    for (Callback<List<DisplayCode>> callBack : displayCodeCallbacks) {
                        callBack.call(displayCodes);
                    }
                }
            }
        };
        displayCodes = new LinkedList<>();
        displayCodesQuery.addChildEventListener(keepChildListener(displayCodesQuery, displayCodeListener));
    }

    /**
     * Pushes a new announcement holding only the text, with both other constructor fields empty.
     * completionListener must be non-null, since it is called without a check.
     */
    public void addAnnouncement(String text, DatabaseReference.CompletionListener completionListener) {
        if ((databaseRoot != null) && (currentUser != null)) {
            final DatabaseReference usersRef =
                    databaseRoot.getRoot().child("users").child(currentUser.getUid());
            AnnouncementEvent ev = new AnnouncementEvent("", "", text);
            String idx = usersRef.child("announcements").push().getKey();
            usersRef.child("announcements/" + idx).setValue(ev, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError ex, DatabaseReference ref) {
                    completionListener.onComplete(ex, ref);
                }
            });
        }
    }

    /**
     * Finds the newest call whose call field is window_service followed by the number, for example
     * W1_A12, and passes it with eventKey set, or null when none matches or the read is cancelled.
     * number must be non-null.
     */
    public void findCallEvent(String window, String serv, Long number, Callback<CallEvent> callback) {
        if ((databaseRoot != null) && (currentUser != null)) {
            final DatabaseReference userRef =
                    databaseRoot.getRoot().child("users/" + currentUser.getUid());
            String idx = serv + number.toString();
            userRef.child("events/calls")
                    .orderByChild("call")
                    .equalTo(window + "_" + idx)
                    .limitToLast(1)
                    .addListenerForSingleValueEvent(
                            new ValueEventListener() {
                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    callback.call(null);
                                }

                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    if (dataSnapshot.exists()) {
                                        for (DataSnapshot d : dataSnapshot.getChildren()) {
                                            CallEvent evt = d.getValue(CallEvent.class);
                                            evt.eventKey = d.getKey();
                                            callback.call(evt);
                                        }
                                    } else {
                                        callback.call(null);
                                    }
                                }
                            }
                    );
        }
    }

    //************************************************************************************
    // Text To Speech
    //************************************************************************************

    @SuppressWarnings("unchecked")
    public Map<String, String> getVoicesForLanguage(String languageCode) {
        // Scans the global text_to_speech entries for one whose language_code matches and returns
        // its voices map; if several match, the last one scanned wins. Every entry's language_code
        // is dereferenced, so each entry needs one.
        Map<String, String> voices = null;
        Map<String, Object> languages = getTextToSpeechSettings();
        if (languages != null) {
            for (Map.Entry<String, Object> e : languages.entrySet()) {
                Map<String, Object> settings = (Map<String, Object>) e.getValue();
                if (settings.get("language_code").equals(languageCode)) {
                    voices = (Map<String, String>) settings.get("voices");
                }
            }
        }
        return voices;
    }

    public void removeGalleryCallback(Callback<Map<String, Map<String, Object>>> callback) {
        galleryCallbacks.remove(callback);
    }

    /**
     * The callback is called once at registration, then whenever announcements change.
     */
    public void addRefreshCallback(Callback<Void> callback) {
        refreshCallbacks.add(callback);
        callback.call(null);
    }

    //************************************************************************************
    // Check In
    //************************************************************************************

    public List<String> getChainedServices(String serviceName) {
        // Returns the services listed in chainedServices that exist and use queue or ticket
        // check-in, in list order. The list is split on commas with surrounding spaces ignored, so
        // "B , C" gives [B, C]. The result is empty when this service has check-in off or no list.
        // If reading a listed service throws, the catch returns what was collected up to that
        // point.
        List<String> checkInChain = new LinkedList<>();
        if (isCheckInEnabled(serviceName)) {
            if (servicesData != null && servicesData.containsKey(serviceName)) {
                Map<String, Object> serviceData = servicesData.get(serviceName);
                if (serviceData != null && serviceData.containsKey("chainedServices")) {
                    String servicesList = (String) serviceData.get("chainedServices");
                    if (servicesList != null) {
                        checkInChain = new LinkedList<>();
                        try {
                            List<String> servicesNameList =
                                    Arrays.asList(servicesList.split("\\s*,\\s*"));
                            // List of all services that follows the current service
                            for (String aServicesNameList : servicesNameList) {
                                if (servicesData.containsKey(aServicesNameList)) {
                                    long mode = (Long) servicesData.get(aServicesNameList)
                                            .get("checkInMethod");
                                    if (mode == checkInQueue ||
                                            mode == checkInTicket) {
                                        checkInChain.add(aServicesNameList);
                                    }
                                }
                            }
                        } catch (Exception ignore) {}
                    }
                }
            }
        }
        return checkInChain;
    }

    @SuppressWarnings("unchecked")
    public String getVoiceKeyForLanguage(String languageCode) {
        String key = null;
        Map<String, Object> languages = getTextToSpeechSettings();
        if (languages != null) {
            for (Map.Entry<String, Object> e : languages.entrySet()) {
                Map<String, Object> settings = (Map<String, Object>) e.getValue();
                if (settings.get("language_code").equals(languageCode)) {
                    key = e.getKey();
                }
            }
        }
        return key;
    }

    public void removePrefixCallback(Callback<String> callback) {
        prefixCallbacks.remove(callback);
    }

    /**
     * The callback is called at once with the current list, which is null before
     * listenDisplayCodes runs.
     */
    public void addDisplayCodeCallback(Callback<List<DisplayCode>> callback) {
        if (!displayCodeCallbacks.contains(callback)) {
            displayCodeCallbacks.add(callback);
        }
        callback.call(displayCodes);
    }

    /**
     * The service's idCodeScan value, or 0 (off) when the service or the value is missing.
     */
    public long getIdCodeScan(String service) {
        long scanMode = idCodeScanDefault;
        Map<String, Map<String, Object>> servicesData = getServicesData();
        if (servicesData != null) {
            Map<String, Object> serviceData = servicesData.get(service);
            if (serviceData != null) {
                Long mode = (Long) serviceData.get("idCodeScan");
                if (mode != null) {
                    scanMode = mode;
                }
            }
        }
        return scanMode;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getTextToSpeechSettings() {
        if (globalData.containsKey("text_to_speech")) {
            Object obj = globalData.get("text_to_speech");
            if (obj instanceof Map) {
                return (Map<String, Object>) obj;
            }
        }
        return null;
    }

    public void removeYtVideoCallback(Callback<Pair<String, String>> callback) {
        ytVideoCallbacks.remove(callback);
    }

    /**
     * The callback is called at once with the current flag, even if it was already registered.
     */
    public void addDisplayStatusCallback(Callback<Boolean> callback) {
        if (!displayStatusCallbacks.contains(callback)) {
            displayStatusCallbacks.add(callback);
        }
        callback.call(displayStatusLoaded);
    }

    @SuppressWarnings("unchecked")
    public void fetchRunCustomers(Callback<Map<String, Long>> callback) {
        if ((databaseRoot != null) && (currentUser != null)) {
            databaseRoot.getRoot().child("users/" + currentUser.getUid() + "/run/customers")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onCancelled(DatabaseError error) {
                            callback.call(null);
                        }

                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            Map<String, Long> map = (Map<String, Long>) snapshot.getValue();
                            if (map == null) {
                                map = new HashMap<>();
                            }
                            callback.call(map);
                        }
                    });
        }
    }

    /**
     * Audio location from options as text, or null when not set.
     */
    public String getVoiceMessageAudio() {
        String voiceMessageAudioUrl = null;
        Object obj = getOptionsData().get("voiceMessageAudio");
        if (obj != null) {
            try {
                voiceMessageAudioUrl = obj.toString();
            } catch (Exception exc) {
            }
        }
        return voiceMessageAudioUrl;
    }

    /**
     * Deletes, in one update, every in-memory visitor of serviceName; the visitor listener then
     * removes them from visitorEvents. Visitors outside the expiry window or already completed are
     * not touched.
     */
    public void clearServiceVisitors(String serviceName) {
        Map<String, Object> data = new HashMap<>();
        for (Map.Entry<String, VisitorEvent> e : visitorEvents.entrySet()) {
            if (e.getValue().servicePrefix.equals(serviceName)) {
                data.put(e.getKey(), null);
            }
        }
        databaseRoot.getRoot().child("users/" + currentUser.getUid())
                .child("events/customers")
                .updateChildren(data);
    }

    /**
     * Sends the sku and purchase token to funAddIAP.
     */
    public void addInAppPurchase(String sku, String token, Callback<String> callback) {
        Map<String, Object> data = new HashMap<>();
        data.put("sku", sku);
        data.put("token", token);
        FirebaseFunctions.getInstance()
                .getHttpsCallable("funAddIAP")
                .call(data)
                .continueWith(task -> task.getResult().getData())
                .addOnCompleteListener(new OnCompleteListener<Object>() {
                    @Override
                    public void onComplete(Task<Object> task) {
                        if (task.isSuccessful()) {
                            task.getResult().equals("error");
                        } else {
                            Exception e = task.getException();
                            if (e != null) {
                                e.getMessage();
                            }
                        }
                    }
                });
    }

    /**
     * Reads dbVersion once and stores it, with a missing value stored as 0. If the read is
     * cancelled, the callback gets the value held before.
     */
    public void fetchDbVersion(Callback<Long> callback) {
        if ((databaseRoot != null) && (currentUser != null)) {
            databaseRoot.getRoot()
                    .child("users")
                    .child(currentUser.getUid())
                    .child("dbVersion")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            dbVersion = dataSnapshot.getValue(Long.class);
                            if (dbVersion == null) {
                                dbVersion = 0L;
                            }
                            callback.call(dbVersion);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            callback.call(dbVersion);
                        }
                    });
        }
    }

    /**
     * Voice message text from options, or an empty string when not set.
     */
    public String getVoiceMessageText() {
        String voiceMessage = "";
        Object obj = getOptionsData().get("voiceMessageText");
        if (obj != null) {
            try {
                voiceMessage = obj.toString();
            } catch (Exception exc) {}
        }
        return voiceMessage;
    }

    public void removeWindowCountCallback(Callback<Map<String, Map<String, Long>>> callback) {
        windowCountCallbacks.remove(callback);
    }

    /**
     * Creates a visitor through the transaction path, with no window, forwarding or messaging
     * data.
     */
    public void createCustomerSimple(String serviceName, String customerId,
                                     Callback<Long> callback) {
        createCustomerInTransaction(serviceName, customerId, null, null, null, null, null, callback);
    }

    /**
     * Window label from the windowLabel option, or the _window resource string when not set.
     */
    public String getWindowLabel() {
        String defaultLabel = App.getAppContext().getString(R.string._window);
        Object obj = getOptionsData().get("windowLabel");
        if (obj != null) {
            try {
                defaultLabel = obj.toString();
            } catch (Exception exc) {
            }
        }
        return defaultLabel;
    }

    /**
     * Reads the window once and hands the snapshot to a WindowMoveListener built with this store,
     * the names, this user's reference and callback.
     */
    public void checkWindowExists(String windowName, String windowType,
                                  Callback<Boolean> callback) {
        if ((databaseRoot != null) && (currentUser != null)) {
            final DatabaseReference userRef =
                    databaseRoot.getRoot().child("users/" + currentUser.getUid());
            userRef.child("windows/" + windowName)
                    .addListenerForSingleValueEvent(
                            new WindowMoveListener(this, windowName, windowType, userRef, callback));
        }
    }

    /**
     * Only windows that have a call query accept subscribers. The callback is called at once with
     * the window's entry in latestCallPairs, which may be null.
     */
    public void subscribeToCall(String wndName, Callback<Pair<CallEvent, VisitorEvent>> callback) {
        Query q = windowQueries.get(wndName);
        if (q != null) {
            Set<Callback<Pair<CallEvent, VisitorEvent>>> l = callSubscribers.get(wndName);
            if (l == null) {
                l = new HashSet<>();
            }
            l.add(callback);
            callSubscribers.put(wndName, l);
            callback.call(latestCallPairs.get(wndName));
        }
    }

    /**
     * Delay from options, 1 by default or when the value is not a Long.
     */
    public int getDelayBetweenSlides() {
        int delay = 1;
        Object obj = getOptionsData().get("delayBetweenSlides");
        if (obj != null) {
            try {
                delay = ((Long) obj).intValue();
            } catch (Exception exc) {
                delay = 1;
            }
        }
        return delay;
    }

    /**
     * The live map, not a copy; null until the first windows read.
     */
    public Map<String, Map<String, Object>> getWindowsRaw() {
        return windowsRaw;
    }

    /**
     * Going offline and then online makes the database client drop and reopen its connection.
     */
    public void reconnect() {
        FirebaseDatabase.getInstance().goOffline();
        FirebaseDatabase.getInstance().goOnline();
    }

    /**
     * Only pairs that have a call query accept subscribers. The callback is called at once with
     * getCallPair, so it gets either the cached pair or the key pair.
     */
    public void subscribeToPair(String wndName, String serviceName, Callback<Pair<?, ?>> callback) {
        Pair<String, String> key = new Pair<>(wndName, serviceName);
        Query q = pairQueries.get(key);
        if (q != null) {
            Set<Callback<Pair<?, ?>>> l = pairSubscribers.get(key);
            if (l == null) {
                l = new HashSet<>();
            }
            l.add(callback);
            pairSubscribers.put(key, l);
            callback.call(getCallPair(wndName, serviceName));
        }
    }

    /**
     * Font color from options as text, white (#FFFFFF) by default.
     */
    public String getFontColor() {
        String fontColor = "#FFFFFF";
        Object obj = getOptionsData().get("fontColor");
        if (obj != null) {
            try {
                fontColor = obj.toString();
            } catch (Exception exc) {
            }
        }
        return fontColor;
    }

    /**
     * The live map, not a copy; null until the first windows read.
     */
    public Map<String, Map<String, Map<String, Object>>> getWindowsData() {
        return windowsData;
    }

    /**
     * Listens to the newest customer child and passes on only visitors stamped after a mark set 1
     * s ahead of the device clock, so the child replayed on attach is normally skipped. Each
     * delivered visitor raises the mark, so later arrivals with older stamps are dropped. The mark
     * is shared by every subscriber.
     */
    public void subscribeNewVisitors(Callback<VisitorEvent> callback) {
        if ((databaseRoot != null) && (currentUser != null) && (customersRef != null)) {
            lastEventTime = System.currentTimeMillis() + 1_000L;
            ChildListenerAdapter newVisitorListener = new ChildListenerAdapter() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String prevChildKey) {
                    VisitorEvent visitorData = dataSnapshot.getValue(VisitorEvent.class);
                    if (visitorData != null) {
                        // Listen only for recent events
                        if (visitorData.timestamp != null && visitorData.timestamp > lastEventTime) {
                            lastEventTime = visitorData.timestamp;
                            visitorData.eventKey = dataSnapshot.getKey();
                            callback.call(visitorData);
                        }
                    }
                }
            };
            newVisitorListeners.put(callback, newVisitorListener);
            customersRef.limitToLast(1)
                    .addChildEventListener(newVisitorListener);
        }
    }

    /**
     * Services whose checkInMethod is queue (2) or ticket (3); servicesData must be loaded.
     */
    public Map<String, Map<String, Object>> getCheckInWindows() {
        Map<String, Map<String, Object>> filteredServices = new HashMap<>();
        for (Map.Entry<String, Map<String, Object>> e : getServicesData().entrySet()) {
            String k = e.getKey();
            Map<String, Object> svc = e.getValue();
            if (svc.containsKey("checkInMethod")) {
                Long checkInMethod = (Long) svc.get("checkInMethod");
                if (checkInMethod != null && (checkInMethod.equals(checkInQueue) || checkInMethod.equals(checkInTicket))) {
                    filteredServices.put(k, svc);
                }
            }
        }
        return filteredServices;
    }

    /**
     * True when getChainedServices finds at least one valid follower.
     */
    public boolean hasChainedServices(String serviceName) {
        return getChainedServices(serviceName).size() > 0;
    }

    // Sends a notification to every waiting visitor from the called one onwards
    void notifyWaitingVisitors(Long number, String service, String window) {
        // position is the visitor's index in the whole oldest-first list and counts every visitor.
        // With the called visitor at index 0, that visitor gets awaiting -1 and a message to go to
        // the window. Index 1 gets awaiting 0 and "you are next", index 2 gets awaiting 1 and "one
        // person ahead", and index 5 gets awaiting 4 with n = 4. A null number, as callNextNumber
        // events carry, or a number not in the list matches no one, so nothing is sent.
        List<VisitorEvent> visitors = getVisitorsByService(service);
        Context context = App.getAppContext();
        boolean found = false;
        int position = 0;
        for (VisitorEvent visitor : visitors) {
            boolean isCalled = visitor.number.equals(number);
            found |= isCalled;
            if (found && visitor.hasMessagingID()) {
                Map<String, String> data = new HashMap<>();
                data.put("awaiting", String.valueOf(isCalled ? -1 : position - 1));
                String title;
                String body;
                if (position != 0 && !isCalled) {
                    if (position == 1) {
                        title = context.getString(R.string.you_are_next);
                        body = context.getString(R.string.please_be_ready);
                    } else if (position == 2) {
                        title = context.getString(R.string.you_are_closer_to_being_called);
                        body = context.getString(R.string.there_is_one_person_ahead_of_you);
                    } else {
                        title = context.getString(R.string.you_are_closer_to_being_called);
                        body = context.getString(R.string.there_are_n_persons_ahead_of_you,
                                String.valueOf(position - 1));
                    }
                } else {
                    title = context.getString(R.string.you_have_been_called);
                    body = context.getString(R.string.go_to_window_w, getWindowLabel(), window);
                    data.put("window", window);
                }
                sendVisitorMessage(title, body, "", visitor, data, null);
            }
            position++;
        }
    }

    /**
     * The callback is called at once with the current options map.
     */
    public void addOptionsCallback(Callback<Map<String, Object>> callback) {
        if (!optionsCallbacks.contains(callback)) {
            optionsCallbacks.add(callback);
        }
        callback.call(optionsData);
    }

    /**
     * Row height index from options, 2 by default.
     */
    public int getRowHeightIndex() {
        int rowHeight = 2;
        Object obj = getOptionsData().get("globalRowHeight");
        if (obj != null) {
            try {
                rowHeight = ((Long) obj).intValue();
            } catch (Exception exc) {
            }
        }
        return rowHeight;
    }

    /**
     * True unless the service has checkInMethod 0; unknown services and services without a value
     * count as enabled.
     */
    public boolean isCheckInEnabled(String service) {
        Map<String, Map<String, Object>> servicesData = getServicesData();
        if (servicesData != null) {
            Map<String, Object> serviceData = servicesData.get(service);
            if (serviceData != null) {
                Long mode = (Long) serviceData.get("checkInMethod");
                if (mode != null && mode.equals(checkInOff)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Writes the notification to external/visitors/<vuid>/nt, replacing that node. Entries in data
     * are merged last, so a data key such as title overrides the argument. The callback gets
     * SUCCESS or null.
     */
    public void sendDisplayNotification(String title, String body, String icon, String vuid,
                                        Map<String, String> data, Callback<String> callback) {
        if ((databaseRoot != null) && (currentUser != null)) {
            Map<String, Object> item = new HashMap<>();
            item.put("title", title);
            item.put("body", body);
            item.put("icon", icon);
            item.put("rd", null);
            if (data != null) {
                item.putAll(data);
            }
            externalVisitorsRef.child(vuid)
                    .child("nt")
                    .setValue(item, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError ex, DatabaseReference ref) {
                            if (callback != null) {
                                callback.call(ex == null ? "SUCCESS" : null);
                            }
                        }
                    });
        }
    }

    /**
     * The callback is called at once with null, so it reads the counters right away.
     */
    public void addCountersCallback(Callback<Void> callback) {
        if (!countersCallbacks.contains(callback)) {
            countersCallbacks.add(callback);
        }
        callback.call(null);
    }

    /**
     * A Boolean true gives 0 and false gives 1. A Long is used as is, except that values above 1
     * give 0. Anything else gives 0.
     */
    public int getKioskStatus() {
        int kioskStatus = 0;
        Object obj = getOptionsData().get("kioskStatus");
        if (obj instanceof Boolean) {
            kioskStatus = ((Boolean) obj) ? 0 : 1;
        } else if (obj instanceof Long) {
            kioskStatus = ((Long) obj).intValue();
            if (kioskStatus > 1) {
                kioskStatus = 0;
            }
        }
        return kioskStatus;
    }

    /**
     * True only when the service is loaded and has an idCodeScan value other than 0.
     */
    public boolean isIdCodeScanEnabled(String service) {
        Map<String, Map<String, Object>> servicesData = getServicesData();
        if (servicesData != null) {
            Map<String, Object> serviceData = servicesData.get(service);
            if (serviceData != null) {
                Long mode = (Long) serviceData.get("idCodeScan");
                if (mode != null && !mode.equals(idCodeScanOff)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Prefers the messaging token mt, sent through funSendVisitorMessage, and otherwise uses vuid
     * for a display notification. With neither, nothing is sent and callback is not called.
     */
    public void sendVisitorMessage(String title, String text, String icon,
                                   VisitorEvent visitorData, Map<String, String> data,
                                   Callback<String> callback) {
        if (visitorData.mt != null) {
            sendFunctionMessage(title, text, icon, visitorData.mt, data, callback);
        } else if (visitorData.vuid != null) {
            sendDisplayNotification(title, text, icon, visitorData.vuid, data, callback);
        }
    }

    /**
     * Writes each field of serviceData under services/<name>, -1 for the service in every known
     * window and -1 for both run counters, so the first call and the first visitor, each taken as
     * last plus 1, start at 0. When voice playback is on, a refresh command follows the write.
     * Without a user the task fails at once.
     */
    public Task<?> addService(String serviceName, Map<String, Object> serviceData) {
        Task task;
        if ((databaseRoot != null) && (currentUser != null)) {
            Long empty = -1L;
            Map<String, Object> update = new HashMap<>();
            for (Map.Entry<String, Object> e : serviceData.entrySet()) {
                update.put("services/" + serviceName + "/" + e.getKey(), e.getValue());
            }
            Iterator<String> wi = getWindowsData().keySet().iterator();
            while (wi.hasNext()) {
                update.put("windows/" + wi.next() + "/" + serviceName, empty);
            }
            update.put("run/services/" + serviceName, empty);
            update.put("run/customers/" + serviceName, empty);
            task = databaseRoot.getRoot().child("users/" + currentUser.getUid())
                    .updateChildren(update);
            if (isVoicePlaybackEnabled()) {
                task = task.continueWithTask(t -> refreshAfterService(t));
            }
        } else {
            task = Tasks.forException(new Exception());
        }
        return task;
    }

    public Map<String, Long> getServiceCounters() {
        return serviceCounters;
    }

    /**
     * True for queue (2) or ticket (3) check-in. The service must have checkInMethod, which
     * applyServiceDefaults makes sure of for loaded services.
     */
    public boolean isWindowCheckIn(String serviceName) {
        Map<String, Object> service = getServicesData().get(serviceName);
        return (service != null) &&
                (service.get("checkInMethod").equals(checkInQueue) ||
                        service.get("checkInMethod").equals(checkInTicket));
    }

    /**
     * Calls funSendVisitorMessage with the title, body, icon, token and any extra data. The
     * callback gets the function's string result or null on failure; a successful non-string
     * result reaches no callback.
     */
    public void sendFunctionMessage(String title, String body, String icon, String registrationToken,
                                    Map<String, String> data, Callback<String> callback) {
        Map<String, Object> item = new HashMap<>();
        item.put("title", title);
        item.put("body", body);
        item.put("icon", icon);
        item.put("registrationToken", registrationToken);
        if (data != null) {
            item.putAll(data);
        }
        FirebaseFunctions.getInstance()
                .getHttpsCallable("funSendVisitorMessage")
                .call(item)
                .continueWith(task -> task.getResult().getData())
                .addOnCompleteListener(new OnCompleteListener<Object>() {
                    @Override
                    public void onComplete(Task<Object> task) {
                        if (task.isSuccessful()) {
                            Object d = task.getResult();
                            if (d instanceof String) {
                                if (callback != null) {
                                    callback.call((String) d);
                                }
                            }
                        } else {
                            if (callback != null) {
                                callback.call(null);
                            }
                        }
                    }
                });
    }

    /**
     * Sets dbVersion to 1. The callback gets null whether or not the write failed.
     */
    public void setDbVersion(Callback<Long> callback) {
        databaseRoot.getRoot().child("users/" + currentUser.getUid())
                .child("dbVersion")
                .setValue(Integer.valueOf(1), new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError ex, DatabaseReference ref) {
                        if (callback != null) {
                            callback.call(null);
                        }
                    }
                });
    }

    /**
     * Adds callback to the service's list, creating the list if needed, then calls it at once with
     * the service's current data. servicesData must be loaded.
     */
    public void addServiceCallback(String servName, Callback<Map<String, Object>> callback) {
        if (!serviceCallbacks.containsKey(servName)) {
            serviceCallbacks.put(servName, new LinkedList<Callback<Map<String, Object>>>());
        }
        List<Callback<Map<String, Object>>> cbList = serviceCallbacks.get(servName);
        if (!cbList.contains(callback)) {
            cbList.add(callback);
        }
        callback.call(servicesData.get(servName));
    }

    public Map<String, Long> getCustomerCounters() {
        return customerCounters;
    }

    public void setThemeColor(String themeColor) {
        setOption("themeColor", themeColor);
    }

    /**
     * Writes the device's system info and configured name under devices/<deviceId>, replacing any
     * earlier record for the same id.
     */
    public void registerDevice(Context context, Settings settings) {
        if ((databaseRoot != null) && (currentUser != null)) {
            DatabaseReference userRef = databaseRoot.getRoot().child("users/" + currentUser.getUid());
            String deviceId = AppUtils.getDeviceId(context);
            DeviceSystemInfo systemInfo = DeviceSystemInfo.DeviceSystemInfoCollector.collect();
            DeviceInfo deviceInfo = new DeviceInfo(systemInfo, settings.getDeviceName());
            Map<String, Object> update = new HashMap<>();
            update.put("devices/" + deviceId, deviceInfo);
            userRef.updateChildren(update);
        }
    }

    //************************************************************************************
    // Users Service/Status/Window Info
    //************************************************************************************

    void applyServiceDefaults(String service, Map<String, Object> svcData) {
        // Fills missing keys in place and stores the same map object in servicesData, so the
        // caller's map becomes the cached one. Existing values, including explicit nulls kept as
        // keys, are left alone. svcData must be non-null.
        if (!svcData.containsKey("idValidation")) {
            svcData.put("idValidation", idValidationNone);
        }
        if (!svcData.containsKey("idMaxLength")) {
            svcData.put("idMaxLength", idMaxLengthDefault);
        }
        if (!svcData.containsKey("idMinLength")) {
            svcData.put("idMinLength", idMinLengthDefault);
        }
        if (!svcData.containsKey("checkInMethod")) {
            svcData.put("checkInMethod", checkInWindow);
        }
        if (!svcData.containsKey("idLabel")) {
            svcData.put("idLabel", "Default");
        }
        if (!svcData.containsKey("color")) {
            svcData.put("color", "#C5CAE9");
        }
        if (!svcData.containsKey("useNameInButton")) {
            svcData.put("useNameInButton", trueValue);
        }
        if (!svcData.containsKey("buttonTitle")) {
            svcData.put("buttonTitle", "");
        }
        if (!svcData.containsKey("buttonCaption")) {
            svcData.put("buttonCaption", "");
        }
        servicesData.put(service, svcData);
    }

    /**
     * Pushes a debug event only while the level set by listenDebugLevel is above 0. Errors go to
     * logDatabaseError.
     */
    public void writeDebugEvent(String type, String desc) {
        if ((databaseRoot != null) && (currentUser != null) && App.getInstance().getTurns() > 0) {
            DatabaseReference usersRef =
                    databaseRoot.getRoot().child("users/" + currentUser.getUid());
            String eventKey = usersRef.child("events").child("debug").push().getKey();
            DebugLogEvent debugLogEvent = new DebugLogEvent(type, desc);
            Map<String, Object> update = new HashMap<>();
            update.put("events/debug/" + eventKey, debugLogEvent);
            usersRef.updateChildren(update,
                    (ex, ref) -> logDatabaseError(ex, ref));
        }
    }

    /**
     * Stored as a long, matching the Long that getDelayBetweenSlides expects when reading it back.
     */
    public void setDelayBetweenSlides(int delayBetweenSlides) {
        setOption("delayBetweenSlides", (long) delayBetweenSlides);
    }

    /**
     * The new slide's key is one more than AppUtils.countEntries(galleryData), as text; for
     * example a count of 3 gives "4". url, name and fit are written in one update, and the
     * callback gets true when it succeeded.
     */
    public void addGalleryItem(String fileUrl, String fileName, Long fit, Callback<Boolean> callback) {
        if ((databaseRoot != null) && (currentUser != null)) {
            databaseRoot.getRoot().child("users").child(currentUser.getUid());
            String entry = String.valueOf(AppUtils.countEntries(galleryData) + 1);
            Map<String, Object> data = new HashMap<>();
            data.put("config/gallery/" + entry + "/url", fileUrl);
            data.put("config/gallery/" + entry + "/name", fileName);
            data.put("config/gallery/" + entry + "/fit", fit);
            DatabaseReference.CompletionListener cb = new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError ex, DatabaseReference ref) {
                    if (callback != null) {
                        callback.call(ex == null);
                    }
                }
            };
            databaseRoot
                    .getRoot()
                    .child("users/" + currentUser.getUid())
                    .updateChildren(data, cb);
        }
    }

    /**
     * Reads a Double; a whole number stored in the database comes back as a Long, fails the cast
     * and leaves the default 0.2.
     */
    public float getPanelLeftWidthPercent() {
        float widthPercent = 0.2f;
        Object obj = getOptionsData().get("panelLeftWidthPercent");
        if (obj != null) {
            try {
                widthPercent = ((Double) obj).floatValue();
            } catch (Exception exc) {
            }
        }
        return widthPercent;
    }

    /**
     * True only when global app_stable_version is a Long below 120; for example 119 gives true and
     * 120 gives false.
     */
    public boolean isAppStableVersion() {
        return globalData.containsKey("app_stable_version")
                && globalData.get("app_stable_version") instanceof Long
                && 120L > (Long) globalData.get("app_stable_version");
    }

    /**
     * Clears the playing id and stores videoId as the disabled one in one update; the video
     * listeners then tell their callbacks.
     */
    public void disableYtVideo(String videoId, Callback<Boolean> cb) {
        if (configRef != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("ytVideoId", null);
            data.put("disabledYTVideoId", videoId);
            configRef.updateChildren(data, (ex, ref) -> notifyUpdateSuccess(cb, ex, ref));
        }
    }

    /**
     * The callback is called at once with galleryData, which is null before the first gallery
     * read.
     */
    public void addGalleryCallback(Callback<Map<String, Map<String, Object>>> callback) {
        if (!galleryCallbacks.contains(callback)) {
            galleryCallbacks.add(callback);
        }
        callback.call(galleryData);
    }

    /**
     * Services that the settings list as managed, sorted by name. Pairs missing a name compare as
     * equal, so their order relative to others is not fixed. Empty when services are not loaded.
     */
    public List<Pair<String, Map<String, Object>>> getServicePages(Settings settings) {
        List<Pair<String, Map<String, Object>>> serviceNameList = new LinkedList<>();
        if (servicesData != null) {
            Set<String> selectedServices = settings.getManagedServices();
            for (Map.Entry<String, Map<String, Object>> service : servicesData.entrySet()) {
                if (selectedServices.contains(service.getKey())) {
                    serviceNameList.add(new Pair<>(service.getKey(), service.getValue()));
                }
            }
            Collections.sort(serviceNameList, new Comparator<Pair<String, Map<String, Object>>>() {
                @Override
                public int compare(Pair<String, Map<String, Object>> o1,
                                   Pair<String, Map<String, Object>> o2) {
                    if (o1 != null && o2 != null &&
                            o1.second != null && o2.second != null) {
                        String nameo1 = (String) o1.second.get("name");
                        String nameo2 = (String) o2.second.get("name");
                        if (nameo1 != null && nameo2 != null) {
                            return nameo1.compareTo(nameo2);
                        }
                    }
                    return 0;
                }
            });
        }
        return serviceNameList;
    }

    /**
     * Resolves TRUE when firstLogin is missing or true, after creating demo data, and FALSE when
     * it is false. A cancelled read also gives TRUE, without demo data. The completion listener is
     * tied to activity, so it is removed if the activity stops first and the task then stays
     * pending.
     */
    public Task<Boolean> checkFirstLogin(Activity activity) {
        TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        Task<Boolean> task = source.getTask();
        if ((databaseRoot != null) && (currentUser != null)) {
            databaseRoot.getRoot().child("users/" + currentUser.getUid() + "/config").child("firstLogin")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            source.setResult(Boolean.TRUE);
                        }

                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.getValue() != null) {
                                Boolean value = dataSnapshot.getValue(Boolean.class);
                                if (value == null || !value) {
                                    source.setResult(Boolean.FALSE);
                                    return;
                                }
                            }
                            // First login: create the demo data
                            createDemoData().addOnCompleteListener(activity,
                                    t -> source.setResult(Boolean.TRUE));
                        }
                    });
        }
        return task;
    }

    /**
     * Marks first login as done; without a user the task fails at once.
     */
    public Task<Void> clearFirstLogin() {
        return (databaseRoot != null) && (currentUser != null)
                ? configRef.child("firstLogin").setValue(Boolean.FALSE)
                : Tasks.forException(new Exception());
    }

    /**
     * Registration calls the callback once with null.
     */
    public void addPrefixCallback(Callback<String> callback) {
        prefixCallbacks.add(callback);
        callback.call(null);
    }

    /**
     * 999 with the 3-digit setting and 99 otherwise.
     */
    public int getMaxTurnNumber() {
        int retVal = 99;
        switch (getTurnDigitsSetting()) {
            case 1:
                retVal = 999;
                break;
            default:
                break;
        }
        return retVal;
    }

    /**
     * True when the service is loaded, has a non-empty chainedServices text and a checkInMethod
     * that is not the off object; the named services themselves are not checked.
     */
    public boolean isChainedServiceValid(String service) {
        boolean isValid = false;
        if (servicesData.containsKey(service)) {
            Map<String, Object> serviceData = servicesData.get(service);
            String chainedServices =
                    serviceData != null ? (String) serviceData.get("chainedServices") : null;
            boolean specified = chainedServices != null && chainedServices.length() > 0;

            if ((serviceData != null) && (serviceData.get("checkInMethod") != checkInOff) &&
                    specified) {
                isValid = true;
            }
        }
        return isValid;
    }

    public void setFontColor(String fontColor) {
        setOption("fontColor", fontColor);
    }

    public void addYtVideoCallback(Callback<Pair<String, String>> callback) {
        if (!ytVideoCallbacks.contains(callback)) {
            ytVideoCallbacks.add(callback);
        }
        callback.call(new Pair<>(ytVideoId, disabledYtVideoId));
    }

    /**
     * False only when the service is loaded and its mode is set to something other than 1 or 3,
     * such as 0 or 2; unloaded services and a missing mode give true.
     */
    public boolean hasCheckInMode(String service) {
        if (servicesData.containsKey(service)) {
            Object mode = servicesData.get(service).get("checkInMethod");
            if (mode != null && !mode.equals(checkInWindow) && !mode.equals(checkInTicket)) {
                return false;
            }
        }
        return true;
    }

    public void setGlobalRowHeight(int globalRowHeight) {
        setOption("globalRowHeight", (long) globalRowHeight);
    }

    /**
     * Creates the window holding only a _data placeholder, so the node exists while it has no
     * service entries yet. With voice playback on, a refresh command follows. Returns null without
     * a user.
     */
    public Task<Object> addWindow(String windowName) {
        if ((databaseRoot != null) && (currentUser != null)) {
            Map<String, Object> update = new HashMap<>();
            update.put("_data", "");
            Task task = databaseRoot.getRoot()
                    .child("users/" + currentUser.getUid() + "/windows")
                    .child(windowName)
                    .setValue(update);
            Task result;
            if (isVoicePlaybackEnabled()) {
                result = task.continueWithTask(t -> refreshAfterWindow(t));
            } else {
                result = task.continueWithTask(t -> ignoreTask(t));
            }
            return result;
        }
        return null;
    }

    /**
     * The live options map, replaced only by dispose.
     */
    public Map<String, Object> getOptionsData() {
        return optionsData;
    }

    /**
     * The playback option may be stored as a positive Long or as a Boolean; anything else counts
     * as off.
     */
    public boolean isVoicePlaybackEnabled() {
        Object obj = getOptionsData().get(voicePlaybackPrefKey);
        boolean enabled = false;
        if (obj != null) {
            try {
                if (obj instanceof Long) {
                    enabled = ((Long) obj) > 0L;
                } else {
                    enabled = (Boolean) obj;
                }
            } catch (Exception exc) {
            }
        }
        return enabled;
    }

    /**
     * Writes only the fit field of one slide; the callback gets the error, or null on success.
     */
    public void updateGalleryFit(String fileName, Long fit, Callback<DatabaseError> callback) {
        if ((databaseRoot != null) && (currentUser != null)) {
            Map<String, Object> update = new HashMap<>();
            update.put("config/gallery/" + fileName + "/fit", fit);
            databaseRoot.getRoot()
                    .child("users/" + currentUser.getUid())
                    .updateChildren(update, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError ex, DatabaseReference ref) {
                            if (callback != null) {
                                callback.call(ex);
                            }
                        }
                    });
        }
    }

    /**
     * Only a first registration adds the callback and calls it at once; registering again changes
     * nothing.
     */
    public void addWindowCountCallback(Callback<Map<String, Map<String, Long>>> callback) {
        if (!windowCountCallbacks.contains(callback)) {
            windowCountCallbacks.add(callback);
            Map<String, Map<String, Map<String, Object>>> windows = windowsData;
            callback.call(windows == null ? null : extractLongValues(windows));
        }
    }

    /**
     * All loaded services, sorted by name; services without a name compare as equal. servicesData
     * must be loaded.
     */
    public List<Pair<String, Map<String, Object>>> getSortedServices() {
        List<Pair<String, Map<String, Object>>> serviceNameList = new LinkedList<>();
        for (Map.Entry<String, Map<String, Object>> e : servicesData.entrySet()) {
            serviceNameList.add(new Pair<>(e.getKey(), e.getValue()));
        }
        Collections.sort(serviceNameList, new Comparator<Pair<String, Map<String, Object>>>() {
            @Override
            public int compare(Pair<String, Map<String, Object>> o1,
                               Pair<String, Map<String, Object>> o2) {
                if (o1 != null && o1.second != null && o1.second.containsKey("name") && o2 != null &&
                        o2.second != null && o2.second.containsKey("name")) {
                    return ((String) o1.second.get("name")).compareTo((String) o2.second.get("name"));
                }
                return 0;
            }
        });
        return serviceNameList;
    }

    /**
     * Waiting list visibility from options, off by default or when the value is not a Boolean.
     */
    public boolean isWaitingListShown() {
        boolean showWaitingList = false;
        Object obj = getOptionsData().get("showWaitingList");
        if (obj != null) {
            try {
                showWaitingList = (Boolean) obj;
            } catch (Exception exc) {
            }
        }
        return showWaitingList;
    }

    /**
     * Merges one option into config/options, leaving the others in place; without a user the task
     * fails at once.
     */
    public Task<?> setOption(String option, Object data) {
        Task<Void> task;
        if ((databaseRoot != null) && (currentUser != null) && (optionsRef != null)) {
            Map<String, Object> update = new HashMap<>();
            update.put(option, data);
            task = optionsRef.updateChildren(update);
        } else {
            task = Tasks.forException(new Exception());
        }
        return task;
    }

    /**
     * True when every loaded service has a non-null audio value, and also when no services are
     * loaded.
     */
    public boolean allServicesHaveAudio() {
        Map<String, Map<String, Object>> servicesData = instance.getServicesData();
        boolean allHaveAudio = true;
        if (servicesData != null) {
            for (Map.Entry<String, Map<String, Object>> s : servicesData.entrySet()) {
                Map<String, Object> data = s.getValue();
                if (!data.containsKey("audio") || data.get("audio") == null) {
                    allHaveAudio = false;
                }
            }
        }
        return allHaveAudio;
    }

    /**
     * Same as getPanelLeftWidthPercent, with a default of 0.3.
     */
    public float getPanelRightWidthPercent() {
        float widthPercent = 0.3f;
        Object obj = getOptionsData().get("panelRightWidthPercent");
        if (obj != null) {
            try {
                widthPercent = ((Double) obj).floatValue();
            } catch (Exception exc) {
            }
        }
        return widthPercent;
    }

    /**
     * Weather is shown by default and when the value is not a Boolean.
     */
    public boolean isWeatherDisplayed() {
        boolean displayWeather = true;
        Object obj = getOptionsData().get("weatherDisplay");
        if (obj != null) {
            try {
                displayWeather = (Boolean) obj;
            } catch (Exception exc) {
            }
        }
        return displayWeather;
    }

    /**
     * Writes both options in one update so they change together.
     */
    public void setTwoOptions(String option1, Object data1, String option2, Object data2) {
        if ((databaseRoot != null) && (currentUser != null) && (optionsRef != null)) {
            Map<String, Object> update = new HashMap<>();
            update.put(option1, data1);
            update.put(option2, data2);
            optionsRef.updateChildren(update);
        }
    }

    /**
     * Checks _audio in windowsRaw, since windowsData leaves out _ keys; true when there are no
     * windows.
     */
    public boolean allWindowsHaveAudio() {
        Map<String, Map<String, Object>> windowsData = instance.getWindowsRaw();
        boolean allHaveAudio = true;
        if (windowsData != null) {
            for (Map.Entry<String, Map<String, Object>> w : windowsData.entrySet()) {
                Map<String, Object> data = w.getValue();
                if (!data.containsKey("_audio") || data.get("_audio") == null) {
                    allHaveAudio = false;
                }
            }
        }
        return allHaveAudio;
    }

    /**
     * Returns the last called number passed through padToDigits, for example 57 becomes 99 with 2
     * digits; a missing counter gives -1.
     */
    public long getServiceNextNumber(String service) {
        Long val = getServiceCounters().get(service);
        return padToDigits(val != null ? val : -1L);
    }

    /**
     * isNextNumber is true when the window shows no number for the service or shows exactly this
     * one. The visitor with this number is then looked up and the result goes to a
     * DirectCallWriter built with these values.
     */
    public void confirmCallNumber(String window, String service, Long number,
                                  Callback<Long> onSuccess, Callback<Integer> onError) {
        if ((databaseRoot != null) && (currentUser != null)) {
            final DatabaseReference userRef =
                    databaseRoot.getRoot().child("users/" + currentUser.getUid());
            Map<String, Object> windowData = getServiceWindowData(window, service);
            Long lastServiceNumber = windowData != null ? (Long) windowData.get("number") : null;
            boolean isNextNumber = lastServiceNumber == null || lastServiceNumber.equals(number);
            findVisitorByNumber(service, number, new DirectCallWriter(this, userRef, window,
                    service, number, isNextNumber, onSuccess, onError));
        }
    }

    /**
     * Replaces config/options as a whole with data. Without a user it resolves with null instead
     * of failing.
     */
    public Task<Void> setConfigOptions(Map<String, Object> data) {
        Task<Void> task;
        if ((databaseRoot != null) && (currentUser != null)) {
            task = databaseRoot.getRoot().child("users").child(currentUser.getUid())
                    .child("config/options").setValue(data);
        } else {
            task = Tasks.forResult(null);
        }
        return task;
    }

    /**
     * Same as getServiceNextNumber, for the visitor counter.
     */
    public long getCustomerNextNumber(String service) {
        Long val = getCustomerCounters().get(service);
        return padToDigits(val != null ? val : -1L);
    }

    /**
     * The float widths are stored in one update; getPanelLeftWidthPercent and
     * getPanelRightWidthPercent read them back as Double.
     */
    public void setPanelWidths(float panelLeftPercentWidth, float panelRightPercentWidth) {
        setTwoOptions("panelLeftWidthPercent", panelLeftPercentWidth,
                "panelRightWidthPercent", panelRightPercentWidth);
    }

    /**
     * The next number is the last called one plus 1, so 41 gives 42 and a missing counter gives 0.
     * isNextNumber is true when the window shows no number for the service or shows exactly that
     * next number. The visitor with that number is looked up and the result goes to a
     * CallEventWriter.
     */
    public void callNextNumber(String window, String service,
                               Callback<Long> onSuccess, Callback<Integer> onError) {
        if ((databaseRoot != null) && (currentUser != null)) {
            Long lastNumber = getServiceCounters().get(service);
            Long nextNumber = (lastNumber == null ? -1L : lastNumber) + 1L;
            Map<String, Object> windowData = getServiceWindowData(window, service);
            Long lastServiceNumber = windowData != null ? (Long) windowData.get("number") : null;
            boolean isNextNumber = lastServiceNumber == null || lastServiceNumber.equals(nextNumber);
            findVisitorByNumber(service, nextNumber, new CallEventWriter(this, window, service,
                    nextNumber, isNextNumber, onSuccess, onError));
        }
    }

    /**
     * Parses the service's color, falling back to #C5CAE9 when the service or its color is missing
     * or the text cannot be parsed.
     */
    public int getServiceColor(String serviceName) {
        int colorInt = Color.parseColor("#C5CAE9");
        if ((servicesData != null) && (servicesData.containsKey(serviceName))) {
            Map<String, Object> serviceData = servicesData.get(serviceName);
            if ((serviceData != null) && serviceData.containsKey("color")) {
                try {
                    colorInt = Color.parseColor((String) servicesData.get(serviceName).get("color"));
                } catch (Exception exc) {
                    // Badly formed color string
                }
            }
        }
        return colorInt;
    }

    /**
     * Sets the last called number for a service; listenRunCounters then updates serviceCounters.
     */
    public Task<Void> setServiceCount(String service, Long count) {
        Map<String, Object> update = new HashMap<>();
        update.put("run/services/" + service, count);
        return userRef.updateChildren(update);
    }

    /**
     * Re-issues the call for window_fw followed by number under a new push key and deletes the old
     * one, but only if it has not been forwarded yet, meaning its fw is empty. The original
     * service and number carry over when present. Alongside this, it reads the window's entry for
     * fw and hands it to a WindowResetListener.
     */
    public void forwardCall(String window, String fw, Long number, Callback<Long> callback) {
        if ((databaseRoot != null) && (currentUser != null)) {
            final DatabaseReference userRef = databaseRoot.getRoot().child("users/" + currentUser.getUid());
            final DatabaseReference callsRef = userRef.child("events/calls");
            callsRef.orderByChild("call")
                    .equalTo(window + "_" + fw + number)
                    .limitToLast(1)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            databaseError.getDetails();
                        }

                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.getChildrenCount() >= 1) {
                                DataSnapshot e = dataSnapshot.getChildren().iterator().next();
                                CallEvent ce = e.getValue(CallEvent.class);
                                if (ce != null && (ce.fw == null || ce.fw.isEmpty())) {
                                    String k = e.getKey();
                                    String nk = userRef.child("events").child("calls").push().getKey();
                                    CallEvent updateEvent = ce.hasOriginalService() && ce.hasOriginalNumber() ?
                                            new CallEvent(window, fw, number,
                                                    ce.getOriginalService(), ce.getOriginalNumber()) :
                                            new CallEvent(window, fw, number);
                                    Map<String, Object> update = new HashMap<>();
                                    update.put(nk, updateEvent);
                                    update.put(k, null);
                                    callsRef.updateChildren(update);
                                }
                            }
                        }
                    });

            userRef.child("windows/" + window + "/" + fw)
                    .addListenerForSingleValueEvent(new WindowResetListener(this, window, fw, userRef, callback, number));
        }
    }

    /**
     * Display names of loaded services with duplicates merged; servicesData must be loaded.
     */
    public HashSet<String> getServiceNames() {
        HashSet<String> names = new HashSet<>();
        for (Map.Entry<String, Map<String, Object>> serviceEntry : servicesData.entrySet()) {
            Map<String, Object> service = serviceEntry.getValue();
            if (service.containsKey("name")) {
                names.add((String) service.get("name"));
            }
        }
        return names;
    }

    /**
     * callback must be non-null; it gets the write error, or null on success.
     */
    public void setServiceCounter(String service, Long number, Callback<DatabaseError> callback) {
        if ((databaseRoot != null) && (currentUser != null)) {
            final DatabaseReference userRef =
                    databaseRoot.getRoot().child("users/" + currentUser.getUid());
            Map<String, Object> data = new HashMap<>();
            data.put("run/services/" + service, number);
            userRef.updateChildren(data, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError ex, DatabaseReference ref) {
                    callback.call(ex);
                }
            });
        }
    }

    /**
     * Picks the oldest waiting visitor among the given services that have check-in on and posts a
     * FilterSpec for it with no callbacks. onCallNumberEvent handles it on the main thread and
     * confirms that number.
     */
    public void postCallEvent(String window, Set<String> services) {
        List<VisitorEvent> visitors = getVisitorsForServices(services);
        if (visitors.size() > 0) {
            VisitorEvent visitor = visitors.get(0);
            EventBus.getDefault().post(new FilterSpec(window, visitor.servicePrefix,
                    visitor.number, null, null));
        }
    }

    /**
     * Prefix to display name for every loaded service that has a name.
     */
    public Map<String, String> getServiceNameMap() {
        Map<String, String> names = new HashMap<>();
        if (servicesData != null) {
            for (Map.Entry<String, Map<String, Object>> serviceEntry : servicesData.entrySet()) {
                Map<String, Object> service = serviceEntry.getValue();
                if (service.containsKey("name")) {
                    names.put(serviceEntry.getKey(), (String) service.get("name"));
                }
            }
        }
        return names;
    }

    /**
     * Sets the last issued visitor number for a service.
     */
    public Task<Void> setCustomerCount(String service, Long count) {
        Map<String, Object> update = new HashMap<>();
        update.put("run/customers/" + service, count);
        return userRef.updateChildren(update);
    }

    /**
     * Visitor notifications go out first, based on in-memory visitors. A null number means call
     * the next one; otherwise the given number is confirmed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallNumberEvent(FilterSpec event) {
        String window = event.getWindow();
        String service = event.getService();
        notifyWaitingVisitors(event.getNumber(), service, window);
        if (event.getNumber() == null) {
            callNextNumber(window, service, event.getSuccessCallback(), event.getErrorCallback());
        } else {
            confirmCallNumber(window, service, event.getNumber(), event.getSuccessCallback(),
                    event.getErrorCallback());
        }
    }

    /**
     * Copies the counters and each window's entry, or -1 where a window lacks one, into an update
     * for destKey. It then deletes destKey, deletes originalKey and finally writes the update with
     * the original service data under destKey. The destKey delete must finish before the write, or
     * it would wipe the new data. If the second delete fails, svcData is null, nothing is written
     * and the callback is not called.
     */
    public void renameServiceKey(String originalKey, String destKey, Callback<Boolean> callback) {
        if ((databaseRoot != null) && (currentUser != null)) {
            // Move the service counters and window data to the new key
            final Map<String, Object> update = new HashMap<>();
            update.put("run/services/" + destKey, getServiceCounters().get(originalKey));
            update.put("run/customers/" + destKey, getCustomerCounters().get(originalKey));
            for (Map.Entry<String, Map<String, Map<String, Object>>> wnd : getWindowsData().entrySet()) {
                String wndKey = wnd.getKey();
                Map<String, Map<String, Object>> wndData = wnd.getValue();
                if (wndData.containsKey(originalKey)) {
                    update.put("windows/" + wndKey + "/" + destKey, wndData.get(originalKey));
                } else {
                    update.put("windows/" + wndKey + "/" + destKey, -1L);
                }
            }
            // Delete the destination service
            deleteService(destKey, new Callback<Map<String, Object>>() {
                @Override
                public void call(Map<String, Object> emptyResult) {
                    // And delete the previous content
                    deleteService(originalKey, new Callback<Map<String, Object>>() {
                        @Override
                        public void call(Map<String, Object> svcData) {
                            if (svcData != null) {
                                final DatabaseReference usersRef =
                                        databaseRoot.getRoot().child("users/" + currentUser.getUid());
                                // Put the new service information
                                update.put("services/" + destKey, svcData);
                                usersRef.updateChildren(update, new DatabaseReference.CompletionListener() {
                                    @Override
                                    public void onComplete(DatabaseError e, DatabaseReference ref) {
                                        if (callback != null) {
                                            callback.call(e == null);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            });
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getServiceValue(String service, String key, T def) {
        if (servicesData != null && servicesData.containsKey(service)) {
            Map<String, Object> d = servicesData.get(service);
            if (d != null && d.containsKey(key)) {
                def = (T) d.get(key);
            }
        }
        return def;
    }

    /**
     * callback must be non-null; it gets the number on success and null on error.
     */
    public void setCustomerCounter(String service, Long number, Callback<Long> callback) {
        if ((databaseRoot != null) && (currentUser != null)) {
            final DatabaseReference userRef =
                    databaseRoot.getRoot().child("users/" + currentUser.getUid());
            Map<String, Object> data = new HashMap<>();
            data.put("run/customers/" + service, number);
            userRef.updateChildren(data, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError ex, DatabaseReference ref) {
                    if (ex != null) {
                        ex.toString();
                    }
                    callback.call(ex == null ? number : null);
                }
            });
        }
    }

    /**
     * A version below 1 goes to v0Cb and one above 1 to v1Cb, each with the version; exactly 1
     * goes to vAny with null. For example 0 gives v0Cb(0), 2 gives v1Cb(2) and 1 gives vAny(null).
     */
    public void checkDbVersion(Callback<Long> v0Cb, Callback<Long> v1Cb, Callback<Long> vAny) {
        if ((databaseRoot != null) && (currentUser != null)) {
            fetchDbVersion(new Callback<Long>() {
                @Override
                public void call(Long version) {
                    if (version < 1) {
                        v0Cb.call(version);
                    } else if (version > 1) {
                        v1Cb.call(version);
                    } else {
                        vAny.call(null);
                    }
                }
            });
        }
    }

    @SuppressWarnings("unchecked")
    public void fetchRunServices(Callback<Map<String, Long>> callback) {
        if ((databaseRoot != null) && (currentUser != null)) {
            databaseRoot.getRoot().child("users/" + currentUser.getUid() + "/run/services")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onCancelled(DatabaseError error) {
                            callback.call(null);
                        }

                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            Map<String, Long> map = (Map<String, Long>) snapshot.getValue();
                            runningServices = map == null ? new HashMap<>() : map;
                            callback.call(new HashMap<>(runningServices));
                        }
                    });
        }
    }

    /**
     * jsonPath may contain slashes to reach a nested field, for example audio/url under
     * services/<name>.
     */
    public Task<Void> setServiceField(String serviceName, String jsonPath, Object data) {
        DatabaseReference userRef = databaseRoot.getRoot().child("users").child(currentUser.getUid());
        Map<String, Object> update = new HashMap<>();
        update.put("services/" + serviceName + "/" + jsonPath, data);
        return userRef.updateChildren(update);
    }

    public Map<String, Map<String, Object>> getServicesData() {
        return servicesData;
    }

    /**
     * Replaces the whole gallery node with galleryData; the gallery listener then brings the
     * in-memory map up to date.
     */
    public void setGalleryData(Map<String, Map<String, Object>> galleryData, Callback<Boolean> callback) {
        if ((databaseRoot != null) && (currentUser != null)) {
            databaseRoot.getRoot()
                    .child("users")
                    .child(currentUser.getUid())
                    .child("config/gallery")
                    .setValue(galleryData, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError ex, DatabaseReference ref) {
                            if (callback != null) {
                                callback.call(ex == null);
                            }
                        }
                    });
        }
    }

    /**
     * Stamps ignoreBefore with server time on a loaded service; otherwise the task fails at once.
     */
    public Task<Void> ignoreServiceBefore(String serviceName) {
        Map<String, Map<String, Object>> servicesData = getServicesData();
        Task<Void> task;
        if ((servicesData != null) && servicesData.containsKey(serviceName)) {
            Map<String, Object> update = new HashMap<>();
            update.put("ignoreBefore", ServerValue.TIMESTAMP);
            task = servicesRef.child(serviceName).updateChildren(update);
        } else {
            task = Tasks.forException(new Exception());
        }
        return task;
    }

    /**
     * A missing checkInMethod is taken as window check-in, so only services set to 0 are left out.
     */
    public Map<String, Map<String, Object>> getServicesWithCheckIn() {
        Map<String, Map<String, Object>> filteredServices = new HashMap<>();
        Map<String, Map<String, Object>> allServices = servicesData;
        if (allServices != null) {
            for (Map.Entry<String, Map<String, Object>> e : allServices.entrySet()) {
                Long checkInMethod = (Long) e.getValue().get("checkInMethod");
                if (checkInMethod == null) {
                    checkInMethod = checkInWindow;
                }
                if (!checkInMethod.equals(checkInOff)) {
                    filteredServices.put(e.getKey(), e.getValue());
                }
            }
        }
        return filteredServices;
    }

    /**
     * Stores videoId as the one to play and clears the disabled id in one update.
     */
    public void setYtVideoId(String videoId, Callback<Boolean> cb) {
        if (configRef != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("ytVideoId", videoId);
            data.put("disabledYTVideoId", null);
            configRef.updateChildren(data, (ex, ref) -> notifyWriteSuccess(cb, ex, ref));
        }
    }

    /**
     * Calls funCreateAPIKey with no data; the result is returned as is.
     */
    public Task<HttpsCallableResult> createApiKey() {
        return FirebaseFunctions.getInstance()
                .getHttpsCallable("funCreateAPIKey")
                .call(null);
    }

    /**
     * Services with check-in on whose showAtKiosk is missing or true; a missing checkInMethod
     * counts as window check-in.
     */
    public Map<String, Map<String, Object>> getKioskServices() {
        Map<String, Map<String, Object>> filteredServices = new HashMap<>();
        Map<String, Map<String, Object>> allServices = servicesData;
        if (allServices != null) {
            for (Map.Entry<String, Map<String, Object>> e : allServices.entrySet()) {
                Map<String, Object> svc = e.getValue();
                Boolean showAtKiosk = (Boolean) svc.get("showAtKiosk");
                Long checkInMethod = (Long) svc.get("checkInMethod");
                if (checkInMethod == null) {
                    checkInMethod = checkInWindow;
                }
                if (!checkInMethod.equals(checkInOff) && (showAtKiosk == null || showAtKiosk)) {
                    filteredServices.put(e.getKey(), svc);
                }
            }
        }
        return filteredServices;
    }

    /**
     * Writing this node fires listenVisitorExpiry, which restarts the visitor query with the new
     * window.
     */
    public Task<Void> setVisitorExpirySeconds(long seconds) {
        return visitorsExpiryRef.setValue(Long.valueOf(seconds));
    }

    /**
     * Asks funCreateDisplayCode for a new code; the callback is called only when the result is a
     * string.
     */
    public void createDisplayCode(Callback<String> callback) {
        Map<String, Object> data = new HashMap<>();
        FirebaseFunctions.getInstance()
                .getHttpsCallable("funCreateDisplayCode")
                .call(data)
                .continueWith(task -> task.getResult().getData())
                .addOnCompleteListener(new OnCompleteListener<Object>() {
                    @Override
                    public void onComplete(Task<Object> task) {
                        if (task.isSuccessful()) {
                            Object d = task.getResult();
                            if (d instanceof String) {
                                callback.call((String) d);
                            }
                        }
                    }
                });
    }

    /**
     * Looks at each linked provider and keeps the last one that is facebook.com, google.com or
     * password; null when there is none or no user is signed in.
     */
    public String getSignInProvider() {
        String provider = null;
        FirebaseUser u = FirebaseAuth.getInstance().getCurrentUser();
        if (u != null) {
            List<? extends UserInfo> providerData =
                    FirebaseAuth.getInstance().getCurrentUser().getProviderData();
            for (UserInfo p : providerData) {
                String pId = p.getProviderId();
                switch (pId) {
                    case "facebook.com":
                    case "google.com":
                    case "password":
                        provider = pId;
                        break;
                }
            }
        }
        return provider;
    }

    /**
     * Pushes a turnOffScreen command into events/commands. The callback gets whether the write
     * succeeded.
     */
    public void sendTurnOffScreen(Callback<Boolean> callback) {
        if ((databaseRoot != null) && (currentUser != null)) {
            final DatabaseReference userRef = databaseRoot.getRoot().child("users/" + currentUser.getUid());

            String callEventKey = userRef.child("events")
                    .child("commands").push().getKey();

            CommandEvent commandEvent = new CommandEvent("turnOffScreen", null);

            Map<String, Object> update = new HashMap<>();
            update.put("events/commands/" + callEventKey, commandEvent);

            userRef.updateChildren(update, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError ex, DatabaseReference ref) {
                    if (ex != null) {
                        ex.toString();
                    }
                    if (callback != null) {
                        callback.call(ex == null);
                    }
                }
            });
        }
    }

    /**
     * Same as createDisplayCode, using funCreateDisplayToken.
     */
    public void createDisplayToken(Callback<String> callback) {
        Map<String, Object> data = new HashMap<>();
        FirebaseFunctions.getInstance()
                .getHttpsCallable("funCreateDisplayToken")
                .call(data)
                .continueWith(task -> task.getResult().getData())
                .addOnCompleteListener(new OnCompleteListener<Object>() {
                    @Override
                    public void onComplete(Task<Object> task) {
                        if (task.isSuccessful()) {
                            Object d = task.getResult();
                            if (d instanceof String) {
                                callback.call((String) d);
                            }
                        }
                    }
                });
    }

    /**
     * The live map, not a copy; null until the first gallery read.
     */
    public Map<String, Map<String, Object>> getGalleryData() {
        return galleryData;
    }

    /**
     * Detaches and forgets the invitation listener tied to callback; an unknown callback does
     * nothing.
     */
    public void removeInvitationCallback(Callback<List<CheckInInvitation>> callback) {
        ChildEventListener listener = invitationListeners.remove(callback);
        if (listener != null) {
            invitationsQuery.removeEventListener(listener);
        }
    }

    /**
     * Writes the invitation under a random 8-character key. On a write error it retries with a
     * fresh key up to 3 more times, so there are at most 4 attempts. The callback gets the
     * invitation, with its final key, or null after the last failure.
     */
    public void createCheckInInvitation(CheckInInvitation invitation,
                                        Callback<CheckInInvitation> callback) {
        invitation.uid = FirebaseAuth.getInstance().getUid();
        final int[] nRetries = new int[]{3};
        invitation.key = AppUtils.randomKey(8);
        DatabaseReference.CompletionListener l = new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError ex, DatabaseReference origin) {
                // Retry with a new key on failure
                if ((ex != null) && (nRetries[0] > 0)) {
                    nRetries[0]--;
                    invitation.key = AppUtils.randomKey(8);
                    invitationsRef.child(invitation.key).setValue(invitation.toMap(), this);
                } else {
                    if (callback != null) {
                        callback.call(ex == null ? invitation : null);
                    }
                }
            }
        };
        invitationsRef.child(invitation.key).setValue(invitation.toMap(), l);
    }

    /**
     * Returns a copy of one window's entry for a service, so callers can read or change it without
     * touching windowsData; null when the window or entry is missing or not a map.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getServiceWindowData(String window, String service) {
        Map<String, Map<String, Object>> windowData = windowsData.get(window);
        Object data;
        if (windowData != null && (data = windowData.get(service)) instanceof Map) {
            return new HashMap<>((Map<String, Object>) data);
        }
        return null;
    }

    /**
     * Calls funCreateUserToken with the token type; the callback gets the string result, or null
     * on failure or a non-string result.
     */
    public void createUserToken(int tokenType, Callback<String> callback) {
        Map<String, Object> data = new HashMap<>();
        data.put("type", tokenType);
        FirebaseFunctions.getInstance()
                .getHttpsCallable("funCreateUserToken")
                .call(data)
                .continueWith(task -> task.getResult().getData())
                .addOnCompleteListener(new OnCompleteListener<Object>() {
                    @Override
                    public void onComplete(Task<Object> task) {
                        if (task.isSuccessful()) {
                            Object d = task.getResult();
                            if (d instanceof String) {
                                callback.call((String) d);
                            } else {
                                callback.call(null);
                            }
                        } else {
                            callback.call(null);
                        }
                    }
                });
    }

    /**
     * Merges evt's fields into its existing node; eventKey must be set. Returns null without a
     * user.
     */
    public Task<Void> updateAnnouncement(AnnouncementEvent evt) {
        return (databaseRoot != null) && (currentUser != null)
                ? databaseRoot.getRoot().child("users").child(currentUser.getUid())
                        .child("announcements").child(evt.eventKey).updateChildren(evt.toMap())
                : null;
    }

    /**
     * Deletes the invitation by key; the callback gets whether the delete succeeded.
     */
    public void deleteCheckInInvitation(CheckInInvitation invitation, Callback<Boolean> callback) {
        invitationsRef.child(invitation.key).setValue(null)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (callback != null) {
                            callback.call(task.isSuccessful());
                        }
                    }
                });
    }

    /**
     * Writes every field except st under the invitation's key, so the original time is kept while
     * the rest is merged.
     */
    public void updateCheckInInvitation(CheckInInvitation invitation, Callback<Boolean> callback) {
        Map<String, Object> m = new HashMap<>();
        // Cannot change invitation time
        for (Map.Entry<String, Object> e : invitation.toMap().entrySet()) {
            if (!e.getKey().equals("st")) {
                m.put(invitation.key + "/" + e.getKey(), e.getValue());
            }
        }
        invitationsRef.updateChildren(m, (ex, ref) -> notifyInvitationUpdated(callback, ex, ref));
    }

    /**
     * Keeps one window's entries up to date in windowsRaw and windowsData and posts each changed
     * service entry on EventBus as a MessageRecord carrying the window, service, number, id and
     * fw.
     */
    class WindowChildListener extends ChildListenerAdapter {

        private final String windowKey;

        WindowChildListener(String windowKey) {
            this.windowKey = windowKey;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onChildAdded(DataSnapshot dataSnapshot, String prevChildKey) {
            // toServiceEntry gives null for keys starting with _, so only service entries go past
            // this check.
            Pair<String, Map<String, Object>> entry = toServiceEntry(dataSnapshot.getKey(), dataSnapshot.getValue());
            if (entry != null) {
                String key = entry.first;
                Map<String, Object> wnd = entry.second;
                // The window's maps are created if the window was not present yet, so an entry
                // arriving first still has a place to go.
                Map<String, Object> rawWnd =
                        windowsRaw.containsKey(windowKey) && windowsRaw.get(windowKey) != null ?
                                windowsRaw.get(windowKey) : new HashMap<String, Object>();
                rawWnd.put(key, wnd);
                windowsRaw.put(windowKey, rawWnd);
                if (!key.startsWith("_")) {
                    Map<String, Map<String, Object>> data =
                            windowsData.containsKey(windowKey) && windowsData.get(windowKey) != null ?
                                    windowsData.get(windowKey) : new HashMap<String, Map<String, Object>>();
                    data.put(key, wnd);
                    windowsData.put(windowKey, data);
                    EventBus.getDefault().post(new MessageRecord(windowKey, key, (Long) wnd.get("number"),
                            (String) wnd.get("id"), (String) wnd.get("fw")));
                }
            }
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String prevChildKey) {
            // A changed entry is handled like a new one: it overwrites the stored entry and is
            // posted again.
            onChildAdded(dataSnapshot, prevChildKey);
        }

        /**
         * Removes the entry from both maps without posting anything on EventBus.
         */
        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            String key = dataSnapshot.getKey();
            if (key != null) {
                Map<String, Object> rawWnd = windowsRaw.get(windowKey);
                if (rawWnd != null) {
                    rawWnd.remove(key);
                }
                if (!key.startsWith("_")) {
                    Map<String, Map<String, Object>> data = windowsData.get(windowKey);
                    if (data != null) {
                        data.remove(key);
                    }
                }
            }
        }

        /**
         * Moves change only the order of entries, which neither map keeps, so they are ignored.
         */
        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String prevChildKey) {
        }
    }
}
