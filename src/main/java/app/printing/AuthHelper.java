package app.printing;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import ar.com.soltator.ezturnscast.R;
import ar.com.soltator.ezturnscast.utils.AppUtils;
import ar.com.soltator.ezturnscast.utils.UserDataStore;

import auth.SignInResult;

import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.LinkedList;
import java.util.List;

import markers.AppDialogMarker;

public class AuthHelper implements AppDialogMarker {
    /**
     * Reports only success or failure. The callback may be null.
     */
    public static void deleteAccount(final Activity activity, final Callback<Boolean> callback) {
        AuthUI.p()
                .h(activity)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (callback != null) {
                            callback.call(task.isSuccessful());
                        }
                    }
                });
    }

    public static FirebaseUser getCurrentUser() {
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    public static void observeAuthState(final Callback<FirebaseUser> callback) {
        // One-shot: the listener removes itself on its first event. A signed-in user is reported
        // only after UserDataStore calls back, and a signed-out state reports null. The callback
        // must not be null.
        FirebaseAuth.getInstance().addAuthStateListener(new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                firebaseAuth.removeAuthStateListener(this);
                final FirebaseUser currentUser = firebaseAuth.getCurrentUser();
                if (currentUser != null) {
                    new StringBuilder().append("onAuthStateChanged:signed_in:").append(currentUser.getUid());

                    new UserDataStore(currentUser, new Callback() {
                        @Override
                        public void call(final Object arg0) {
                            callback.call(currentUser);
                        }
                    });
                } else {
                    callback.call(null);
                }
            }
        });
    }

    public static void handleSignInResult(int requestCode, int resultCode, Intent data, View containerView, final Callback onSuccess, final Callback onFailure) {
        // Any request code other than 65450, the one startSignIn uses, is ignored. On success,
        // nothing is called if there is no current user.
        if (requestCode == 65450) {
            SignInResult signInResult = SignInResult.fromIntent(data);

            if (resultCode == Activity.RESULT_OK) {
                //sign in succeeded
                FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
                if (currentUser != null) {
                    new UserDataStore(currentUser, onSuccess);
                }
            } else {
                // sign in failed
                if (signInResult == null) {
                    Snackbar.make(containerView, "Sign in failed", Snackbar.LENGTH_LONG).show();
                    onFailure.call(null);
                    return;
                }

                if (signInResult.getError().getErrorCode() == 1) {
                    Snackbar.make(containerView, "Sign in failed", Snackbar.LENGTH_LONG).show();
                    return;
                }

                if (signInResult.getError().getErrorCode() == 0) {
                    Snackbar.make(containerView, "Sign in failed", Snackbar.LENGTH_LONG).show();
                    return;
                }

                Snackbar.make(containerView, "Unknown sign in response", Snackbar.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Starts the sign-in flow
     */
    public static void startSignIn(final AppCompatActivity activity, boolean shouldUpdateUi) {
        // Does nothing when offline and shows no message. A NullPointerException while building
        // the intent finishes the activity. The request code must match handleSignInResult.
        if (AppUtils.isNetworkAvailable(activity)) {
            // Choose authentication providers
            List<AuthUI.IdpConfig> providers = new LinkedList<>();
            providers.add(new AuthUI.IdpConfig.f_2().b());
            providers.add(new AuthUI.IdpConfig.d_2().b());
            providers.add(new AuthUI.IdpConfig.c_3().b());

            // Create sign-in intent
            try {
                // Start sign-in flow
                activity.startActivityForResult(
                        AuthUI.p()
                                .g()
                                .c(providers)
                                .d(false)
                                .g(R.style.LoginTheme)
                                .f(R.drawable.ic_logo).h("https://www.vendor.example/tos.htm", "https://www.vendor.example/privacy_policy_app.html")
                                .a(),
                        65450);
            } catch (NullPointerException e) {
                activity.finish();
            }
        }
    }

    /**
     * - Signs out user
     */
    public static void signOut(final Activity activity, final Callback<Task<Void>> callback) {
        // The FirebaseAuth session is cleared before the AuthUI sign-out starts. The callback
        // receives the whole task and may be null.
        FirebaseAuth.getInstance().signOut();
        AuthUI
                .p()
                .z(activity)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        boolean result = task.isSuccessful();

                        if (callback != null) {
                            callback.call(task);
                        }
                    }
                });
    }
}
