/*
 * Wraps Firebase Authentication and FirebaseUI for sign-in, sign-out, account deletion and loading
 * the signed-in user, reporting results through Callback. startSignIn launches the FirebaseUI
 * sign-in screen with request code 65450, and the activity must pass that result to
 * handleActivityResult, which on success hands onSuccess to a new UserDataStore for the user.
 * fetchCurrentUser waits for one auth state event and likewise builds a UserDataStore before
 * reporting. reauthenticate uses its own activity-result registration instead of the request code
 * and finishes through deleteAccount. All methods are static and the class keeps no state of its
 * own.
 */
package app.printing;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import ar.com.soltator.ezturnscast.R;
import ar.com.soltator.ezturnscast.utils.AppUtils;
import ar.com.soltator.ezturnscast.utils.UserDataStore;

import com.firebase.ui.auth.IdpResponse;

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
     * Deletes the signed-in account through AuthUI and reports task.isSuccessful(); a null
     * callback is allowed, and the result is then dropped.
     */
    public static void deleteAccount(final Activity activity, final Callback<Boolean> callback) {
        AuthUI.getInstance()
                .delete(activity)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (callback != null) {
                            callback.call(task.isSuccessful());
                        }
                    }
                });
    }

    /**
     * Deleting an account needs a recent sign-in, so the signed-in user signs in again through the
     * sign-in screen; when the session's user comes back, the account is deleted through
     * deleteAccount. The callback gets true only when the account was deleted, and the caller then
     * signs out. A cancelled sign-in, another user or a failed deletion give false; another user
     * is replaced by the session's user again. The callback must not be null.
     */
    public static void reauthenticate(final AppCompatActivity activity, final Callback<Boolean> callback) {
        final FirebaseUser user = UserDataStore.instance != null ? UserDataStore.instance.getCurrentUser() : null;
        if (user == null) {
            callback.call(false);
            return;
        }
        // The same three providers as startSignIn, so the sign-in screen offers the same choices
        // here.
        List<AuthUI.IdpConfig> providers = new LinkedList<>();
        providers.add(new AuthUI.IdpConfig.EmailBuilder().build());
        providers.add(new AuthUI.IdpConfig.GoogleBuilder().build());
        providers.add(new AuthUI.IdpConfig.FacebookBuilder().build());
        // Registered outside the activity's lifecycle, so it unregisters itself on its result.
        final List<ActivityResultLauncher<Intent>> launcher = new LinkedList<>();
        // The list is a final holder because the result callback needs the very launcher that
        // register returns, which does not exist yet when the callback is created.
        launcher.add(activity.getActivityResultRegistry().register("reauthenticate",
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        launcher.get(0).unregister();
                        // Read after the sign-in screen returns, so it reflects whoever is signed
                        // in now.
                        FirebaseUser currentUser = getCurrentUser();
                        // True only when someone is signed in with a uid other than the one
                        // captured before launch; no user at all does not count as another user.
                        boolean otherUser = currentUser != null && !user.getUid().equals(currentUser.getUid());
                        if (result.getResultCode() == Activity.RESULT_OK && currentUser != null && !otherUser) {
                            deleteAccount(activity, callback);
                        } else {
                            if (otherUser) {
                                // Makes the captured user current again; the callback below is
                                // called without waiting for that task.
                                FirebaseAuth.getInstance().updateCurrentUser(user);
                            }
                            callback.call(false);
                        }
                    }
                }));
        launcher.get(0).launch(AuthUI.getInstance()
                .createSignInIntentBuilder()
                .setAvailableProviders(providers)
                .setIsSmartLockEnabled(false)
                .setTheme(R.style.LoginTheme)
                .setLogo(R.drawable.ic_logo)
                .build());
    }

    /**
     * Null when nobody is signed in.
     */
    public static FirebaseUser getCurrentUser() {
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    /**
     * Reports the user from the UserDataStore callback once a store has been built for it, or null
     * straight away when nobody is signed in.
     */
    public static void fetchCurrentUser(final Callback<FirebaseUser> callback) {
        FirebaseAuth.getInstance().addAuthStateListener(new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // Removing the listener first makes it handle only one auth state event, so the
                // callback runs at most once per call.
                firebaseAuth.removeAuthStateListener(this);
                final FirebaseUser currentUser = firebaseAuth.getCurrentUser();
                if (currentUser != null) {
                    new StringBuilder().append("onAuthStateChanged:signed_in:").append(currentUser.getUid());

                    // The argument passed to this callback is ignored; the caller gets the
                    // FirebaseUser captured above.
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

    public static void handleActivityResult(int requestCode, int resultCode, Intent data, View containerView, final Callback onSuccess, final Callback onFailure) {
        // 65450 is the request code startSignIn uses; results for any other request code are
        // ignored.
        if (requestCode == 65450) {
            IdpResponse signInResult = IdpResponse.fromIntent(data);

            if (resultCode == Activity.RESULT_OK) {
                //sign in succeeded
                FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
                // With RESULT_OK but no current user, neither onSuccess nor onFailure is called.
                if (currentUser != null) {
                    new UserDataStore(currentUser, onSuccess);
                }
            } else {
                // sign in failed
                if (signInResult == null) {
                    // Without a response in the result intent, this is the only branch that calls
                    // onFailure, so onFailure must not be null for this case.
                    Snackbar.make(containerView, "Sign in failed", Snackbar.LENGTH_LONG).show();
                    onFailure.call(null);
                    return;
                }

                // Error codes 1 and 0 show the same message as above but return without calling
                // onFailure; any other code falls through to the generic message.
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
        // the intent finishes the activity. The request code must match handleActivityResult.
        if (AppUtils.isNetworkAvailable(activity)) {
            // Choose authentication providers
            List<AuthUI.IdpConfig> providers = new LinkedList<>();
            providers.add(new AuthUI.IdpConfig.EmailBuilder().build());
            providers.add(new AuthUI.IdpConfig.GoogleBuilder().build());
            providers.add(new AuthUI.IdpConfig.FacebookBuilder().build());

            // Create sign-in intent
            try {
                // Start sign-in flow
                activity.startActivityForResult(
                        AuthUI.getInstance()
                                .createSignInIntentBuilder()
                                .setAvailableProviders(providers)
                                .setIsSmartLockEnabled(false)
                                .setTheme(R.style.LoginTheme)
                                .setLogo(R.drawable.ic_logo).setTosAndPrivacyPolicyUrls("https://www.vendor.example/tos.htm", "https://www.vendor.example/privacy_policy_app.html")
                                .build(),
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
        // Signs out of Firebase at once, then AuthUI.signOut also signs out of the identity
        // providers; the callback gets the task whether it succeeded or failed, and may be null.
        FirebaseAuth.getInstance().signOut();
        AuthUI
                .getInstance()
                .signOut(activity)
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
