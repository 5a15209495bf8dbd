/*
 * Presents a subscription chooser with a muted looping video, three plan buttons that act as a
 * single-choice group, and buttons to continue to purchase, ask for a custom quote or close.
 * onViewCreated reads the billing state from UserDataStore.getLocalStore(), disables plans the
 * user already holds or that a custom plan rules out, and pre-selects the highest plan still
 * available. Selecting a plan records its SKU and enables continue, and continuing posts a
 * launch_billing_flow event on the EventBus with the checked plan's id. The player is mainly
 * started and released in onStart and onStop above API 23, and in onResume and onPause at 23 and
 * below, with its position kept across releases and saved state. A callback registered with the
 * local store in onStart and removed in onStop re-evaluates the continue button whenever the store
 * invokes it.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import ar.com.soltator.ezturnscast.R;
import app.billing.BillingManager;
import app.data.TaggedPayload;
import ar.com.soltator.ezturnscast.ui.SubscriptionButton;
import ui.binding.SubscriptionDialogBinding;
import ar.com.soltator.ezturnscast.utils.AppUtils;
import ar.com.soltator.ezturnscast.utils.UserDataStore;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import app.printing.Callback;

import java.util.Arrays;
import java.util.List;

public class SubscriptionDialog extends DialogFragment {

    private SubscriptionDialogBinding binding;

    /**
     * SKU of the last button picked through selectButton; the subscription callback keeps continue
     * disabled while it is null.
     */
    private String selectedSku;

    private SimpleExoPlayer player;
    /**
     * Where the video resumes after the player is released or the fragment is recreated. It is
     * restored in onCreate and written by releasePlayer and onSaveInstanceState.
     */
    private long playbackPosition;

    /**
     * Checks pro first, then basic, then simple; returns null when no button is checked, and
     * onPurchaseClicked posts that value as it is.
     */
    private String getPlanId() {
        if (binding.proEditionButton.isChecked())
            return "pro_subscription_monthly_v1";
        else if (binding.basicEditionButton.isChecked())
            return "basic_subscription_monthly_v1";
        else if (binding.simpleEditionButton.isChecked())
            return "simple_subscription_monthly_v1";
        return null;
    }

    // **********************************************************
    // **********************************************************
    // **                                                      **
    // **   Player                                             **
    // **                                                      **
    // **********************************************************
    // **********************************************************

    private void startPlayer() {
        // Each call builds a new player and attaches it to the video view; releasePlayer is its
        // counterpart.
        player = new SimpleExoPlayer.Builder(requireContext()).build();
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse("//"));
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(requireContext(), Util.getUserAgent(requireContext(), "exoPlayerSample"));
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
        binding.videoPlayer.hideController();
        // Muted, autoplaying and looping indefinitely.
        player.setVolume(0.0f);
        player.setPlayWhenReady(true);
        player.setRepeatMode(Player.REPEAT_MODE_ALL);
        player.setMediaSource(mediaSource);
        // playbackPosition is 0 for a new fragment, so this seeks to the start; after a release it
        // resumes where the video stopped.
        if (playbackPosition != C.TIME_UNSET) {
            player.seekTo(playbackPosition);
        }
        player.prepare();
        player.addListener(new Player.Listener() {
            @Override
            public void onEvents(@NonNull Player player, @NonNull Player.Events events) {
                events.toString();
            }

            @Override
            public void onIsLoadingChanged(boolean b) {
                String.valueOf(b);
            }

            @Override
            public void onPlaybackStateChanged(int i) {
                String.valueOf(i);
            }
        });
        binding.videoPlayer.setPlayer(player);
    }

    private void releasePlayer() {
        if (player != null) {
            // The position is captured before release because the player cannot be queried
            // afterwards. Nulling the field lets onResume detect that a new player is needed.
            playbackPosition = player.getCurrentPosition();
            player.release();
            player = null;
        }
    }

    // **********************************************************
    // **********************************************************
    // **********************************************************
    // **                                                      **
    // **   Subscription Callback                              **
    // **                                                      **
    // **********************************************************
    // **********************************************************

    private final Callback<Void> subscriptionCallback = new Callback<Void>() {
        @Override
        public void call(Void arg) {
            // Custom-plan users can never continue, even with a plan selected.
            binding.continueButton.setEnabled(selectedSku != null && !UserDataStore.getLocalStore().isCustom());
        }
    };

    // **********************************************************
    // **********************************************************
    // **********************************************************
    // **                                                      **
    // **  Private Methods                                     **
    // **                                                      **
    // **********************************************************
    // **********************************************************

    private void selectButton(List<SubscriptionButton> allButtons, View selectedView) {
        // Disabled plans ignore clicks, including ones made through performClick, so selectedSku
        // only ever names an enabled plan.
        if (!selectedView.isEnabled()) return;
        for (SubscriptionButton button: allButtons) {
            // Every other button is unchecked to behave like a radio group; the clicked button's
            // own checked state is not set here.
            if (!button.equals(selectedView)) {
                button.setChecked(false);
            }
            else {
                selectedSku = button.getSKU();
                // Selecting a plan enables continue directly, without the custom-plan check that
                // subscriptionCallback applies.
                binding.continueButton.setEnabled(true);
            }
        }
    }

    private void onSignInClicked(View v) {
        // The quote dialog is opened before dismissing, while the activity is still reachable
        // through requireActivity.
        AskForQuoteDialog.show((AppCompatActivity)requireActivity());
        dismiss();
    }

    private void onPurchaseClicked(View v) {
        // The plan id is read before dismiss so it reflects the checked button; the payload also
        // carries the activity for the billing flow.
        String plan = getPlanId();
        dismiss();
        org.greenrobot.eventbus.EventBus.getDefault().post(new TaggedPayload("launch_billing_flow", plan, requireActivity()));
    }

    private void onCloseClicked(View v) {
        dismiss();
    }

    // **********************************************************
    // **********************************************************
    // **********************************************************
    // **                                                      **
    // **  Public Operations                                   **
    // **                                                      **
    // **********************************************************
    // **********************************************************

    public static void show(AppCompatActivity activity) {
        SubscriptionDialog dialog = new SubscriptionDialog();
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.add(dialog, "SubscriptionDialogFragment");
        // No arguments are set. State loss is allowed so that showing the dialog after
        // onSaveInstanceState does not throw.
        ft.commitAllowingStateLoss();
    }

    // **********************************************************
    // **                                                      **
    // **  Android Lifecycle and other Overrides               **
    // **                                                      **
    // **********************************************************

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setStyle only takes effect before the dialog is created, so it runs ahead of the base
        // onCreate.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Defaults to 0, so a missing key restarts the video from the beginning.
            playbackPosition = savedInstanceState.getLong("playback_position", 0L);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                if (params != null) {
                    // The dialog already exists when onCreateView runs, so its window animation
                    // can be set here.
                    params.windowAnimations = R.style.DialogAnimation;
                }
            }
        }

        binding = SubscriptionDialogBinding.inflate(getLayoutInflater());
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final AppCompatActivity activity = (AppCompatActivity)getActivity();
        getArguments();
        // The video view is hidden here, while startPlayer still builds a player and attaches it
        // to this view.
        binding.videoPlayer.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            binding.closeButton.setImageTintList(ColorStateList.valueOf(Color.GRAY));
        }

        // Without a local billing store the dialog closes immediately.
        if (UserDataStore.getLocalStore() != null) {
            BillingManager billingManager = UserDataStore.getLocalStore();

            startPlayer();
            AppUtils.applyTextStyle(binding.conditions);
            // This group is what selectButton walks to uncheck the other buttons.
            List<SubscriptionButton> allButtons = Arrays.asList(binding.simpleEditionButton, binding.basicEditionButton, binding.proEditionButton);
            View.OnClickListener selectButtonListener = v -> selectButton(allButtons, v);
            binding.simpleEditionButton.setOnClickListener(selectButtonListener);
            binding.basicEditionButton.setOnClickListener(selectButtonListener);
            binding.proEditionButton.setOnClickListener(selectButtonListener);

            binding.customQuotationButton.setOnClickListener(this::onSignInClicked);
            binding.continueButton.setOnClickListener(this::onPurchaseClicked);
            binding.closeButton.setOnClickListener(this::onCloseClicked);

            // A plan is unavailable when the user is on a custom plan or already has it;
            // the service and window limits are queried but do not decide it
            boolean isCustom = billingManager.isCustom();
            boolean simpleUnavailable;
            if (!isCustom && !billingManager.isSimple()) {
                if (billingManager.getMaxServices() <= 1) {
                    billingManager.getMaxWindows();
                }
                simpleUnavailable = false;
            }
            else {
                simpleUnavailable = true;
            }
            boolean basicUnavailable;
            if (!isCustom && !billingManager.isBasic()) {
                if (billingManager.getMaxServices() <= 2) {
                    billingManager.getMaxWindows();
                }
                basicUnavailable = false;
            }
            else {
                basicUnavailable = true;
            }
            // Unlike the two flags above, this one starts false and is only set in the else
            // branch; the rule it follows is the same.
            boolean proUnavailable = false;
            if (!isCustom && !billingManager.isPro()) {
                if (billingManager.getMaxServices() <= 5) {
                    billingManager.getMaxWindows();
                }
            }
            else {
                proUnavailable = true;
            }
            // Buttons are enabled before the pre-selection below so that the chosen one passes
            // selectButton's enabled check.
            binding.simpleEditionButton.setEnabled(!simpleUnavailable);
            binding.basicEditionButton.setEnabled(!basicUnavailable);
            binding.proEditionButton.setEnabled(!proUnavailable);

            // Pre-selects the highest available plan; for example, a basic subscriber gets pro.
            // performClick runs selectButton, which sets selectedSku and enables continue.
            if (!proUnavailable) {
                binding.proEditionButton.performClick();
            }
            else if (!basicUnavailable) {
                binding.basicEditionButton.performClick();
            }
            else if (!simpleUnavailable) {
                binding.simpleEditionButton.performClick();
            }
        }
        else {
            dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // At API 23 and below the player lives from onResume to onPause; above it, from onStart to
        // onStop.
        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null check also starts a player on newer API levels if none exists at resume.
        if ((Util.SDK_INT <= 23 || player == null)) {
            startPlayer();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate as playback_position when the fragment is recreated.
        if (player != null) outState.putLong("playback_position", player.getCurrentPosition());
    }

    @Override
    public void onStart() {
        super.onStart();
        if (Util.SDK_INT > 23) {
            startPlayer();
        }
        // Registration is paired with removal in onStop, so the store stops calling into this
        // dialog's binding once it is stopped.
        UserDataStore.getLocalStore().addCallback(subscriptionCallback);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
        UserDataStore.getLocalStore().removeCallback(subscriptionCallback);
    }
}
