/*
 * Plays the logo animation, then sends the user on to the welcome slides, to sign-in, or to
 * MainActivity. onCreate inflates the layout only when the signed-in user or
 * UserDataStore.instance is missing. In that case onResume animates the logo and, after a pause,
 * picks a route. When both are present, onStart skips the animation and calls startSignIn
 * directly. startSignIn checks first login and then the database version. Its database-upgrade
 * branch runs DbUpgradePrompt, then MigrationChoice, then MigrationResult, and ends in openMain.
 */
package ar.com.soltator.ezturnscast;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import ar.com.soltator.ezturnscast.utils.UserDataStore;
import ar.com.soltator.ezturnscast.utils.AppUtils;
import ar.com.soltator.ezturnscast.utils.Settings;

import app.printing.AuthHelper;
import app.printing.Callback;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import markers.AppDialogMarker;

import app.dialogs.ConfirmDialogFragment;

import java.util.LinkedList;
import java.util.List;

/**
 * Entry screen. It plays the logo animation, then routes to the welcome slides, to sign-in, or to
 * MainActivity, depending on the current user and on whether UserDataStore.instance exists.
 */
public class SplashActivity extends AppCompatActivity implements AppDialogMarker
{
    /**
     * Runs once when the class loads, before any instance inflates its layout, so that AppCompat
     * can load the vector drawable resources used by the splash views on older platforms.
     */
    static
    {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Given to AuthHelper.handleActivityResult, so it runs when a sign-in screen's result returns
     * through onActivityResult. It starts the sign-in chain with manualSignIn set to true.
     */
    final private Callback signInCallback = new Callback()
    {
        @Override
        public void call(Object data)
        {
            startSignIn(true);
        }
    };

    /**
     * The other handler given to handleActivityResult; it simply closes the splash screen.
     */
    final private Callback finishCallback = new Callback()
    {
        @Override
        public void call(Object data)
        {
            finish();
        }
    };

    /**
     * Last step of the migration chain. It reaches the activity through choice.prompt and opens
     * main only when migrateServices reports true. A false result leaves the splash screen where
     * it is.
     */
    private class MigrationResult implements Callback<Boolean>
    {
        final private MigrationChoice choice;

        private MigrationResult(MigrationChoice choice)
        {
            this.choice = choice;
        }

        @Override
        public void call(Boolean migrated)
        {
            if (migrated)
            {
                choice.prompt.activity.openMain(choice.prompt.manualSignIn);
            }
        }
    }

    /**
     * Receives the answer from the upgrade confirmation dialog. If the user confirms and the store
     * still exists, it starts the service migration. Cancelling, or a missing store, exits the
     * app.
     */
    private class MigrationChoice implements Callback<Boolean>
    {
        final private DbUpgradePrompt prompt;

        private MigrationChoice(DbUpgradePrompt prompt)
        {
            this.prompt = prompt;
        }

        @Override
        public void call(Boolean doMigrate)
        {
            if (doMigrate && UserDataStore.instance != null)
            {
                UserDataStore.instance.migrateServices(new MigrationResult(this));
            }
            else
            {
                AppUtils.exitApp(prompt.activity);
            }
        }
    }

    /**
     * First callback given to checkDbVersion. It stores the activity and the manualSignIn flag so
     * that a successful migration can later call openMain with the same flag. The saved database
     * version it receives is not used here.
     */
    private class DbUpgradePrompt implements Callback<Long>
    {
        final private SplashActivity activity;
        final private boolean manualSignIn;

        private DbUpgradePrompt(SplashActivity activity, boolean manualSignIn)
        {
            this.activity = activity;
            this.manualSignIn = manualSignIn;
        }

        @Override
        public void call(Long savedDbVersion)
        {
            FirebaseUser user = AuthHelper.getCurrentUser();
            String email = (user != null) ? user.getEmail() : null;
            Callback<Boolean> choice = new MigrationChoice(this);
            // The message names the account only when there is a current user with a non-empty
            // email. A null user, a null email or an empty email falls back to the generic upgrade
            // message.
            CharSequence message = (email != null && email.length() > 0) ?
                    AppUtils.formatString(activity, activity.getString(R.string.upgrade_db_message_for_account, email)) :
                    AppUtils.formatResource(activity, R.string.upgrade_db_message);
            ConfirmDialogFragment.showConfirmationWithCallback(activity, null, message, android.R.string.ok, android.R.string.cancel, choice);
        }
    }

    /**
     * Preset custom sign-in token for onCreate's direct sign-in; none is preset, so it stays null
     * and that path is not taken.
     */
    private static final String customToken = null;

    /**
     * Read in onResume's delayed step for the welcome-shown and first-launch flags.
     */
    private Settings settings;
    /**
     * Set only when onCreate inflated the layout. Otherwise it stays null, which is why onResume
     * checks it before use.
     */
    private TextView actionText;
    private ProgressBar progressBar;

    /**
     * Chooses between first-login setup, the database version check and opening main. It does
     * nothing while UserDataStore.instance is null. manualSignIn is carried down every path to the
     * manual_sign_in extra.
     */
    private void startSignIn(final boolean manualSignIn)
    {
        // Built on each call so that every callback carries this call's manualSignIn value.
        final Callback dbUpgradePrompt = new DbUpgradePrompt(this, manualSignIn);

        // Second callback of checkDbVersion, used when the app itself must be updated. Upgrade
        // opens the app store and Exit closes the app. Neither choice reaches openMain.
        final Callback upgradeRequired = new Callback<Long>()
        {
            @Override
            public void call(Long dbVersion)
            {
                CharSequence message = AppUtils.formatResource(SplashActivity.this, R.string.upgrade_app_message);

                AppUtils.showChoiceDialog(SplashActivity.this, message, R.string._upgrade, R.string.exit, new Callback<Boolean>()
                {
                    @Override
                    public void call(Boolean upgrade)
                    {
                        if (upgrade)
                        {
                            AppUtils.openAppStore(SplashActivity.this);
                        }
                        else
                        {
                            AppUtils.exitApp(SplashActivity.this);
                        }
                    }
                });
            }
        };

        // Ends both branches below: it runs after setDbVersion and serves as the third callback of
        // checkDbVersion. The Long it receives is ignored.
        final Callback openMainCallback = new Callback<Long>()
        {
            @Override
            public void call(Long data)
            {
                openMain(manualSignIn);
            }
        };

        // There is no else branch, so with a null store nothing happens and the splash screen
        // stays up.
        if (UserDataStore.instance != null)
        {
            // The listener is bound to this activity, so the Task API removes it when the activity
            // stops.
            UserDataStore.instance.checkFirstLogin(this).addOnCompleteListener(this, new OnCompleteListener<Boolean>()
            {
                @Override
                public void onComplete(Task<Boolean> task)
                {
                    // Only a successful task whose result is TRUE counts as a first login; it
                    // records the version and then opens main. A failed task, or a false or null
                    // result, goes to the version check instead.
                    if (task.isSuccessful() && Boolean.TRUE.equals(task.getResult()))
                    {
                        UserDataStore.instance.setDbVersion(openMainCallback);
                    }
                    else
                    {
                        UserDataStore.instance.checkDbVersion(dbUpgradePrompt, upgradeRequired, openMainCallback);
                    }
                }
            });
        }
    }

    final void openMain(boolean manualSignIn)
    {
        final Intent main = new Intent(SplashActivity.this, MainActivity.class);

        // REORDER_TO_FRONT brings an existing MainActivity to the front instead of stacking a new
        // one.
        main.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        main.putExtra("manual_sign_in", manualSignIn);
        startActivity(main);
        // Finishing here keeps Back from returning to the splash screen.
        finish();
    }

    /**
     * The splash screen is not finished here. When WelcomeActivity closes, onResume runs again,
     * replays the animation, and this time isWelcomeShown can route on to sign-in.
     */
    private void openWelcome()
    {
        final Intent intent = new Intent(this, WelcomeActivity.class);

        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The root content view and both callbacks go to AuthHelper, which chooses which callback
        // to run for this result.
        AuthHelper.handleActivityResult(requestCode, resultCode, data, findViewById(android.R.id.content), signInCallback, finishCallback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            actionBar.hide();
        }

        // Created before either branch so that the delayed step in onResume can always read it.
        settings = new Settings(this);

        // This local copy shadows the static field.
        final String customToken = SplashActivity.customToken;

        // Direct token sign-in runs only when no user and no store exist yet. It continues to
        // startSignIn only if fetchCurrentUser then returns a non-null user. This branch inflates
        // no layout.
        if (customToken != null && AuthHelper.getCurrentUser() == null && UserDataStore.instance == null)
        {
            FirebaseAuth.getInstance().signInWithCustomToken(customToken).addOnCompleteListener(this,
                new OnCompleteListener<AuthResult>()
                {
                    @Override
                    public void onComplete(Task<AuthResult> task)
                    {
                        AuthHelper.fetchCurrentUser(new Callback<FirebaseUser>()
                        {
                            @Override
                            public void call(FirebaseUser authUser)
                            {
                                if (authUser != null)
                                {
                                    startSignIn(false);
                                }
                            }
                        });
                    }
                }
            );
        }
        else
        {
            // This is the same condition onResume checks. So when both the user and the store
            // exist, no layout is set and onStart moves on right away.
            if (AuthHelper.getCurrentUser() == null || UserDataStore.instance == null)
            {
                setContentView(R.layout.activity_splash);

                // The version label is filled from the versionName string resource through the
                // version format string.
                final TextView versionText =findViewById(R.id.version_tv);

                progressBar = findViewById(R.id.progress_bar);
                actionText = findViewById(R.id.action_tv);

                final Resources resources = getResources();
                final String versionName = resources.getString(R.string.versionName);

                versionText.setText(resources.getString(R.string.version, versionName));
            }
        }

        AppUtils.prepareActivity(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Hides the navigation and status bars on every resume, because the system clears these
        // flags after user interaction.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
        );

        if (AuthHelper.getCurrentUser() == null || UserDataStore.instance == null)
        {
            final View logo = findViewById(R.id.logo_iv);
            final View textLogo = findViewById(R.id.text_iv);

            // Start the animation
            final List<ObjectAnimator> animations = new LinkedList<>();

            // Each animator gets only an end value (scale 1, translation 0, alpha 1), so it starts
            // from the view's current properties set by the layout and moves them to their resting
            // state.
            animations.add(ObjectAnimator.ofFloat(logo, "scaleX", 1f));
            animations.add(ObjectAnimator.ofFloat(logo, "scaleY", 1f));
            animations.add(ObjectAnimator.ofFloat(logo, "translationX", 0));
            animations.add(ObjectAnimator.ofFloat(logo, "translationY", 0));
            animations.add(ObjectAnimator.ofFloat(logo, "alpha", 1f));

            animations.add(ObjectAnimator.ofFloat(textLogo, "scaleX", 1f));
            animations.add(ObjectAnimator.ofFloat(textLogo, "scaleY", 1f));
            animations.add(ObjectAnimator.ofFloat(textLogo, "translationX", 0));
            animations.add(ObjectAnimator.ofFloat(textLogo, "translationY", 0));
            animations.add(ObjectAnimator.ofFloat(textLogo, "alpha", 1f));

            final AnimatorSet animatorSet = new AnimatorSet();

            // All ten animators share one second with an accelerating curve, so the logo and text
            // move together.
            animatorSet.setDuration(1000);
            animatorSet.setInterpolator(new AccelerateInterpolator());
            animatorSet.playTogether(animations.toArray(new ObjectAnimator[animations.size()]));
            animatorSet.addListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator arg0)
                {
                }

                @Override
                public void onAnimationRepeat(Animator arg0)
                {
                }

                @Override
                public void onAnimationEnd(Animator arg0)
                {
                    // Waits 800 ms after the animation ends, so about 1.8 seconds pass from start
                    // to routing.
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // If the welcome slides were already seen, it shows the progress state
                            // and fetches the user. A non-null user continues to startSignIn. A
                            // null user opens the sign-in flow, whose result returns through
                            // onActivityResult.
                            if (settings.isWelcomeShown())
                            {
                                if (progressBar != null)
                                {
                                    progressBar.setVisibility(View.VISIBLE);
                                }

                                if (actionText != null)
                                {
                                    actionText.setText(R.string.signing_in);
                                }

                                AuthHelper.fetchCurrentUser(new Callback<FirebaseUser>()
                                {
                                    @Override
                                    public void call(FirebaseUser authUser)
                                    {
                                        if (authUser != null)
                                        {
                                            startSignIn(false);
                                        }
                                        else
                                        {
                                            // The first-launch flag is passed so AuthHelper can
                                            // adjust the sign-in screen it starts.
                                            AuthHelper.startSignIn(SplashActivity.this, settings.isFirstLaunch());
                                        }
                                    }
                                });
                            }
                            else
                            {
                                // The welcome slides have not been seen yet, so they open on top
                                // of this screen.
                                openWelcome();
                            }
                        }
                    }, 800);
                }

                @Override
                public void onAnimationCancel(Animator arg0)
                {
                }
            });

            animatorSet.start();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // This condition is the opposite of the one in onResume, so on a given start only one
        // route runs: this direct one or the animated one. It runs on every start, including a
        // return from another activity.
        if (AuthHelper.getCurrentUser() != null && UserDataStore.instance != null)
        {
            startSignIn(false);
        }
    }
}
