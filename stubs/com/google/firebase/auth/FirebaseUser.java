// Stand-in for Firebase Auth's FirebaseUser: a local user of the in-process auth stand-in (see
// FirebaseAuth). It holds the account as it was at sign-in or at the last reload. No mail is
// sent and nothing leaves the process.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class FirebaseUser implements UserInfo {

    private final FirebaseAuth auth;
    private final String uid;
    private String email;
    private String displayName;
    private String providerId;
    private boolean emailVerified;
    private long creationTimestamp;

    FirebaseUser(FirebaseAuth auth, FirebaseAuth.Account account) {
        this.auth = auth;
        this.uid = account.uid;
        copy(account);
    }

    private void copy(FirebaseAuth.Account account) {
        email = account.email;
        displayName = account.displayName;
        providerId = account.providerId;
        emailVerified = account.emailVerified;
        creationTimestamp = account.creationTimestamp;
    }

    public String getUid() {
        return uid;
    }

    @Override
    public String getProviderId() {
        return "firebase";
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    /**
     * The "firebase" entry, then the provider the account signed in with, if any.
     */
    public List<? extends UserInfo> getProviderData() {
        List<UserInfo> providers = new ArrayList<>();
        providers.add(new Provider("firebase"));
        if (providerId != null) {
            providers.add(new Provider(providerId));
        }
        return providers;
    }

    public FirebaseUserMetadata getMetadata() {
        final long created = creationTimestamp;
        return () -> created;
    }

    /**
     * Reads the account again, so a change made by a later sign-in (such as a verified email)
     * shows. Fails when the account was deleted.
     */
    public Task<Void> reload() {
        FirebaseAuth.Account account = auth.account(uid);
        if (account == null) {
            return auth.completed(null, new IllegalStateException("There is no user record corresponding to this identifier."));
        }
        copy(account);
        return auth.completed(null, null);
    }

    /**
     * There is no mail service: the request succeeds for a user with an email and sends
     * nothing.
     */
    public Task<Void> sendEmailVerification() {
        return auth.completed(null, email == null
                ? new IllegalStateException("The user has no email address.") : null);
    }

    /**
     * Removes the account, and signs it out when it is the current user.
     */
    public Task<Void> delete() {
        auth.deleteAccount(uid);
        return auth.completed(null, null);
    }

    private static final class Provider implements UserInfo {
        private final String id;

        Provider(String id) {
            this.id = id;
        }

        @Override
        public String getProviderId() {
            return id;
        }
    }
}
