// Stand-in for FirebaseUI Auth's AuthUI. The sign-in intent opens a stand-in screen
// (EmailSignInActivity) where an email is typed; it signs in a local user of the Firebase Auth
// stand-in. There are no passwords, no identity providers and no network.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.List;

public class AuthUI {

    static final String EXTRA_PROVIDERS = "com.firebase.ui.auth.extra_providers";
    static final String EXTRA_THEME = "com.firebase.ui.auth.extra_theme";
    static final String EXTRA_LOGO = "com.firebase.ui.auth.extra_logo";
    static final String EXTRA_TOS_URL = "com.firebase.ui.auth.extra_tos_url";
    static final String EXTRA_PRIVACY_URL = "com.firebase.ui.auth.extra_privacy_url";

    private static AuthUI instance;

    private AuthUI() {
    }

    public static synchronized AuthUI getInstance() {
        if (instance == null) {
            instance = new AuthUI();
        }
        return instance;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }

    /**
     * Deletes the signed-in user's account; fails when nobody is signed in.
     */
    public Task<Void> delete(Context context) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            // FirebaseUI fails here with a FirebaseAuthInvalidUserException, not an
            // IllegalStateException.
            return Tasks.forException(new IllegalStateException("No currently signed in user."));
        }
        return user.delete();
    }

    /**
     * The running application, as the real library takes it from FirebaseApp.
     */
    private static Context applicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No running application", e);
        }
    }

    public static class IdpConfig {
        private final String providerId;

        IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public String getProviderId() {
            return providerId;
        }

        public static class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig("password");
            }
        }

        public static class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig("google.com");
            }
        }

        public static class FacebookBuilder {
            public IdpConfig build() {
                return new IdpConfig("facebook.com");
            }
        }
    }

    public class SignInIntentBuilder {
        private final List<IdpConfig> providers = new ArrayList<>();
        private int theme;
        private int logo = -1;
        private String tosUrl;
        private String privacyPolicyUrl;

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            providers.clear();
            providers.addAll(idpConfigs);
            return this;
        }

        /**
         * The stand-in screen keeps no credentials, so there is nothing for Smart Lock to save.
         */
        public SignInIntentBuilder setIsSmartLockEnabled(boolean enabled) {
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public SignInIntentBuilder setLogo(int logo) {
            this.logo = logo;
            return this;
        }

        public SignInIntentBuilder setTosAndPrivacyPolicyUrls(String tosUrl, String privacyPolicyUrl) {
            this.tosUrl = tosUrl;
            this.privacyPolicyUrl = privacyPolicyUrl;
            return this;
        }

        /**
         * An empty provider list is passed on as it is, so the screen then offers no way to sign
         * in. FirebaseUI falls back to email sign-in when no provider is set.
         */
        public Intent build() {
            ArrayList<String> ids = new ArrayList<>();
            for (IdpConfig config : providers) {
                ids.add(config.getProviderId());
            }
            return new Intent(applicationContext(), EmailSignInActivity.class)
                    .putStringArrayListExtra(EXTRA_PROVIDERS, ids)
                    .putExtra(EXTRA_THEME, theme)
                    .putExtra(EXTRA_LOGO, logo)
                    .putExtra(EXTRA_TOS_URL, tosUrl)
                    .putExtra(EXTRA_PRIVACY_URL, privacyPolicyUrl);
        }
    }
}
