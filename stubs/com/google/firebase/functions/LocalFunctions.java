// Stand-in for the app's Cloud Functions, the server side of FirebaseFunctions: each callable
// the app uses runs here, in this process, on the in-process database and with the caller taken
// from the auth stand-in. Nothing is sent anywhere: no store checks a purchase (billing answers
// unpaid), no push message or mail goes out, and no speech is rendered.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

final class LocalFunctions {

    /** Purchases funAddIAP records, per uid; funQuerySub counts only those marked valid. */
    static final String PURCHASES_PATH = "system/purchases";
    /** Read by UserDataStore.listenDisplayCodes, by uid. */
    static final String DISPLAY_CODES_PATH = "system/tokens/display_codes";
    /** Read by UserDataStore.fetchApiKey, by uid. */
    static final String API_KEYS_PATH = "system/api_keys";
    static final String QUOTE_REQUESTS_PATH = "system/quote_requests";
    /** Per visitor messaging token, the messages sent to that visitor. */
    static final String VISITORS_PATH = "external/visitors";
    static final long DISPLAY_CODE_LIFETIME_MS = 600_000L;

    private static final String LETTERS_AND_DIGITS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final String DIGITS = "0123456789";

    /**
     * The plans BillingManager knows, by subscription sku: the "sub" name it reads back (it
     * takes "" for pro) and the services, windows and slides limits of its editions.
     */
    private static final Object[][] PLANS = {
            {"simple_subscription_monthly_v1", "simple", 1, 1, 1},
            {"basic_subscription_monthly_v1", "basic", 2, 2, 5},
            {"pro_subscription_monthly_v1", "", 5, 5, 10},
    };
    private static final Object[] FREE_PLAN = {null, "none", 1, 1, 1};
    /**
     * What a custom plan answers: sub, services, windows and slides limits, ads shown, remote
     * check-in and developer API.
     */
    private static final String[] CUSTOM_PLAN_KEYS = {"sub", "mxse", "mxwi", "mxsl", "shad", "rmt", "da"};

    private static final SecureRandom random = new SecureRandom();

    private LocalFunctions() {
    }

