/*
 * Tracks which Google Play subscriptions the signed-in user owns and turns them, together with
 * server-sent entitlements, into feature limits and flags. The constructor registers the instance,
 * starts the billing connection and replays a cached entitlement query as a sticky RenderOptions
 * event. Once setup succeeds, SKU details are fetched and current purchases are re-read through
 * processPurchase, which acknowledges each purchase, ties it to the current user, checks its
 * signature and records its SKU, token and time. Entitlements arrive through the EventBus
 * subscriber, and registered callbacks run after each change so screens can re-read the limits.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import ar.com.soltator.ezturnscast.R;
import ar.com.soltator.ezturnscast.utils.AppUtils;
import ar.com.soltator.ezturnscast.utils.Settings;
import ar.com.soltator.ezturnscast.utils.UserDataStore;

import app.data.RenderOptions;
import app.data.TaggedPayload;

import app.printing.Callback;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own listener for purchase updates, acknowledgements, SKU detail queries and
 * connection state, so every billing result lands on this instance.
 */
public class BillingManager implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener, SkuDetailsResponseListener, BillingClientStateListener {

    /**
     * Live managers in construction order; destroy removes an entry. onMessageEvent uses the head
     * so that only one manager launches a purchase flow when several are alive.
     */
    private static final List<BillingManager> instances = new LinkedList<>();
    /**
     * Edition data keyed by SKU, filled by the static block; the TreeMap keeps keys in name order.
     */
    public static Map<String, Edition> editions = new TreeMap<>();
    private final BillingClient billingClient;
    /**
     * Server-sent entitlements keyed by name, written only by onBillingRefreshEvent; values are
     * cast when read, and a key that has not arrived yet is simply absent.
     */
    private final Map<String, Object> entitlements = new HashMap<>();
    /**
     * SKUs counted as owned; cleared on every purchase refresh, then refilled by processPurchase
     * and by entitlement events.
     */
    private final Set<String> ownedSkus = new HashSet<>();
    /**
     * Purchase token per SKU, used by launchPurchaseFlow to replace an existing subscription.
     */
    private final Map<String, String> purchaseTokens = new HashMap<>();
    /**
     * Purchase time in milliseconds per SKU, read by hasActiveTrial.
     */
    private final Map<String, Long> purchaseTimes = new HashMap<>();
    /**
     * Store details per SKU; a SKU must be present here before its purchase flow can launch.
     */
    private final Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    /**
     * Listeners run after each change; being a HashSet, adding the same callback twice keeps one
     * entry and calling order is unspecified.
     */
    private final Set<Callback<Void>> billingCallbacks = new HashSet<>();
    /**
     * SKUs whose details are requested, all of type "subs".
     */
    private final static String[] subscriptionSkus = {
            "simple_subscription_monthly_v1",
            "basic_subscription_monthly_v1",
            "pro_subscription_monthly_v1",
    };
    /**
     * Per-user settings; set only when a UserDataStore instance exists at construction, otherwise
     * left null.
     */
    private Settings settings;

    static {
        // Arguments are title, maxServices, maxWindows and two more values that Edition does not
        // store.
        editions.put("simple_subscription_monthly_v1", new Edition(R.string.simple_edition, 1, 1, 1, R.drawable.ic_badge_silver));
        editions.put("basic_subscription_monthly_v1", new Edition(R.string.basic_edition, 2, 2, 5, R.drawable.ic_badge_silver));
        editions.put("pro_subscription_monthly_v1", new Edition(R.string.pro_edition, 5, 5, 10, R.drawable.ic_badge_gold));
    }

    /**
     * The listener is set before build so purchase updates reach onPurchasesUpdated; the library
     * requires enablePendingPurchases before build.
     */
    public BillingManager(Context context) {
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // Registered before connecting so the instance is already listed when billing and bus
        // events arrive.
        instances.add(this);
        // Asynchronous; the outcome arrives in onBillingSetupFinished.
        billingClient.startConnection(this);
        if (UserDataStore.instance != null) {
            settings = new Settings(context, UserDataStore.instance.getCurrentUser().getUid());
            HashMap<String, String> info = settings.getCachedSubscriptionQuery();
            if (info != null) {
                // Posted sticky because this instance registers with EventBus only after setup
                // finishes; the sticky event is delivered to onBillingRefreshEvent at
                // registration.
                EventBus.getDefault().postSticky(new RenderOptions(info));
            }
        }
    }

