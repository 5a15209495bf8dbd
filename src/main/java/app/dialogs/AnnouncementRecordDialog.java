/*
 * Records a short voice announcement from the microphone, uploads it through UploadResourceService
 * and registers the returned download URL with UserDataStore; it also shows a swipeable history
 * list for premium users. On view creation it either opens the history tab or starts a red
 * blinking mic, plays a cue sound and, after short delays, starts a MediaRecorder. The recorder
 * writes AAC in an MPEG-4 container to a fresh cache file and stops itself at 15 seconds. The
 * recorder field doubles as the recording flag: stopRecording releases and nulls it, and the
 * countdown timer, blink loop and dismissal logic all test it. Sending stops the recorder, swaps
 * the controls for a progress view and waits for the service's answer through a ResultReceiver.
 */
package app.dialogs;

import base.BaseDialogFragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import app.adapters.AnnouncementListAdapter;

import ar.com.soltator.ezturnscast.R;
import ar.com.soltator.ezturnscast.database.AnnouncementEvent;
import ar.com.soltator.ezturnscast.services.UploadResourceService;
import ar.com.soltator.ezturnscast.utils.AppUtils;
import ar.com.soltator.ezturnscast.utils.Settings;
import ar.com.soltator.ezturnscast.utils.UserDataStore;

import app.printing.Callback;

import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.text.DecimalFormat;

import markers.AppDialogMarker;

import ui.binding.DialogSpeakV2Binding;

public class AnnouncementRecordDialog extends BaseDialogFragment implements AppDialogMarker
{
    /**
     * Cache file of the current or last recording; it is replaced by a new file before each
     * recording and set to null when the recorder fails to start, which makes sendAnnouncement do
     * nothing.
     */
    private File outputFile;

    /**
     * Sample id returned by soundPool.load in onCreate and played as the cue before each
     * recording.
     */
    private int recordingSoundId;

    /**
     * Created in onCreate and released in onDestroy, so it lives exactly as long as this fragment
     * instance.
     */
    private SoundPool soundPool;

    /**
     * Non-null only between a successful creation in startRecording and the next stopRecording;
     * isRecording reports exactly this, and startRecording refuses to build a second recorder
     * while it is set.
     */
    private MediaRecorder recorder;

    /**
     * Runs for the same 15000 ms as the recorder's maximum duration, ticking every 500 ms to
     * refresh the elapsed-time label; started with each recording and cancelled by stopRecording.
     */
    private final CountDownTimer countdownTimer;

    /**
     * Announcement resolved from the last swiped history row, kept so the snackbar action can pass
     * it to deleteAnnouncement.
     */
    private AnnouncementEvent pendingAnnouncement;

    /**
     * Inflated in onCreate rather than onCreateView, so it already exists when onCreateView
     * returns its root.
     */
    private DialogSpeakV2Binding binding;

    /**
     * Kept in a field so the same instance added to the local store in onResume can be removed in
     * onPause.
     */
    private final Callback<Void> menuRefresher = ignored -> updateHistoryIcon(ignored);

    /**
     * Set by stopRecording and markStopped and cleared by startBlinkAnimation; the blink listener
     * stops looping once it is true.
     */
    private boolean stopped = false;

    public  AnnouncementRecordDialog ()
    {
        // Built once in the constructor, so every recording made by this dialog restarts and
        // cancels the same timer.
        countdownTimer = new CountDownTimer(15000, 500)
        {
            public void onTick(long millisInFuture)
            {
                // Ticks are ignored once the recorder has been released, leaving the label at its
                // last value.
                if (isRecording())
                {
                    // Elapsed whole seconds, truncated: with 9500 ms left, (15000 - 9500) / 1000
                    // gives 5.
                    int	elapsed = (int)((15000 - millisInFuture) / 1000);

                    binding.tvAnnouncementTimer.setText(formatTimer(elapsed));
                }
            }

            public void onFinish()
            {
                // At the end the label is forced to the full 15 seconds, because the truncated
                // tick values stop short of it.
                binding.tvAnnouncementTimer.setText(formatTimer(15));
            }
        };
    }