    @SuppressWarnings("unchecked")
    static Task<Object> run(String name, Object data) {
        if (name.equals("funGetTimestamp")) {
            Map<String, Object> result = new HashMap<>();
            result.put("timestamp", System.currentTimeMillis());
            return Tasks.forResult(result);
        }
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            return fail(FirebaseFunctionsException.Code.UNAUTHENTICATED,
                    "The function must be called while authenticated.");
        }
        String uid = user.getUid();
        Map<String, Object> args = data instanceof Map ? (Map<String, Object>) data : new HashMap<>();
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        switch (name) {
            case "funQuerySub":
                return querySub(root, uid);
            case "funAddIAP":
                return addIAP(root, uid, args);
            case "funUpdateVoices":
                return updateVoices(root, uid, args);
            case "funSendVisitorMessage":
                return sendVisitorMessage(root, args);
            case "funCreateDisplayToken":
                return createToken(root, uid, "display").onSuccessTask(token -> Tasks.<Object>forResult(token));
            case "funCreateUserToken":
                return createToken(root, uid, args.get("type")).onSuccessTask(token -> Tasks.<Object>forResult(token));
            case "funCreateDisplayCode":
                return createToken(root, uid, "display")
                        .onSuccessTask(token -> claimDisplayCode(root, uid, token, 5));
            case "funAskForQuote":
                return askForQuote(root, uid, args);
            case "funCreateAPIKey":
                return createApiKey(root, uid);
            default:
                return fail(FirebaseFunctionsException.Code.NOT_FOUND, "NOT_FOUND");
        }
    }

    /**
     * The best plan among the user's valid purchases, or the free plan. A valid entry with sub
     * "custom" (a plan agreed after a quote, not bought in the store) wins, and its limits and
     * entitlements (CUSTOM_PLAN_KEYS) are answered as the entry gives them.
     */
    @SuppressWarnings("unchecked")
    private static Task<Object> querySub(DatabaseReference root, String uid) {
        return read(root.child(PURCHASES_PATH).child(uid)).onSuccessTask(snapshot -> {
            Object[] plan = FREE_PLAN;
            int best = -1;
            for (DataSnapshot p : snapshot.getChildren()) {
                Object value = p.getValue();
                if (value instanceof Map && Boolean.TRUE.equals(((Map<String, Object>) value).get("valid"))) {
                    if ("custom".equals(((Map<String, Object>) value).get("sub"))) {
                        Map<String, Object> custom = new HashMap<>();
                        for (String key : CUSTOM_PLAN_KEYS) {
                            if (((Map<String, Object>) value).containsKey(key)) {
                                custom.put(key, ((Map<String, Object>) value).get(key));
                            }
                        }
                        return Tasks.<Object>forResult(custom);
                    }
                    Object sku = ((Map<String, Object>) value).get("sku");
                    for (int i = 0; i < PLANS.length; i++) {
                        if (PLANS[i][0].equals(sku) && i > best) {
                            best = i;
                            plan = PLANS[i];
                        }
                    }
                }
            }
            Map<String, Object> result = new HashMap<>();
            result.put("sub", plan[1]);
            result.put("mxse", plan[2]);
            result.put("mxwi", plan[3]);
            result.put("mxsl", plan[4]);
            return Tasks.<Object>forResult(result);
        });
    }

    /**
     * Records the purchase as not valid, since no store can confirm it here, and answers
     * "error".
     */
    private static Task<Object> addIAP(DatabaseReference root, String uid, Map<String, Object> args) {
        if (!(args.get("sku") instanceof String) || !(args.get("token") instanceof String)) {
            return fail(FirebaseFunctionsException.Code.INVALID_ARGUMENT, "sku and token are required");
        }
        Map<String, Object> purchase = new HashMap<>();
        purchase.put("sku", args.get("sku"));
        purchase.put("token", args.get("token"));
        purchase.put("valid", false);
        purchase.put("st", ServerValue.TIMESTAMP);
        return root.child(PURCHASES_PATH).child(uid).push().setValue(purchase)
                .onSuccessTask(v -> Tasks.<Object>forResult("error"));
    }

    /**
     * Stores the voice settings of the request (all but "command") in the user's options, where
     * the app reads them. No audio is rendered.
     */
    private static Task<Object> updateVoices(DatabaseReference root, String uid, Map<String, Object> args) {
        Map<String, Object> options = new HashMap<>(args);
        options.remove("command");
        if (options.isEmpty()) {
            return Tasks.forResult("ok");
        }
        return root.child("users").child(uid).child("config/options").updateChildren(options)
                .onSuccessTask(v -> Tasks.<Object>forResult("ok"));
    }

    /**
     * Records the message under the visitor its messaging token names and answers the message
     * key.
     */
    private static Task<Object> sendVisitorMessage(DatabaseReference root, Map<String, Object> args) {
        Object token = args.get("registrationToken");
        if (!(token instanceof String) || ((String) token).isEmpty()) {
            return fail(FirebaseFunctionsException.Code.INVALID_ARGUMENT, "registrationToken is required");
        }
        Map<String, Object> message = new HashMap<>(args);
        message.remove("registrationToken");
        message.put("st", ServerValue.TIMESTAMP);
        DatabaseReference ref = root.child(VISITORS_PATH).child((String) token).child("msgs").push();
        return ref.setValue(message).onSuccessTask(v -> Tasks.<Object>forResult(ref.getKey()));
    }

    /**
     * A custom token that signs in uid through FirebaseAuth.signInWithCustomToken.
     */
    private static Task<String> createToken(DatabaseReference root, String uid, Object type) {
        String token = randomString(40, LETTERS_AND_DIGITS);
        Map<String, Object> record = new HashMap<>();
        record.put("uid", uid);
        record.put("type", type);
        record.put("st", ServerValue.TIMESTAMP);
        return root.child(FirebaseAuth.CUSTOM_TOKENS_PATH).child(token).setValue(record)
                .onSuccessTask(v -> Tasks.forResult(token));
    }

    /**
     * Takes a free 6-digit code (unused or expired) for ten minutes and answers it; a display
     * that enters the code finds the custom token tk there.
     */
    private static Task<Object> claimDisplayCode(DatabaseReference root, String uid, String token, int attempts) {
        String code = randomString(6, DIGITS);
        TaskCompletionSource<Boolean> claimed = new TaskCompletionSource<>();
        root.child(DISPLAY_CODES_PATH).child(code).runTransaction(new Transaction.Handler() {
            @Override
            @SuppressWarnings("unchecked")
            public Transaction.Result doTransaction(MutableData currentData) {
                Object current = currentData.getValue();
                if (current instanceof Map) {
                    Object st = ((Map<String, Object>) current).get("st");
                    Object du = ((Map<String, Object>) current).get("du");
                    if (st instanceof Long && du instanceof Long
                            && (Long) st + (Long) du > System.currentTimeMillis()) {
                        return Transaction.abort();
                    }
                }
                Map<String, Object> displayCode = new HashMap<>();
                displayCode.put("uid", uid);
                displayCode.put("tk", token);
                displayCode.put("st", ServerValue.TIMESTAMP);
                displayCode.put("du", DISPLAY_CODE_LIFETIME_MS);
                currentData.setValue(displayCode);
                return Transaction.success(currentData);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                if (error != null) {
                    claimed.setException(error.toException());
                } else {
                    claimed.setResult(committed);
                }
            }
        });
        return claimed.getTask().onSuccessTask(ok -> ok
                ? Tasks.<Object>forResult(code)
                : attempts > 1
                ? claimDisplayCode(root, uid, token, attempts - 1)
                : fail(FirebaseFunctionsException.Code.ABORTED, "No free display code"));
    }

    private static Task<Object> askForQuote(DatabaseReference root, String uid, Map<String, Object> args) {
        Map<String, Object> request = new HashMap<>(args);
        request.put("uid", uid);
        request.put("st", ServerValue.TIMESTAMP);
        return root.child(QUOTE_REQUESTS_PATH).push().setValue(request)
                .onSuccessTask(v -> Tasks.<Object>forResult("ok"));
    }

    /**
     * Replaces the user's API keys with a new one in one update and answers the key.
     */
    private static Task<Object> createApiKey(DatabaseReference root, String uid) {
        DatabaseReference keys = root.child(API_KEYS_PATH);
        return read(keys.orderByChild("uid").equalTo(uid)).onSuccessTask(snapshot -> {
            String key = randomString(32, LETTERS_AND_DIGITS);
            Map<String, Object> update = new HashMap<>();
            for (DataSnapshot old : snapshot.getChildren()) {
                update.put(old.getKey(), null);
            }
            Map<String, Object> entry = new HashMap<>();
            entry.put("uid", uid);
            entry.put("key", key);
            entry.put("st", ServerValue.TIMESTAMP);
            update.put(keys.push().getKey(), entry);
            return keys.updateChildren(update).onSuccessTask(v -> Tasks.<Object>forResult(key));
        });
    }

    private static Task<DataSnapshot> read(Query query) {
        TaskCompletionSource<DataSnapshot> source = new TaskCompletionSource<>();
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                source.setResult(snapshot);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                source.setException(error.toException());
            }
        });
        return source.getTask();
    }

    private static Task<Object> fail(FirebaseFunctionsException.Code code, String message) {
        return Tasks.forException(new FirebaseFunctionsException(message, code));
    }

    private static String randomString(int length, String chars) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) {
            s.append(chars.charAt(random.nextInt(chars.length())));
        }
        return s.toString();
    }
}