    /**
     * The result is delivered to onSkuDetailsResponse.
     */
    private void querySubscriptions() {
        ArrayList<String> skus = new ArrayList<>(Arrays.asList(subscriptionSkus));
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skus).setType("subs");
        billingClient.querySkuDetailsAsync(params.build(), this);
    }

    /**
     * Checks the purchase JSON against its signature with the key reassembled by
     * PurchaseVerifier.unscramble.
     */
    private boolean isValidPurchase(Purchase purchase) {
        String key = PurchaseVerifier.unscramble("");
        return PurchaseVerifier.verifyPurchase(key, purchase.getOriginalJson(), purchase.getSignature());
    }

    private void launchPurchaseFlow(String sku, Activity activity) {
        // Response code 0 is OK; the flow starts only if subscriptions are supported and the SKU's
        // details are cached.
        if (billingClient.isFeatureSupported("subscriptions").getResponseCode() == 0
                && skuDetailsMap.containsKey(sku)) {
            SkuDetails details = skuDetailsMap.get(sku);
            if (details != null) {
                // The profile id is the scrambled uid encoded as UTF-8 then Base64 with flags 0
                // (DEFAULT); processPurchase reverses this to tie the purchase to the user.
                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                        .setSkuDetails(details)
                        .setObfuscatedProfileId(Base64.encodeToString(
                                AppUtils.scramble(
                                        UserDataStore.instance.getCurrentUser().getUid(),
                                        ""
                                ).getBytes(Charset.forName("utf-8")), 0));
                // When a token is held, the new purchase is set up as a replacement of the
                // subscription under the first key in HashMap iteration order; with a single owned
                // subscription that is the one replaced.
                if (purchaseTokens.size() > 0) {
                    String sku2 = (String) purchaseTokens.keySet().toArray()[0];
                    String token = purchaseTokens.get(sku2);
                    if (token != null) {
                        builder.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldSkuPurchaseToken(token).build());
                    }
                }
                billingClient.launchBillingFlow(activity, builder.build());

            }
        }
    }

    /**
     * State 1 is PURCHASED; pending or unknown purchases are neither acknowledged nor recorded.
     */
    private void processPurchase(Purchase purchase) {
        if(purchase.getPurchaseState() == 1) {
            UserDataStore pm = UserDataStore.instance;
            if(pm != null) {
                String uid = pm.getCurrentUser().getUid();
                String email = UserDataStore.instance.getCurrentUser().getEmail();
                boolean isAck = purchase.isAcknowledged();
                if (!isAck) {
                    AppUtils.hash(uid);
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    // Acknowledgement is asynchronous; its result arrives in
                    // onAcknowledgePurchaseResponse.
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
                }

                String obfuscatedAccountId = purchase.getAccountIdentifiers() != null ? purchase.getAccountIdentifiers().getObfuscatedAccountId() : null;
                String obfuscatedProfileId = null;

                AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                if (accountIdentifiers != null) {
                    obfuscatedProfileId = accountIdentifiers.getObfuscatedProfileId();
                }
                String obfuscatedUid = AppUtils.hash(uid);
                boolean decodedProfileMatches = false;
                boolean profileIdMatches = false;
                boolean accountIdMatches = false;
                boolean emailMatches = false;
                // Four independent ways to tie the purchase to this user: the decoded profile id
                // scrambled back to the uid, the raw profile id equal to the hashed uid, the
                // account id equal to the hashed uid, or the account id equal to the hashed email.
                if (obfuscatedProfileId != null && !obfuscatedProfileId.isEmpty()) {
                    Charset uTF8 = Charset.forName("utf-8");
                    // Reverses the UTF-8 and Base64 steps applied in launchPurchaseFlow.
                    String originalUid = new String(Base64.decode(obfuscatedProfileId, Base64.DEFAULT), uTF8);
                    if (!originalUid.isEmpty()) {
                            decodedProfileMatches = AppUtils.scramble(originalUid, "").equals(uid);
                    }
                }
                if (obfuscatedProfileId != null && obfuscatedProfileId.equals(obfuscatedUid)) {
                    profileIdMatches = true;
                }
                if (obfuscatedAccountId != null && obfuscatedAccountId.equals(obfuscatedUid)) {
                    accountIdMatches = true;
                }
                if (email != null && obfuscatedAccountId != null && obfuscatedAccountId.equals(AppUtils.hash(email))) {
                    emailMatches = true;
                }

                // An acknowledged purchase only counts when it can be tied to the current user
                if (isAck && !decodedProfileMatches && !profileIdMatches && !accountIdMatches && !emailMatches) {
                }
                else if(this.isValidPurchase(purchase)) {
                    // Only the first SKU of a purchase is recorded.
                    String sku = purchase.getSkus().get(0);
                    ownedSkus.add(sku);
                    purchaseTokens.put(sku, purchase.getPurchaseToken());
                    purchaseTimes.put(sku, purchase.getPurchaseTime());
                }
            }
           
        }
        else {
            purchase.getPurchaseState();
        }
    }

    /**
     * Callbacks must not add or remove callbacks while running, since the HashSet is iterated
     * directly.
     */
    private void notifyCallbacks() {
        for(Callback<Void> callback : billingCallbacks) {
            callback.call(null);
        }
    }

    private void refreshPurchases() {
        // Synchronous read of the subscriptions the store currently holds for the account.
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases("subs");

        // Cleared first so lapsed subscriptions disappear; this also drops SKUs added by
        // onBillingRefreshEvent.
        ownedSkus.clear();
        List<Purchase> purchases = purchasesResult.getPurchasesList();
        if(purchases != null) {
            for(Purchase purchase : purchases) {
                processPurchase(purchase);
            }
        }
        notifyCallbacks();
    }

    public void removeCallback(Callback<Void> callback) {
        billingCallbacks.remove(callback);
    }

    /**
     * For custom subscribers the stored ads flag decides; everyone else sees ads only without a
     * premium state.
     */
    public boolean isAdsEnabled() {
        if(isCustom() && entitlements.containsKey("")) {
            return (boolean)entitlements.get("");
        }
        return !isPremium();
    }

    public boolean canShowInterstitial() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Interstitials need a non-premium state and either no signed-in user, no metadata, or an
        // account created at or after the fixed cutoff timestamp.
        return !isPremium() && (user == null || user.getMetadata() == null || user.getMetadata().getCreationTimestamp() >= 1634688000000L);
    }

    public void destroy() {
        instances.remove(this);
        billingClient.endConnection();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Reports the first SKU and token of the purchase to the user data store.
     */
    public void syncPurchase(Purchase purchase) {
        if (UserDataStore.instance != null) {
            UserDataStore.instance.addInAppPurchase(purchase.getSkus().get(0), purchase.getPurchaseToken(),
                    new Callback<String>() {
                        @Override
                        public void call(String result) {
                            result.equals("error");
                        }
                    });
        }
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult,
                  List<SkuDetails> list) {
        // Only a response code of 0 caches details; a failed query leaves the map unchanged and
        // notifies nobody.
        if(billingResult.getResponseCode() == 0) {
            for(SkuDetails details : list) {
                skuDetailsMap.put(details.getSku(), details);
            }
            notifyCallbacks();
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
                  List<Purchase> list) {
        
        // On success ownedSkus is rebuilt from this list alone and each purchase is also sent to
        // the store; cancelled or failed flows leave state unchanged.
        if(billingResult.getResponseCode() == 0 && list != null) {
            ownedSkus.clear();
            for(Purchase purchase : list) {
                processPurchase(purchase);
                syncPurchase(purchase);
            }
            notifyCallbacks();
        }
        else {
            billingResult.getResponseCode();
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        // Details and purchases load only when setup succeeds.
        if(responseCode == 0) {
            querySubscriptions();
            refreshPurchases();
        }
        try {
            // Runs whatever the setup result; a second registration throws EventBusException,
            // which is swallowed so a repeated setup callback is harmless.
            EventBus.getDefault().register(this);
        }
        catch (EventBusException ignored) {}
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        
    }

    @Override
    public void onBillingServiceDisconnected() {
        
    }

    /**
     * The immediate call lets a new listener read the current state without waiting for the next
     * refresh.
     */
    public void addCallback(Callback<Void> callback) {
        billingCallbacks.add(callback);
        callback.call(null);
    }

    public boolean isLegacyUser() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        // True for premium users or for accounts created before the fixed cutoff timestamp.
        return isPremium() || (user != null && user.getMetadata() != null
                 && user.getMetadata().getCreationTimestamp() < 1599361200000L);
    }

    public Set<String> getOwnedSkus() {
        // Returns the live set, so changes made by a caller affect this manager.
        return ownedSkus;
    }

    /**
     * Pro gives 5, basic 2, anything else 1; an entitlement can only raise it, so basic with
     * maxServices 4 gives max(2, 4) = 4 and with 1 stays 2.
     */
    public int getMaxServices() {
        int result = 1;
        if(getOwnedSkus().contains("pro_subscription_monthly_v1")) {
            result = 5;
        }
        else if(getOwnedSkus().contains("basic_subscription_monthly_v1")) {
            result = 2;
        }
        if(entitlements.containsKey("maxServices")) {
            Object data = entitlements.get("maxServices");
            if (data != null) {
                result = Math.max(result, (int) data);
            }
        }
        return result;
    }

    /**
     * Pro gives 10, basic 5, otherwise 1, raised by a maxSlides entitlement.
     */
    public int getMaxSlides() {
        int result = 1;
        if (getOwnedSkus().contains("pro_subscription_monthly_v1")) {
            result = 10;
        } else if (getOwnedSkus().contains("basic_subscription_monthly_v1")) {
            result = 5;
        }

        if (entitlements != null && entitlements.containsKey("maxSlides")) {
            Object data = entitlements.get("maxSlides");
            if (data != null) {
                result = Math.max(result, (int) data);
            }
        }
        return result;
    }

    /**
     * Pro gives 5, basic 2, otherwise 1, raised by a maxWindows entitlement.
     */
    public int getMaxWindows() {
        int result = 1;
        if (getOwnedSkus().contains("pro_subscription_monthly_v1")) {
            result = 5;
        } else if (getOwnedSkus().contains("basic_subscription_monthly_v1")) {
            result = 2;
        }

        if (entitlements != null && entitlements.containsKey("maxWindows")) {
            Object data = entitlements.get("maxWindows");
            if (data != null) {
                result = Math.max(result, (int) data);
            }
        }
        return result;
    }

    public Map<String, SkuDetails> getSkuDetails() {
        return skuDetailsMap;
    }

    /**
     * Checked from highest to lowest, so a user owning several SKUs gets the highest edition's
     * name, and custom beats all.
     */
    public int getEditionName() {
            return isCustom()
            ? R.string.custom_edition
            : ownedSkus.contains("pro_subscription_monthly_v1")
            ? R.string.pro_edition
            : ownedSkus.contains("basic_subscription_monthly_v1")
            ? R.string.basic_edition
            : ownedSkus.contains("simple_subscription_monthly_v1")
            ? R.string.simple_edition
            : R.string.free_edition;
    }

    /**
     * Sticky and on the main thread, so the latest cached or fresh entitlement set is applied once
     * registration happens.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onBillingRefreshEvent(RenderOptions info) {
        entitlements.put("sub", info.getSubtitle());
        entitlements.put("maxServices", info.getMaxSegments());
        entitlements.put("maxWindows", info.getMaxWidth());
        entitlements.put("maxSlides", info.getMaxSlots());
        entitlements.put("", info.hasShadow());
        entitlements.put("remoteCheckin", info.isRemote());
        entitlements.put("devAPI", info.isDiagonalAllowed());
        // The subscription name is mapped to the SKU it grants so server-granted editions count as
        // owned; a name matching none adds nothing; getSubtitle must not return null.
        if(info.getSubtitle().equals("")) {
            ownedSkus.add("pro_subscription_monthly_v1");
        }
        else if(info.getSubtitle().equals("basic")) {
            ownedSkus.add("basic_subscription_monthly_v1");
        }
        else if(info.getSubtitle().equals("simple")) {
            ownedSkus.add("simple_subscription_monthly_v1");
        }
        notifyCallbacks();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TaggedPayload event) {
            // Only "launch_billing_flow" is handled; payload is the SKU string and extra the
            // Activity.
            switch (event.tag) {
            case "launch_billing_flow": {
                // Only the first registered manager launches the flow
                if (instances.size() > 0 && instances.get(0).equals(this)) {
                    this.launchPurchaseFlow((String) event.payload,
                            (Activity) event.extra);
                }
                break;
            }
        }
    }

    public boolean isPremium() {
        // Any owned SKU or a custom entitlement counts.
        return !getOwnedSkus().isEmpty() || isCustom();
    }

    public boolean isBasic() {
        return ownedSkus.contains("basic_subscription_monthly_v1");
    }

    public boolean isCustom() {
        if (entitlements != null) {
            Object subscription = entitlements.get("sub");
            return subscription != null && subscription.equals("custom");
        }
        return false;
    }

    public boolean isDeveloper() {
        if (isCustom() && entitlements.containsKey("devAPI")) {
            Object data = entitlements.get("devAPI");
            if (data != null) {
                return (boolean) data;
            }
        }
        return false;
    }

    public boolean isPro() {
        return ownedSkus.contains("pro_subscription_monthly_v1");
    }

    public boolean hasInvitations() {
        if (isCustom() && entitlements.containsKey("remoteCheckin")) {
            Object data = entitlements.get("remoteCheckin");
            if (data != null) {
                return (boolean) data;
            }
        }
        return false;
    }

    public boolean isSimple() {
        return ownedSkus.contains("simple_subscription_monthly_v1");
    }

    /**
     * True when stored windows, services or slides exceed the current limits, e.g. 3 windows under
     * basic (max 2); with no UserDataStore all counts are 0, so false.
     */
    public boolean isOverpassed() {
        int windowCount = 0;
        int serviceCount = 0;
        int slideCount = 0;
        if (UserDataStore.instance != null) {
            windowCount = UserDataStore.instance.getWindowsData().size();
            serviceCount = UserDataStore.instance.getServicesData().size();
            slideCount = UserDataStore.instance.getGalleryData().size();
        }

        return getMaxWindows() < windowCount
                || getMaxServices() < serviceCount
                || getMaxSlides() < slideCount;
    }

    public boolean hasAnySku() {
        // Gives the same result as isPremium.
        return !getOwnedSkus().isEmpty() || isCustom();
    }

    /**
     * True while an owned subscription is still within the free trial its SKU offers, i.e. the
     * trial period (ISO 8601, such as P7D or P1M) has not yet passed since the purchase.
     */
    public boolean hasActiveTrial() {
        for (String sku : ownedSkus) {
            SkuDetails details = skuDetailsMap.get(sku);
            Long purchaseTime = purchaseTimes.get(sku);
            // Skips SKUs with no cached details or purchase time, such as those granted by
            // entitlements.
            if (details == null || purchaseTime == null) {
                continue;
            }
            Matcher period = Pattern.compile("P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)W)?(?:(\\d+)D)?")
                    .matcher(details.getFreeTrialPeriod());
            // The length check rejects a bare "P", which the pattern matches since every part is
            // optional.
            if (details.getFreeTrialPeriod().length() > 1 && period.matches()) {
                Calendar trialEnd = Calendar.getInstance();
                trialEnd.setTimeInMillis(purchaseTime);
                // Fields follow the regex groups in order Y, M, W, D; "P1M" adds one calendar
                // month to the purchase time.
                int[] fields = {Calendar.YEAR, Calendar.MONTH, Calendar.WEEK_OF_YEAR, Calendar.DAY_OF_YEAR};
                for (int i = 0; i < fields.length; i++) {
                    if (period.group(i + 1) != null) {
                        trialEnd.add(fields[i], Integer.parseInt(period.group(i + 1)));
                    }
                }
                if (System.currentTimeMillis() < trialEnd.getTimeInMillis()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stores only the title and two limits; the constructor's other arguments are discarded.
     */
    public static class Edition {
        public int titleRes;
        public int maxServices = 1;
        public int maxWindows = 1;
        Edition(int titleRes, int maxServices, int maxWindows, int ignore, int ignoredIconResId) {
            this.titleRes = titleRes;
            this.maxServices = maxServices;
            this.maxWindows = maxWindows;
        }
    }
}
