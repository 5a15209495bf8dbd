// Stand-in for Firebase Auth's FirebaseAuth: local users of this process only, with no passwords
// and no network. Users come from the stand-in sign-in screen of com.firebase.ui.auth (see
// signInLocalUser) or from custom tokens issued by the Cloud Functions stand-in and kept in the
// in-process database. Listeners are called on the main looper.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {

    /**
     * Where the Cloud Functions stand-in records the custom tokens it issues, each with the uid
     * it signs in and its issue time. A token is good for one hour.
     */
    public static final String CUSTOM_TOKENS_PATH = "system/tokens/custom_tokens";
    private static final long TOKEN_LIFETIME_MS = 3_600_000L;
    private static final String UID_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static FirebaseAuth instance;

    private final Map<String, Account> accounts = new HashMap<>();
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private FirebaseUser currentUser;

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    /**
     * The account record a FirebaseUser is read from.
     */
    static final class Account {
        final String uid;
        String email;
        String displayName;
        String providerId;
        boolean emailVerified;
        long creationTimestamp;

        Account(String uid) {
            this.uid = uid;
            creationTimestamp = System.currentTimeMillis();
        }
    }

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized String getUid() {
        return currentUser != null ? currentUser.getUid() : null;
    }

    /**
     * The listener is called once soon after it is added, and again at every sign-in and
     * sign-out.
     */
    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        mainHandler.post(() -> {
            if (listeners.contains(listener)) {
                listener.onAuthStateChanged(this);
            }
        });
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    public void signOut() {
        synchronized (this) {
            currentUser = null;
        }
        notifyListeners();
    }

    /**
     * Makes the given user the current user again, as long as its account still exists.
     */
    public Task<Void> updateCurrentUser(FirebaseUser user) {
        Account account = account(user.getUid());
        if (account == null) {
            return completed(null, new IllegalArgumentException("There is no user record corresponding to this identifier."));
        }
        signIn(account);
        return completed(null, null);
    }

    /**
     * Signs in the user a custom token names. The token must have been issued by the Cloud
     * Functions stand-in less than an hour ago.
     */
    public Task<AuthResult> signInWithCustomToken(String token) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        FirebaseDatabase.getInstance().getReference(CUSTOM_TOKENS_PATH).child(token)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        Object data = snapshot.getValue();
                        Object uid = data instanceof Map ? ((Map<?, ?>) data).get("uid") : null;
                        Object st = data instanceof Map ? ((Map<?, ?>) data).get("st") : null;
                        if (uid instanceof String && st instanceof Long
                                && (Long) st + TOKEN_LIFETIME_MS > System.currentTimeMillis()) {
                            Account account;
                            synchronized (FirebaseAuth.this) {
                                account = accounts.get(uid);
                                if (account == null) {
                                    account = new Account((String) uid);
                                    accounts.put(account.uid, account);
                                }
                            }
                            source.setResult(signIn(account));
                        } else {
                            source.setException(new IllegalArgumentException("The custom token format is incorrect or the token has expired."));
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        source.setException(error.toException());
                    }
                });
        return source.getTask();
    }

    /**
     * Stand-in only, for the stand-in sign-in screen: signs in the local user of this email with
     * the password provider. The uid is derived from the email, so the same email always gives
     * the same user. emailVerified sets whether the account's email counts as verified.
     */
    public Task<AuthResult> signInLocalUser(String email, boolean emailVerified) {
        String normalized = email.trim().toLowerCase(Locale.ROOT);
        String uid = uidFor(normalized);
        Account account;
        synchronized (this) {
            account = accounts.get(uid);
            if (account == null) {
                account = new Account(uid);
                accounts.put(uid, account);
            }
            account.email = normalized;
            account.displayName = normalized.substring(0, Math.max(0, normalized.indexOf('@')));
            account.providerId = "password";
            account.emailVerified = emailVerified;
        }
        return completed(signIn(account), null);
    }

    private AuthResult signIn(Account account) {
        FirebaseUser user;
        synchronized (this) {
            user = new FirebaseUser(this, account);
            currentUser = user;
        }
        notifyListeners();
        return () -> user;
    }

    /**
     * 28 letters and digits from the SHA-256 of the email, like the length of a Firebase uid.
     */
    private static String uidFor(String email) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(email.getBytes(StandardCharsets.UTF_8));
            StringBuilder uid = new StringBuilder();
            for (int i = 0; i < 28; i++) {
                uid.append(UID_CHARS.charAt((digest[i] & 0xff) % UID_CHARS.length()));
            }
            return uid.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized Account account(String uid) {
        return accounts.get(uid);
    }

    void deleteAccount(String uid) {
        boolean wasCurrent;
        synchronized (this) {
            accounts.remove(uid);
            wasCurrent = currentUser != null && currentUser.getUid().equals(uid);
            if (wasCurrent) {
                currentUser = null;
            }
        }
        if (wasCurrent) {
            notifyListeners();
        }
    }

    private void notifyListeners() {
        for (AuthStateListener listener : listeners) {
            mainHandler.post(() -> {
                if (listeners.contains(listener)) {
                    listener.onAuthStateChanged(this);
                }
            });
        }
    }

    /**
     * A task that completes on the main looper, as the real SDK's tasks do.
     */
    <T> Task<T> completed(T result, Exception error) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        mainHandler.post(() -> {
            if (error != null) {
                source.setException(error);
            } else {
                source.setResult(result);
            }
        });
        return source.getTask();
    }
}