    /**
     * Discards the previous recording file, creates a new cache file and starts recording into it;
     * any exception is only printed, so a failure here leaves the dialog without an active
     * recorder.
     */
    private void prepareNewRecordingFile ()
    {
        try
        {
            if ((outputFile != null) && outputFile.exists())
            {
                // Deleting first means a new recording does not leave the earlier file behind in
                // the cache.
                outputFile.delete();
            }

            outputFile = AppUtils.createCacheFile(requireContext(), "voice_message");

            startRecording(outputFile);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Snackbar action handler; the clicked view is unused and the work is delegated to
     * deleteAnnouncement.
     */
    private void onDeleteConfirmed (View view)
    {
        deleteAnnouncement();
    }

    /**
     * Completion listener for the save task; it takes no action on success or on failure.
     */
    private static void onTaskDone (Task<Void> task)
    {
    }

    /**
     * Reacts to the recorder's own 15000 ms limit; stopping here releases the recorder while the
     * file stays in outputFile for sending.
     */
    private void onRecorderInfo (MediaRecorder ar, int what, int extra)
    {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
        {
            stopRecording();
        }
    }

    private void playStartSound ()
    {
        // Plays at full left and right volume, priority 0, no loop, normal rate.
        soundPool.play(recordingSoundId, 1, 1, 0, 0, 1);
    }

    private void playSoundThenRecord ()
    {
        playStartSound();

        // Recording is posted to start 200 ms after the cue begins, on a Handler bound to the
        // calling thread's looper.
        new Handler().postDelayed(this::prepareNewRecordingFile, 200);
    }

    /**
     * Creates a fresh dialog and shows it under the tag speak_dialog in the activity's support
     * fragment manager.
     */
    public static void showDialog (FragmentActivity context)
    {
        AnnouncementRecordDialog cd = new AnnouncementRecordDialog();

        cd.show(context.getSupportFragmentManager(), "speak_dialog");
    }

    /**
     * Replaces the recording controls with the progress bar and status text: the current
     * constraints are cloned, visibilities changed, and the change is animated by two fades in one
     * TransitionSet.
     */
    private void animateSendLayout ()
    {
        ConstraintSet		constraints = new ConstraintSet();

        constraints.clone(binding.childRecordLayout);

        constraints.setVisibility(R.id.pb_announcement, View.VISIBLE);
        constraints.setVisibility(R.id.tv_announcement_status, View.VISIBLE);

        constraints.setVisibility(R.id.ib_close_announcement, View.INVISIBLE);
        constraints.setVisibility(R.id.iv_announcement_mic, View.INVISIBLE);
        constraints.setVisibility(R.id.tv_announcement_timer, View.INVISIBLE);
        constraints.setVisibility(R.id.btn_announcement_send, View.INVISIBLE);

        TransitionSet               set = new TransitionSet();
        Transition fadeOut = new Fade()
                .addTarget(R.id.ib_close_announcement)
                .addTarget(R.id.iv_announcement_mic)
                .addTarget(R.id.tv_announcement_timer)
                .addTarget(R.id.btn_announcement_send);

        set.addTransition(fadeOut);

        // The fade-in waits 400 ms before its 500 ms run, so the incoming views appear after the
        // outgoing ones have started fading.
        Transition fadeIn = new Fade()
                .addTarget(R.id.pb_announcement)
                .addTarget(R.id.tv_announcement_status)
                .setStartDelay(400)
                .setDuration(500);

        set.addTransition(fadeIn);

        // beginDelayedTransition must run before applyTo so the framework captures the old state
        // and animates toward the new one; in the other order the change would be instant.
        TransitionManager.beginDelayedTransition(binding.childRecordLayout, set);

        constraints.applyTo(binding.childRecordLayout);
    }

    /**
     * Stops recording, switches to the progress layout and starts the upload service with a
     * ResultReceiver that reports back here; with no recording file it returns without touching
     * the UI.
     */
    void sendAnnouncement ()
    {
        if (outputFile == null)
        {
            return;
        }

        // Stopping first finalizes the MPEG-4 file before its path is handed to the service.
        stopRecording();
        animateSendLayout();

        // Set up the receiver for messages sent back to this dialog

        ResultReceiver	receiver =
                new ResultReceiver(new Handler())
                {
                    @Override
                    protected void onReceiveResult (int resultCode, Bundle resultData)
                    {
                        // Result code 1 carries the uploaded file's URL under download_url, which
                        // is then stored through UserDataStore.addAnnouncement.
                        if (resultCode == 1)
                        {
                            String download_url = resultData.getString("download_url");
                            
                            UserDataStore.instance.addAnnouncement(download_url, ((error, reference) ->
                            {
                                // The store's callback can arrive after the dialog is gone, so
                                // toasts and dismissal run only while the fragment is still added.
                                if (isAdded())
                                {
                                    if (error == null)
                                    {
                                        Toast.makeText(requireActivity(), "Announcement sent", Toast.LENGTH_LONG).show();
                                    }
                                    else
                                    {
                                        Toast.makeText(requireActivity(), "Error sending announcement", Toast.LENGTH_LONG).show();
                                    }

                                    // Dismissal follows either outcome; state loss is allowed
                                    // because the callback may arrive after the state has been
                                    // saved.
                                    dismissAllowingStateLoss();
                                }
                            }));
                        }
                        else if (isAdded())
                        {
                            // Any other result code shows the error but leaves the dialog open on
                            // the progress layout, since nothing here restores the recording
                            // controls.
                            Toast.makeText(getContext(), "Error sending announcement", Toast.LENGTH_LONG).show();
                        }
                    }
                };

        // The service receives upload type 1, the absolute file path, the receiver for its reply
        // and the current user's uid.
        Intent			i = new Intent(Intent.ACTION_SYNC, null, getContext(), UploadResourceService.class);

        i.putExtra("upload_type", 1);
        i.putExtra("filepath", outputFile.getAbsolutePath());
        i.putExtra("receiver", receiver);
        i.putExtra("userid", UserDataStore.instance.getCurrentUser().getUid());

        requireActivity().startService(i);
    }

    @Override
    public void onCreate (@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Back presses and outside touches cannot close the dialog, so closing goes through the
        // close button or the code paths that call dismiss.
        setCancelable(false);

        binding = DialogSpeakV2Binding.inflate(getLayoutInflater());

        // API 21 and later build the pool from AudioAttributes marking it a notification sound;
        // older versions use the deprecated constructor with the notification stream. Both allow
        // 10 simultaneous streams.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            AudioAttributes attr =
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build();

            soundPool = new SoundPool.Builder()
                    .setAudioAttributes(attr)
                    .setMaxStreams(10)
                    .build();
        }
        else
        {
            soundPool = new SoundPool(10, AudioManager.STREAM_NOTIFICATION, 0);
        }

        // SoundPool loads asynchronously; the returned id is what playStartSound later plays.
        recordingSoundId = soundPool.load(getContext(), R.raw.recording_notification, 1);
    }

    @Nullable
    @Override
    public View onCreateView (LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Returns the root inflated in onCreate instead of inflating here.
        return binding.getRoot();
    }

    @Override
    public void onDismiss (@NonNull DialogInterface dialog)
    {
        // Dismissal while recording sets the stop flag first and then releases the recorder, so
        // the microphone is not held by a closed dialog.
        if (isRecording())
        {
            markStopped();
            stopRecording();
        }

        super.onDismiss(dialog);
    }

    @Override
    public void onDestroy ()
    {
        // Once released, the pool cannot play the cue again for this instance.
        soundPool.release();

        super.onDestroy();
    }

    @Override
    public void onPause ()
    {
        // Paired with onResume so the store refreshes the history icon only while the dialog is
        // resumed.
        UserDataStore.getLocalStore().removeCallback(menuRefresher);

        super.onPause();
    }

    @Override
    public void onResume ()
    {
        UserDataStore.getLocalStore().addCallback(menuRefresher);

        super.onResume();
    }

    @Override
    public void onViewCreated (@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The close button's dismiss reaches onDismiss, which stops any running recording.
        binding.ibCloseAnnouncement.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                dismiss();
            }
        });

        binding.btnAnnouncementSend.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                sendAnnouncement();
            }
        });

        binding.menuView.setOnItemSelectedListener(this::onNavigationItemSelected);

        AnnouncementListAdapter adapter =
                new AnnouncementListAdapter((AppCompatActivity) requireActivity());

        binding.historyList.setAdapter(adapter);
        binding.historyList.setLayoutManager(new LinearLayoutManager(requireActivity()));

        // Swipe-to-delete for history rows: dragging is disabled (0) and only the START swipe
        // direction is allowed.
        ItemTouchHelper.SimpleCallback  cb =
                new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.START)
                {
                    private final ColorDrawable background = new ColorDrawable(Color.RED);

                    // Loaded once per callback; its intrinsic size decides where it is drawn in
                    // onChildDraw.
                    private final Drawable deleteIcon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_delete_white_36);

                    // Runs when the swiped row's announcement task completes; it stores the result
                    // for the snackbar action and then shows the snackbar.
                    private void onAnnouncementLoaded (Task<AnnouncementEvent> task)
                    {
                        pendingAnnouncement = task.getResult();

                        showDeleteSnackbar();
                    }

                    @Override
                    public boolean onMove (@NonNull RecyclerView list, @NonNull RecyclerView.ViewHolder vh, @NonNull RecyclerView.ViewHolder target)
                    {
                        return false;
                    }

                    @Override
                    public void onSwiped (@NonNull RecyclerView.ViewHolder vh, int direction)
                    {
                        int                         position = vh.getBindingAdapterPosition();
                        // The adapter may return no task for the position, in which case the swipe
                        // produces no snackbar.
                        Task<AnnouncementEvent>     task = adapter.getAnnouncementTask(position);

                        if (task != null)
                        {
                            task.addOnCompleteListener(this::onAnnouncementLoaded);
                        }
                    }

                    @Override
                    public void onChildDraw (@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder vh, float dX, float dY,
                                   int actionState, boolean isCurrentlyActive)
                    {
                        int                 position = vh.getBindingAdapterPosition();
                        View                itemView = vh.itemView;

                        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE)
                        {
                            // The icon is centered vertically and its side margin equals the top
                            // gap: for a 120 px row and a 96 px icon the margin is 12, the top is
                            // the row top plus 12 and the bottom is the top plus 96.
                            int     iconMargin = ((itemView.getHeight() - deleteIcon.getIntrinsicHeight()) / 2);
                            int     iconTop = itemView.getTop() + ((itemView.getHeight() - deleteIcon.getIntrinsicHeight()) / 2);
                            int     iconBottom = iconTop + deleteIcon.getIntrinsicHeight();

                            if (dX > 0)
                            {
                                int iconLeft = itemView.getLeft() + iconMargin;
                                int iconRight = itemView.getLeft() + iconMargin + deleteIcon.getIntrinsicWidth();
                                deleteIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);

                                // The red background grows with the swipe distance and extends 20
                                // px beyond it.
                                background.setBounds(itemView.getLeft(), itemView.getTop(),
                                        itemView.getLeft() + (int) dX + 20, itemView.getBottom());
                            }
                            else if (dX < 0)
                            {
                                int iconLeft = itemView.getRight() - iconMargin - deleteIcon.getIntrinsicWidth();
                                int iconRight = itemView.getRight() - iconMargin;
                                deleteIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);

                                background.setBounds(itemView.getRight() + (int) dX - 20, itemView.getTop(),
                                        itemView.getRight(), itemView.getBottom());
                            }
                            else
                            {
                                // With no horizontal offset the background is collapsed to an
                                // empty rectangle.
                                background.setBounds(0, 0, 0, 0);
                            }

                            background.draw(c);
                            deleteIcon.draw(c);
                        }

                        // Calling the parent last lets it translate the row over the background
                        // and icon just drawn.
                        super.onChildDraw(c, recyclerView, vh, dX, dY, actionState, isCurrentlyActive);
                    }
                };

        new ItemTouchHelper(cb).attachToRecyclerView(binding.historyList);

        adapter.setListener(this::onAnnouncementAction);

        // Premium users whose last saved view was not 0 reopen on the history tab; everyone else
        // starts a new recording.
        if ((Settings.instance.getLastSpeakerView() != 0) && UserDataStore.getLocalStore().isPremium())
        {
            binding.menuView.setSelectedItemId(R.id.it_history);
        }
        else
        {
            startBlinkAnimation();
            // The blink starts at once, the cue after 250 ms and the recorder 200 ms after that,
            // about 450 ms in, so the first 2 s blink cycle ends after the recorder has been
            // created unless starting it failed.
            new Handler().postDelayed(this::playSoundThenRecord, 250);
        }
    }

    /**
     * Only the PLAY action is handled: the chosen announcement is passed to
     * UserDataStore.replaceAnnouncement and the dialog closes; any other action is ignored.
     */
    private void onAnnouncementAction (AnnouncementListAdapter.AnnouncementActionListener.AnnouncementAction action, AnnouncementEvent announcement)
    {
        if (action.equals(AnnouncementListAdapter.AnnouncementActionListener.AnnouncementAction.PLAY))
        {
            UserDataStore.instance.replaceAnnouncement(announcement);

            dismiss();
        }
    }

    private void showDeleteSnackbar ()
    {
        // The view can be gone by the time the async task completes, in which case no snackbar is
        // made.
        View contentView = getView();

        if (contentView != null)
        {
            View                fragmentView = contentView.findViewById(R.id.coordinator_layout);
            Snackbar            snackbar = Snackbar.make(fragmentView, R.string.delete, Snackbar.LENGTH_LONG);

            // The action, labelled with R.string.undo, runs onDeleteConfirmed and through it
            // deleteAnnouncement.
            snackbar.setAction(R.string.undo, this::onDeleteConfirmed);

            Context     ctxt = requireContext();

            snackbar.setTextColor(ContextCompat.getColor(ctxt, R.color.primary_text));
            snackbar.setActionTextColor(ContextCompat.getColor(ctxt, R.color.accent));
            snackbar.setBackgroundTint(ContextCompat.getColor(ctxt, R.color.info_background));

            snackbar.show();
        }
    }

    /**
     * Builds and starts a recorder only when none exists, so a repeated call while recording is
     * ignored.
     */
    private void startRecording (File outputFile1)
    {
        if (recorder == null)
        {
            recorder = new MediaRecorder();

            // MediaRecorder requires this order: audio source before output format, and format
            // before output file and encoder, all before prepare.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setOutputFile(outputFile1.getAbsolutePath());
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // Same 15000 ms as the countdown; reaching it raises the info event handled by
            // onRecorderInfo.
            recorder.setMaxDuration(15000);
            recorder.setOnInfoListener(this::onRecorderInfo);

            // The timer starts before prepare; if starting fails, stopRecording in the catch
            // cancels it again.
            countdownTimer.start();

            try
            {
                recorder.prepare();
                recorder.start();
            }
            catch (Exception err)
            {
                // A recorder that fails to start is released and its file is not sent
                stopRecording();
                // Clearing the file makes a later send return at once.
                outputFile = null;
                Toast.makeText(requireContext(), "Error starting recording", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Tints the mic red and loops a 2 s fade-in and fade-out until recording ends or stopped is
     * set, then restores the default tint.
     */
    private void startBlinkAnimation ()
    {
        stopped = false;

        final Context context = requireContext();

        ImageViewCompat.setImageTintList(binding.micImage, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.Red)));

        AlphaAnimation blinkAnimation1 = new AlphaAnimation(0.0f, 1.0f);
        blinkAnimation1.setInterpolator(new LinearInterpolator());
        blinkAnimation1.setDuration(1000);

        AlphaAnimation blinkAnimation2 = new AlphaAnimation(1.0f, 0.0f);
        blinkAnimation2.setInterpolator(new LinearInterpolator());
        // The fade-out is offset by 1000 ms so it begins when the fade-in's 1000 ms run ends,
        // giving one 2 s cycle.
        blinkAnimation2.setStartOffset(1000);
        blinkAnimation2.setDuration(1000);

        // false keeps each child's own linear interpolator instead of sharing one.
        AnimationSet blinkAnimation = new AnimationSet(false);
        blinkAnimation.addAnimation(blinkAnimation1);
        blinkAnimation.addAnimation(blinkAnimation2);

        blinkAnimation.setAnimationListener(new listeners.AnimationListener()
        {
            @Override
            public void onAnimationEnd (Animation animation)
            {
                // Restarting from the end callback is what makes the blink repeat; once either
                // condition fails the default tint is restored instead.
                if (isRecording() && (!stopped))
                    binding.micImage.startAnimation(animation);
                else
                    ImageViewCompat.setImageTintList(binding.micImage, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.icon_default_color)));
            }
        });

        binding.micImage.startAnimation(blinkAnimation);
    }

    /**
     * Resets the recording UI and releases the recorder; with no recorder it only resets the UI,
     * so it can be called again after a stop.
     */
    private void stopRecording ()
    {
        stopped = true;
        binding.micImage.clearAnimation();

        countdownTimer.cancel();

        ImageViewCompat.setImageTintList(binding.micImage, ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.icon_default_color)));

        if (null != recorder)
        {
            try
            {
                // stop throws a RuntimeException when no valid audio was captured, for example
                // right after start; the exception is dropped here.
                recorder.stop();
            }
            catch (RuntimeException err)
            {
                // Purposely empty
            }
            finally
            {
                // reset and release run in finally, regardless of how stop ended, so the native
                // recorder is freed either way.
                recorder.reset();
                recorder.release();
            }

            // Nulling the field is what isRecording tests.
            recorder = null;
        }
    }

    /**
     * Sets the stop flag without touching the recorder or the UI.
     */
    private void markStopped ()
    {
        stopped = true;
    }

    /**
     * Passes pendingAnnouncement to UserDataStore.saveAnnouncement when one is held; nothing
     * happens if no swipe has resolved one yet.
     */
    private void deleteAnnouncement ()
    {
        if (pendingAnnouncement != null)
        {
            Task<Void>      task = UserDataStore.instance.saveAnnouncement(pendingAnnouncement);

            // The store may return no task, hence the null check.
            if (task != null)
                task.addOnCompleteListener(AnnouncementRecordDialog::onTaskDone);
        }
    }

    /**
     * Splits seconds into two-digit seconds and minutes and passes them, seconds first, to the
     * R.string.mmss format: 75 gives 15 and 01. Minutes wrap at 60.
     */
    String	formatTimer (int seconds)
    {
        return getString(R.string.mmss,
                new DecimalFormat("00").format(seconds % 60),
                new DecimalFormat("00").format((seconds / 60) % 60));
    }

    /**
     * Recording is defined by a live recorder, not by the stopped flag.
     */
    private boolean isRecording ()
    {
        return recorder != null;
    }

    /**
     * Premium and non-premium users get different history icons; it runs through menuRefresher
     * whenever the local store fires its callbacks.
     */
    private void updateHistoryIcon (Void ignored)
    {
        boolean         premium = UserDataStore.getLocalStore().isPremium();

        binding.menuView.getMenu()
                .findItem(R.id.it_history)
                .setIcon(
                        premium
                                ?
                                R.drawable.ic_history
                                :
                                R.drawable.ic_history_premium);
    }

    /**
     * Switches between the recorder (child 0) and the history list (child 1), acting only when the
     * chosen tab is not already shown, and saves the choice in Settings.
     */
    private boolean onNavigationItemSelected (MenuItem item)
    {
        int id = item.getItemId();

        if ((id == R.id.it_record) && ((binding.mainSwitcher.getDisplayedChild()) != 0))
        {
            binding.mainSwitcher.setDisplayedChild(0);
            startBlinkAnimation();
            playSoundThenRecord();

            Settings.instance.setLastSpeakerView(0);
        }
        else if ((id == R.id.it_history) && ((binding.mainSwitcher.getDisplayedChild()) != 1))
        {
            // Recording stops before the record tab is left.
            stopRecording();

            if (UserDataStore.getLocalStore().isPremium())
            {
                binding.mainSwitcher.setDisplayedChild(1);

                Settings.instance.setLastSpeakerView(1);
            }
            else
            {
                // Non-premium users are sent to the subscription dialog instead, and this dialog
                // closes.
                dismiss();
                SubscriptionDialog.show((AppCompatActivity) requireActivity());
            }
        }

        // Returning true accepts the selection in every case, including the dismiss path.
        return true;
    }
}
