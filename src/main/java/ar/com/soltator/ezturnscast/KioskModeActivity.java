/*
 * Runs a full-screen self-service kiosk with three screens in one ViewFlipper: a welcome grid of
 * service buttons, a visitor-ID form with optional camera barcode scanning, and an animated ticket
 * preview. ProgressViewModel holds the current screen state and the chosen service's parameters.
 * onKioskStateChanged reacts to each state change by switching the screen, the register layout and
 * the camera. A service click either starts the view model with that service or goes straight to
 * reportVisitor. reportVisitor creates the customer through UserDataStore and then calls
 * printTicket, which either runs a PrintTask in the background or shows the on-screen preview. The
 * fields scanPaused and progressDialog are shared across the camera thread, timers, callbacks and
 * lifecycle methods, and onResume and onPause add and remove the text watcher and frame processor
 * as a pair.
 */
package ar.com.soltator.ezturnscast;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.Image;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;

import ar.com.soltator.ezturnscast.utils.AppUtils;
import ar.com.soltator.ezturnscast.utils.Settings;
import ar.com.soltator.ezturnscast.utils.UserDataStore;

import app.adapters.KioskServiceButtonAdapter;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.dialogs.HomeButtonLockDialog;
import app.dialogs.SubscriptionDialog;

import databinding.ActivityKioskBinding;

import app.progress.ProgressViewModel;

import callbacks.ActivityGuard;
import app.printing.Callback;

import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;

import com.otaliastudios.cameraview.size.Size;

import markers.AppDialogMarker;
import markers.ActivityMarker;

import compat.DrawableUtils;

public class KioskModeActivity extends SplashGateActivity implements AppDialogMarker, KioskServiceButtonAdapter.OnServiceClickListener, ActivityMarker {

    /**
     * Inflated in onCreate only after the store and user checks pass, so it stays null when
     * onCreate returns early; onPause and onResume test it for that reason.
     */
    private ActivityKioskBinding binding;

    /**
     * Package-private because PrintCallback reads printer options through task.activity.settings.
     * It is built per signed-in user id in onCreate.
     */
    Settings settings;

    private ProgressViewModel viewModel;
    private KioskServiceButtonAdapter serviceAdapter;
    private GridLayoutManager gridLayoutManager;
    /**
     * resetToStart removes every pending message and runnable posted to this handler.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Created in onCreate only when the kiosk is not ending; playBeep and playReceiptSound play
     * the two ids loaded there.
     */
    private SoundPool soundPool;
    private int beepSoundId;
    private int receiptSoundId;
    /**
     * Set when the escape dialog's OK is pressed, and saved in the instance state, so onStart
     * skips that dialog after a recreate.
     */
    private boolean escapeWarningDismissed = false;
    /**
     * Set in onCreate when the launching intent's "parent" extra equals "fake_home_activity".
     */
    private boolean openedFromFakeHome = false;
    private ActivityGuard eventSubscription;
    /**
     * Becomes true after returning from the home settings screen (request 2193) or after the home
     * button dialog (id 43998) ends without RESULT_OK. While true, onStart does not offer that
     * dialog. Saved across recreation.
     */
    private boolean ignoreLockHome = false;
    /**
     * Counts back presses on the welcome and preview screens; backPressHandler sets it back to
     * zero one second after the latest press.
     */
    private int backPressCount;
    private android.os.Handler backPressHandler;
    /**
     * Kept so onPause can dismiss the escape dialog before the window goes away.
     */
    private AlertDialog escapeDialog;
    /**
     * Gates barcodeAnalyzer. It is set true on the first accepted barcode, so one scan leads to
     * one report. updateCameraState sets it back to false only when the form is shown for a
     * service with scanning enabled.
     */
    private boolean scanPaused = false;
    /**
     * ML Kit client created in onCreate and closed in onDestroy; barcodeAnalyzer feeds it frames.
     */
    public BarcodeScanner barcodeScanner;
    /**
     * Rebuilt by createScanAnimation on each camera layout, because its travel distance depends on
     * measured view heights.
     */
    private TranslateAnimation scanAnimation;
    /**
     * Shared by reportVisitor, its timeout timer, the create and print callbacks, and onPause.
     * Each of them dismisses the dialog only if it is showing and then nulls the field.
     */
    private ProgressDialog progressDialog;

    /**
     * Registered with UserDataStore in onResume and removed in onPause, so each options change
     * recomputes the overlay visibility while the activity is in the foreground.
     */
    private final Callback<Map<String, Object>> refreshCallback = new Callback<Map<String, Object>>() {
        @Override
        public void call(Map<String, Object> request) {
            updateLogoVisibility();
        }
    };

    private final MinLengthWatcher textWatcher = new MinLengthWatcher();
    /**
     * Enables or disables the send button each time the visitor-ID text changes. showVisitorForm
     * sets minLength per service, and the watcher is attached only between onResume and onPause.
     */
    class MinLengthWatcher implements TextWatcher {
        private int minLength;
        void setMinLength(int minLength) {
            this.minLength = minLength;
        }
        @Override
        public void afterTextChanged(Editable s) {
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            viewModel.resume();
            // mutate() gives this drawable its own state, so tinting it does not recolour other
            // drawables loaded from ic_send.
            Drawable sendIcon = getResources().getDrawable(R.drawable.ic_send).mutate();
            sendIcon = DrawableCompat.wrap(sendIcon);
            int colorId = R.color.icon_disabled_color;
            // Example: with minLength 7, "123456" (length 6) keeps the button disabled with the
            // disabled colour, and the seventh character enables it and turns it white.
            if (s.length() >= minLength) {
                binding.register.btnSend.setEnabled(true);
                colorId = android.R.color.white;
            }
            else {
                binding.register.btnSend.setEnabled(false);
            }
            // The same resolved colour tints both the icon and the button text, so they always
            // match.
            int iconColor = DrawableUtils.getColor(getResources(), colorId, null);
            DrawableCompat.setTint(sendIcon, iconColor);
            binding.register.btnSend.setCompoundDrawablesWithIntrinsicBounds(null, null, sendIcon, null);
            binding.register.btnSend.setTextColor(iconColor);
        }
    };

    /**
     * onCreateActionMode returns false, so no selection action mode (the copy/paste menu) can
     * start on the visitor-ID field it is attached to in onCreate.
     */
    private final ActionMode.Callback blockingActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) { return false; }
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
        @Override
        public void onDestroyActionMode(ActionMode mode) { }
    };

    /**
     * CameraView frame processor, added in onResume and removed in onPause. Tasks.await blocks
     * until ML Kit finishes the frame, so a result and its listeners are handled before process
     * returns for the next frame.
     */
    private final FrameProcessor barcodeAnalyzer = new FrameProcessor() {
        @Override
        public void process(Frame imageProxy) {
            if (!scanPaused) {
                InputImage inputImage = null;
                try {
                    Size imageInfo = imageProxy.getSize();
                    // byte[] frames are wrapped directly and Image frames use only plane 0's
                    // buffer, both with rotation 0. A frame of any other data class leaves
                    // inputImage null and is skipped.
                    if (imageProxy.getDataClass() == byte[].class) {
                        inputImage = InputImage.fromByteArray((byte[]) imageProxy.getData(), imageInfo.getWidth(), imageInfo.getHeight(), 0, imageProxy.getFormat());
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && imageProxy.getDataClass() == Image.class) {
                        inputImage = InputImage.fromByteBuffer(((Image) imageProxy.getData()).getPlanes()[0].getBuffer(), imageInfo.getWidth(), imageInfo.getHeight(), 0, imageProxy.getFormat());
                    }
                    if (inputImage != null) {
                        Tasks.await(barcodeScanner.process(inputImage)
                                .addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
                                    @Override
                                    public void onSuccess(List<Barcode> barcodeList) {
                                        // Only the first detected barcode is considered, and only
                                        // when its value type is TYPE_TEXT; a barcode of another
                                        // type, such as a URL, is ignored.
                                        if (barcodeList.size() > 0) {
                                            Barcode barcode = barcodeList.get(0);
                                            if (barcode.getValueType() == Barcode.TYPE_TEXT) {
                                                String barcodeText = barcode.getRawValue();
                                                // scanPaused is checked again here and set before
                                                // reporting, so later frames are ignored until
                                                // updateCameraState clears it.
                                                if (barcodeText != null && !scanPaused) {
                                                    scanPaused = true;
                                                    viewModel.cancelFastTimer();
                                                    playBeep();
                                                    // onServiceClicked stored the service prefix into
                                                    // the parameters map before starting the view model.
                                                    String servicePrefix = (String) viewModel.getParameters().get("servicePrefix");
                                                    reportVisitor(servicePrefix, barcodeText);
                                                }
                                            }
                                        }
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        e.getMessage();
                                    }
                                }));
                    }
                }
                catch (Exception e) {
                    e.getMessage();
                }
            }
        }
    };

    /**
     * Creates a customer for the service and, in check-in mode, prints or previews the ticket.
     * visitorId is null when the service's check-in method is neither form nor scan. A progress
     * dialog is shown only in check-in mode, and a window check-in first returns the kiosk to the
     * start state.
     */
    private void reportVisitor(final String servicePrefix, String visitorId) {
        boolean hasCheckIn = UserDataStore.instance.hasCheckInMode(servicePrefix);
        if (hasCheckIn) {
            if (UserDataStore.instance.isWindowCheckIn(servicePrefix)) {
                resetToStart();
            }
            progressDialog = ProgressDialog.show(KioskModeActivity.this, getString(R.string.reporting_visitor), getString(R.string.please_wait), true);
        }
        else {
            progressDialog = null;
        }
        // Lasts 20 s with a tick every 500 ms. The retried flag limits the reconnect to once per
        // call, and onFinish dismisses any dialog still showing, with no message, if no answer
        // cancels the timer first.
        final CountDownTimer timeout = new CountDownTimer(20 * 1000, 500) {
            boolean retried = false;
            @Override
            public void onTick(long millisUntilFinished) {
                if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    // Retry once if no answer arrived within the first 2.5 seconds
                    if (!retried && millisUntilFinished < 17500) {
                        retried = true;
                        UserDataStore.instance.reconnect();
                        progressDialog.setTitle(R.string.retrying);
                    }
                }
            }
            @Override
            public void onFinish() {
                if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        };
        timeout.start();
        // A null customer number means creation failed. Any answer cancels the timeout, so the
        // reconnect and the silent dismissal cannot happen after the result arrives.
        UserDataStore.instance.createCustomerSimple(servicePrefix, visitorId, new Callback<Long>() {
            // Used only for a null customer number: it removes the dialog and shows the
            // error_printing toast.
            private void dismissProgress() {
                if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                Toast.makeText(KioskModeActivity.this, R.string.error_printing, Toast.LENGTH_LONG).show();
            }
            @Override
            public void call(Long customerNumber) {
                timeout.cancel();
                if (customerNumber != null) {
                    if (hasCheckIn) {
                        // The ticket number is built from the prefix, the returned customer number
                        // and the configured turn digit count.
                        String ticketNumber = AppUtils.formatTicketNumber(servicePrefix, customerNumber, UserDataStore.instance.getTurnDigits(), KioskModeActivity.this);
                        // The reporting dialog is replaced by a printing dialog only if it is
                        // still showing. If the timeout already removed it, printing continues
                        // without any dialog.
                        if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = ProgressDialog.show(KioskModeActivity.this, getString(R.string.print_ticket_dialog_title), getString(R.string.please_wait), true);
                        }
                        // With a printer, this callback is invoked by PrintCallback on the
                        // background print thread, so the dismissal is moved to the UI thread.
                        printTicket(ticketNumber, servicePrefix, new Callback() {
                            private void dismissProgress() {
                                if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }
                            }
                            @Override
                            public void call(Object request) {
                                runOnUiThread(() -> dismissProgress());
                            }
                        });
                    }
                    else {
                        // Without check-in mode no ticket is produced; the view model's slow timer
                        // is started instead.
                        viewModel.startSlowTimer();
                    }
                }
                else {
                    // The thread the store calls back on is not known here, so the dialog and
                    // toast are posted to the UI thread.
                    runOnUiThread(() -> dismissProgress());
                }
            }
        });
    }

    /**
     * On Lollipop and newer, this opens the system home-app settings with request 2193, and
     * onActivityResult then sets ignoreLockHome. On older versions it turns on the home-button
     * lock setting and asks to become the default home if this app is not.
     */
    private void openHomeSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppUtils.prepareHomeSettings(this);
            Intent start = new Intent(android.provider.Settings.ACTION_HOME_SETTINGS);
            startActivityForResult(start, 2193);
        }
        else {
            settings.setKioskLockHomeButton(true);
            if (!AppUtils.isDefaultHome(this)) {
                AppUtils.requestDefaultHome(this);
            }
        }
    }

    /**
     * Drops pending mainHandler work and hides the keyboard, then resets the view model, whose
     * state observer switches the screens.
     */
    private void resetToStart() {
        mainHandler.removeCallbacksAndMessages(null);
        AppUtils.hideKeyboard(this);
        viewModel.reset();
    }

    /**
     * The end-kiosk flag is stored before finishing. onCreate reads it to finish at once and clear
     * it, as does onResume on versions below Lollipop. finishAndRemoveTask also removes the task
     * from recents.
     */
    private void exitKiosk() {
        settings.setEndKiosk(true);
        AppUtils.stopKioskLock(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        } else {
            finish();
        }
    }

    /**
     * The scan line moves from the top of the camera view down to its height minus the line's own
     * height, so it stays inside. Example: a 600 px view and a 4 px line give 596 px of travel, 1
     * s each way, reversing forever. It needs measured sizes, so it runs from a global layout
     * listener.
     */
    private TranslateAnimation createScanAnimation() {
        int height = binding.register.cameraView.getMeasuredHeight() - binding.register.scanLine.getMeasuredHeight();
        scanAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, height);
        scanAnimation.setDuration(1000);
        scanAnimation.setRepeatCount(Animation.INFINITE);
        scanAnimation.setRepeatMode(TranslateAnimation.REVERSE);
        scanAnimation.setInterpolator(new LinearInterpolator());
        return scanAnimation;
    }

    /**
     * Has the shape of a dialog button listener, and uses the same request code 4617 as
     * onScanButtonClick, which onRequestPermissionsResult checks.
     */
    private void requestCameraPermission(DialogInterface dialog, int which) {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 4617);
    }

    /**
     * Fills the footer template: %d becomes the short date and %t the short time in the
     * configuration locale, %a becomes the visitor count minus one, and %s becomes the service
     * name. Example: with 5 visitors, %a prints 4. Pattern.quote makes the tokens literal, and
     * quoteReplacement keeps any $ or \ in the name literal. With no known name, %s stays in the
     * text. PrintCallback calls this from the print thread.
     */
    final String buildTicketFooter(String servicePrefix) {
        String ticketFooter = settings.getTicketFooter();
        int visitorNumber = UserDataStore.instance.getVisitorsByService(servicePrefix).size() - 1;
        String serviceName = null;
        if (UserDataStore.instance != null) {
            Map<String,String> serviceNameMap = UserDataStore.instance.getServiceNameMap();
            if (serviceNameMap != null) {
                serviceName = serviceNameMap.get(servicePrefix);
            }
        }
        Locale locale = getResources().getConfiguration().locale;
        Date now = new Date();
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, locale);
        String timeText = DateFormat.getTimeInstance(DateFormat.SHORT, locale).format(now);
        String dateText = df.format(now);
        ticketFooter = ticketFooter.replaceAll(Pattern.quote("%d"), dateText);
        ticketFooter = ticketFooter.replaceAll(Pattern.quote("%t"), timeText);
        ticketFooter = ticketFooter.replaceAll(Pattern.quote("%a"), String.valueOf(visitorNumber));
        if (serviceName != null) {
            ticketFooter = ticketFooter.replaceAll(Pattern.quote("%s"), Matcher.quoteReplacement(serviceName));
        }
        return ticketFooter;
    }

    /**
     * Applies the same substitutions as buildTicketFooter, using the header template from
     * settings.
     */
    final String buildTicketHeader(String servicePrefix) {
        String ticketHeader = settings.getTicketHeader();
        int visitorNumber = UserDataStore.instance.getVisitorsByService(servicePrefix).size() - 1;
        String serviceName = null;
        if (UserDataStore.instance != null) {
            Map<String,String> serviceNameMap = UserDataStore.instance.getServiceNameMap();
            if (serviceNameMap != null) {
                serviceName = serviceNameMap.get(servicePrefix);
            }
        }
        Locale locale = getResources().getConfiguration().locale;
        Date now = new Date();
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, locale);
        String timeText = DateFormat.getTimeInstance(DateFormat.SHORT, locale).format(now);
        String dateText = df.format(now);
        ticketHeader = ticketHeader.replaceAll(Pattern.quote("%d"), dateText);
        ticketHeader = ticketHeader.replaceAll(Pattern.quote("%t"), timeText);
        ticketHeader = ticketHeader.replaceAll(Pattern.quote("%a"), String.valueOf(visitorNumber));
        if (serviceName != null) {
            ticketHeader = ticketHeader.replaceAll(Pattern.quote("%s"), Matcher.quoteReplacement(serviceName));
        }
        return ticketHeader;
    }

    /**
     * When the system says a rationale should be shown, the explanation dialog appears first and
     * its OK requests the permission. Otherwise the request is made directly. Either way, the
     * result arrives in onRequestPermissionsResult with code 4617.
     */
    private void onScanButtonClick(View view) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(KioskModeActivity.this, Manifest.permission.CAMERA)) {
            new MaterialAlertDialogBuilder(this).setMessage(R.string.camera_permission_scan_qr_explanation).setPositiveButton(android.R.string.ok, (dialog, which) -> requestCameraPermission(dialog, which)).show();
        }
        else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 4617);
        }
    }

    /**
     * State 0 clears the form and shows the welcome screen, state 1 builds and shows the form, and
     * state 2 shows the third screen. Any other value changes no screen. The layout and camera are
     * updated after every state, so leaving the form closes the camera.
     */
    private void onKioskStateChanged(Integer state) {
        switch (state) {
            case 0:
                AppUtils.hideKeyboard(KioskModeActivity.this);
                // While the watcher is attached, clearing the field also runs it, which disables
                // the send button.
                binding.register.etVisitorId.setText("");
                binding.register.scanLine.clearAnimation();
                binding.viewFlipper.setDisplayedChild(0);
                break;
            case 1:
                showVisitorForm(viewModel.getParameters());
                updateInputFocus();
                break;
            case 2:
                AppUtils.hideKeyboard(KioskModeActivity.this);
                binding.register.scanLine.clearAnimation();
                binding.viewFlipper.setDisplayedChild(2);
                break;
        }
        applyRegisterLayout();
        updateCameraState();
    }

    /**
     * The value is scaled onto the bar's maximum of 500 set in onCreate; for example, 0.25 becomes
     * 125.
     */
    private void onProgressChanged(Float progress) {
        progress = progress * 500f;
        binding.register.progressBar.setProgress(progress.intValue());
    }

    /**
     * Plays at full left and right volume, with priority 0, no loop and normal rate.
     */
    private void playBeep() {
        soundPool.play(beepSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
    }

    private void playReceiptSound() {
        soundPool.play(receiptSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
    }

    /**
     * Connection type 0 means no printer. In that case the receipt sound plays, the on-screen
     * preview is shown, and the callback runs at once on the calling thread. Otherwise a PrintTask
     * is queued on AsyncTask's background executor, unless the activity is finishing, which is
     * only logged.
     */
    private void printTicket(String ticketNumber, String servicePrefix, Callback<Void> callback) {
        if (settings.getPrinterConnectionType() != 0) {
            if (!isFinishing()) {
                AsyncTask.execute(new PrintTask(KioskModeActivity.this, ticketNumber, servicePrefix, callback));
            }
            else {
                UserDataStore.logDebug("PRINTER_DEBUG", "(1) IsFinishing() == TRUE");
            }
        }
        else {
            playReceiptSound();
            showTicketPreview(ticketNumber, servicePrefix);
            callback.call(null);
        }
    }

    /**
     * The dialog cannot be cancelled and has only an OK button. OK records the dismissal and then
     * runs onConfirm, which is the home-button check from onStart. The dialog is kept in
     * escapeDialog for onPause.
     */
    private void showEscapeDialog(Runnable onConfirm) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_escape_kiosk, null);
        TextView hint = dialogView.findViewById(R.id.hint);
        if (hint != null) {
            AppUtils.styleHint(hint);
        }
        builder.setView(dialogView)
                .setTitle(R.string.dialog_escape_title)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        escapeWarningDismissed = true;
                        if (onConfirm != null) {
                            onConfirm.run();
                        }
                    }
                });
        escapeDialog = builder.show();
    }

    /**
     * Reads the service's parameters, whose numeric values are Long. A missing message, minimum or
     * maximum falls back to the defaults. The method sets up the watcher, hint, Done action,
     * length filter and input type, and then shows the form.
     */
    private void showVisitorForm(Map<String, Object> parameters) {
        final String servicePrefix = (String) parameters.get("servicePrefix");
        String idMessage = (String) parameters.get("idMessage");
        if (idMessage == null) {
            idMessage = getString(R.string.visitor_id_message_default);
        }
        binding.register.tvIdMessage.setText(idMessage);
        Long idMinLength = (Long) parameters.get("idMinLength");
        if (idMinLength == null) {
            idMinLength = UserDataStore.DEFAULT_ID_MIN_LENGTH;
        }
        Long idMaxLength = (Long) parameters.get("idMaxLength");
        if (idMaxLength == null) {
            idMaxLength = UserDataStore.DEFAULT_ID_MAX_LENGTH;
        }
        textWatcher.setMinLength(idMinLength.intValue());
        binding.register.tilVisitorId.setHint((CharSequence) parameters.get("idLabel"));
        binding.register.etVisitorId.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done submits only when isInputValid passes. It returns true even when the input
                // is invalid, so the editor's default Done handling does not run.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (isInputValid(servicePrefix)) {
                        viewModel.cancelFastTimer();
                        Editable txt = binding.register.etVisitorId.getText();
                        if (txt != null) {
                            reportVisitor(servicePrefix, txt.toString());
                        }
                    }
                    return true;
                }
                return false;
            }
        });
        // This replaces any earlier filters. Example: with a maximum of 8, a ninth character is
        // rejected.
        binding.register.etVisitorId.setFilters(new InputFilter[] { new InputFilter.LengthFilter(idMaxLength.intValue()) });
        Long idValidation = (Long) parameters.get("idValidation");
        if (idValidation != null) {
            // Text and alphanumeric get the same keyboard here. A null or unmatched validation
            // value keeps whatever input type the field already had.
            if (idValidation.equals(UserDataStore.ID_VALIDATION_TEXT)) {
                binding.register.etVisitorId.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            }
            else if (idValidation.equals(UserDataStore.ID_VALIDATION_ALPHANUMERIC)) {
                binding.register.etVisitorId.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            }
            else if (idValidation.equals(UserDataStore.ID_VALIDATION_NUMERIC)) {
                binding.register.etVisitorId.setInputType(InputType.TYPE_CLASS_NUMBER
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                // The phone keyboard is shown, while the DigitsKeyListener set next accepts only
                // digits and the dot.
                binding.register.etVisitorId.setRawInputType(InputType.TYPE_CLASS_PHONE);
                binding.register.etVisitorId.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
            }
        }
        binding.viewFlipper.setDisplayedChild(1);
    }

    /**
     * Fills the receipt with the number, header, footer and optional logo, and places the logo at
     * the top or bottom. It then grows the receipt from 10% to full size in 500 ms, holds it,
     * fades it out and hides it. Each visibility change refreshes the overlay through
     * updateLogoVisibility.
     */
    private void showTicketPreview(String ticketNumber, String servicePrefix) {
        binding.receipt.tvReceiptNumber.setText(ticketNumber);
        binding.receipt.getRoot().setScaleX(0.1f);
        binding.receipt.getRoot().setScaleY(0.1f);
        // Alpha is reset because the previous preview ended faded to 0.
        binding.receipt.getRoot().setAlpha(1.0f);
        binding.receipt.tvReceiptHeader.setText(buildTicketHeader(servicePrefix));
        binding.receipt.tvReceiptFooter.setText(buildTicketFooter(servicePrefix));
        File mediaFolder = getFilesDir();
        File myBitmapFile = new File(mediaFolder, "ticket_logo.png");
        // When the logo file is absent, the image view keeps whatever drawable it already had.
        if (myBitmapFile.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(myBitmapFile.getPath());
            Drawable d = new BitmapDrawable(getResources(), myBitmap);
            binding.receipt.ivReceiptLogo.setImageDrawable(d);
        }
        ConstraintSet set = new ConstraintSet();
        set.clone(binding.receipt.getRoot());
        // Position 1 anchors the logo to receipt_bottom with the header at receipt_top and the
        // footer above the logo. Any other value anchors the logo to receipt_top with the header
        // below it and the footer at receipt_bottom.
        if (settings.getPrinterLogoPosition() == 1) {
            set.connect(R.id.iv_receipt_logo, ConstraintSet.BOTTOM, R.id.receipt_bottom, ConstraintSet.TOP, 0);
            set.clear(R.id.iv_receipt_logo, ConstraintSet.TOP);
            set.connect(R.id.tv_receipt_header, ConstraintSet.TOP, R.id.receipt_top, ConstraintSet.BOTTOM);
            set.connect(R.id.tv_receipt_footer, ConstraintSet.BOTTOM, R.id.iv_receipt_logo, ConstraintSet.TOP);
        }
        else {
            set.connect(R.id.iv_receipt_logo, ConstraintSet.TOP, R.id.receipt_top, ConstraintSet.BOTTOM, 0);
            set.clear(R.id.iv_receipt_logo, ConstraintSet.BOTTOM);
            set.connect(R.id.tv_receipt_footer, ConstraintSet.BOTTOM, R.id.receipt_bottom, ConstraintSet.TOP);
            set.connect(R.id.tv_receipt_header, ConstraintSet.TOP, R.id.iv_receipt_logo, ConstraintSet.BOTTOM);
        }
        set.applyTo(binding.receipt.getRoot());
        AnimatorListenerAdapter endListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                binding.receipt.getRoot().setVisibility(View.GONE);
                updateLogoVisibility();
            }
        };
        AnimatorListenerAdapter startListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Keep the ticket on screen for five seconds, then fade it out
                CountDownTimer t = new CountDownTimer(5000, 50) {
                    @Override
                    public void onTick(long millisUntilFinished) { }
                    @Override
                    public void onFinish() {
                        binding.receipt.getRoot().animate()
                                .alpha(0.0f)
                                .setDuration(500)
                                .setListener(endListener)
                                .start();
                    }
                };
                t.start();
            }
            @Override
            public void onAnimationStart(Animator animation) {
                binding.receipt.getRoot().setVisibility(View.VISIBLE);
                updateLogoVisibility();
            }
        };
        // A view's animate() returns the same animator each time, so setting startListener here
        // also replaces endListener left over from the previous preview's fade.
        binding.receipt.getRoot().animate()
                .scaleX(1.0f)
                .scaleY(1.0f)
                .setListener(startListener)
                .setStartDelay(0)
                .setDuration(500)
                .start();
    }

    /**
     * The camera runs only on the form, for a service with scanning enabled, and with camera
     * permission granted. Without permission, the camera view and the permission button are shown
     * instead. In every other case scanning is paused and the camera closed.
     */
    private void updateCameraState() {
        if (binding.viewFlipper.getDisplayedChild() == 1) {
            Map<String, Object> parameters = viewModel.getParameters();
            String servicePrefix = (String) parameters.get("servicePrefix");
            if (servicePrefix != null && UserDataStore.instance.isIdCodeScanEnabled(servicePrefix)) {
                scanPaused = false;
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    binding.register.cameraView.setVisibility(View.VISIBLE);
                    binding.register.btnScanPermission.setVisibility(View.GONE);
                    binding.register.cameraView.open();
                    // The listener removes itself on the first layout, so the scan line starts
                    // once, after the sizes that createScanAnimation reads are measured.
                    binding.register.cameraView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            binding.register.cameraView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            binding.register.scanLine.startAnimation(createScanAnimation());
                        }
                    });
                }
                else {
                    binding.register.scanLine.clearAnimation();
                    binding.register.cameraView.setVisibility(View.VISIBLE);
                    binding.register.btnScanPermission.setVisibility(View.VISIBLE);
                }
            }
            else {
                scanPaused = true;
                binding.register.scanLine.clearAnimation();
                binding.register.cameraView.close();
            }
        }
        else {
            scanPaused = true;
            binding.register.scanLine.clearAnimation();
            binding.register.cameraView.close();
        }
    }

    /**
     * Applies the constraints of one of three register layouts to the existing register views,
     * chosen by the service's scan setting. Disabled picks the plain layout, optional picks the
     * one with scan, and any other value picks scan only. Without a service prefix the layout is
     * left unchanged.
     */
    private void applyRegisterLayout() {
        Map<String, Object> parameters = viewModel.getParameters();
        String servicePrefix = (String) parameters.get("servicePrefix");
        if (servicePrefix != null) {
            ConstraintSet set = new ConstraintSet();
            long idCodeScan = UserDataStore.instance.getIdCodeScan(servicePrefix);
            if (idCodeScan == UserDataStore.ID_CODE_SCAN_DISABLED) {
                set.clone(this, R.layout.activity_kiosk_child_register);
            }
            else if (idCodeScan == UserDataStore.ID_CODE_SCAN_OPTIONAL) {
                set.clone(this, R.layout.activity_kiosk_child_register_with_scan);
            }
            else {
                set.clone(this, R.layout.activity_kiosk_child_register_only_scan);
            }
            set.applyTo(binding.register.getRoot());
        }
    }

    /**
     * The keyboard is shown on the form unless the service is scan-only; on every other screen it
     * is hidden.
     */
    private void updateInputFocus() {
        Map<String, Object> parameters = viewModel.getParameters();
        String servicePrefix = (String) parameters.get("servicePrefix");
        if (binding.viewFlipper.getDisplayedChild() == 1) {
            boolean scanOnly = false;
            if (servicePrefix != null) {
                long idCodeScan = UserDataStore.instance.getIdCodeScan(servicePrefix);
                if (idCodeScan == UserDataStore.ID_CODE_SCAN_ONLY) {
                    scanOnly = true;
                }
            }
            if (!scanOnly) {
                AppUtils.showKeyboard(this, binding.register.etVisitorId);
            }
            else {
                AppUtils.hideKeyboard(KioskModeActivity.this);
            }
        }
        else {
            AppUtils.hideKeyboard(KioskModeActivity.this);
        }
    }

    /**
     * The overlay is visible when the kiosk status is 1 or a receipt preview is on screen, while
     * the status view needs status 1. Example: status 0 with a visible preview shows the overlay
     * but hides the status view. A missing store counts as status 0.
     */
    private void updateLogoVisibility() {
        int status = UserDataStore.instance != null ? UserDataStore.instance.getKioskStatus() : 0;
        binding.overlayContainer.setVisibility((status == 1 || binding.receipt.getRoot().getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);
        binding.statusView.setVisibility(status == 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * The check uses idMinLength from the store's services data, not the form's defaults, so a
     * service without that value never passes. Example: a minimum of 6 rejects "12345". Only the
     * Done action uses it; the send button relies on the watcher.
     */
    private boolean isInputValid(String servicePrefix) {
        if (UserDataStore.instance != null) {
            Map<String, Object> serviceData = UserDataStore.instance.getServicesData().get(servicePrefix);
            if (serviceData != null) {
                Long minLength = (Long) serviceData.get("idMinLength");
                if (minLength != null) {
                    Editable txt = binding.register.etVisitorId.getText();
                    if (txt != null) {
                        if (txt.length() >= minLength) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onDialogResult(int id, int result, Intent data) {
        if (id == 43998) {
            if (result == RESULT_OK) {
                openHomeSettings();
            }
            else {
                ignoreLockHome = true;
            }
        }
    }

    @Override
    public void onServiceClicked(String servicePrefix) {
        if (!UserDataStore.getLocalStore().isOverpassed()) {
            Map<String, Map<String, Object>> servicesData = UserDataStore.instance.getServicesData();
            if (servicesData != null) {
                Map<String, Object> service = servicesData.get(servicePrefix);
                if (service != null) {
                    Object o = service.get("checkInMethod");
                    if (o != null) {
                        if (o.equals(UserDataStore.CHECK_IN_METHOD_FORM) || o.equals(UserDataStore.CHECK_IN_METHOD_SCAN)) {
                            if (UserDataStore.getLocalStore().isPremium()) {
                                service.put("servicePrefix", servicePrefix);
                                viewModel.start(service);
                            }
                            else {
                                SubscriptionDialog.show(KioskModeActivity.this);
                            }
                        }
                        else {
                            reportVisitor(servicePrefix, null);
                        }
                    }
                }
            }
        }
        else {
            SubscriptionDialog.show(KioskModeActivity.this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from home settings sets ignoreLockHome whatever the result code.
        if (requestCode == 2193) {
            ignoreLockHome = true;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onBackPressed() {
        // On the form, back returns to the start state and is not counted toward leaving the
        // kiosk.
        if (binding.viewFlipper.getDisplayedChild() == 1) {
            resetToStart();
            return;
        }
        // Three back presses within one second leave kiosk mode
        backPressCount++;
        if (backPressCount >= 3) {
            backPressCount = 0;
            exitKiosk();
        }
        else {
            // Each press cancels the previous reset, so the second window counts from the latest
            // press. Example: presses at 0, 0.9 and 1.8 s exit the kiosk, while presses at 0 and
            // 1.2 s start the count over.
            if (backPressHandler != null) {
                backPressHandler.removeCallbacksAndMessages(null);
            }
            backPressHandler = new android.os.Handler(Looper.getMainLooper());
            backPressHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressCount = 0;
                    backPressHandler = null;
                }
            }, 1000);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (UserDataStore.instance == null) {
            return;
        }
        if (UserDataStore.instance.getCurrentUser() == null) {
            return;
        }
        viewModel = new ViewModelProvider(this).get(ProgressViewModel.class);
        settings = new Settings(this, UserDataStore.instance.getCurrentUser().getUid());
        binding = ActivityKioskBinding.inflate(getLayoutInflater());
        barcodeScanner = BarcodeScanning.getClient();
        if (savedInstanceState != null) {
            // Restores the two flags that onSaveInstanceState writes, under the same keys.
            ignoreLockHome = savedInstanceState.getBoolean("IGNORE_LOCK_HOME", false);
            escapeWarningDismissed = savedInstanceState.getBoolean("ESCAPE_WARNING_DISMISSED_KEY", false);
        }
        if (!settings.isEndKiosk() && UserDataStore.instance != null) {
            AnimationUtils.loadAnimation(this, R.anim.expand);
            AnimationUtils.loadAnimation(this, R.anim.collapse);
            // Allows up to five sounds at once on the notification stream.
            soundPool = new SoundPool(5, AudioManager.STREAM_NOTIFICATION, 0);
            receiptSoundId = soundPool.load(this, R.raw.receipt_print_and_cut, 1);
            beepSoundId = soundPool.load(this, R.raw.beep_cashier, 1);
            setContentView(binding.getRoot());
            Intent intent = getIntent();
            if (intent != null) {
                String parent = intent.getStringExtra("parent");
                if (parent != null) {
                    openedFromFakeHome = parent.equals("fake_home_activity");
                }
            }
            // Color.parseColor throws IllegalArgumentException when the stored colour string
            // cannot be parsed.
            binding.welcome.getRoot().setBackgroundColor(Color.parseColor(settings.getKioskBackgroundColor()));
            eventSubscription = new ActivityGuard(this);
            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.hide();
            }
            binding.welcome.tvWelcomeTitle.setText(settings.getWelcomeTitle());
            binding.welcome.tvWelcomeMessage.setText(settings.getWelcomeMessage());
            binding.welcome.tvWelcomeTitle.setTextColor(Color.parseColor(settings.getKioskFontColor()));
            binding.welcome.tvWelcomeMessage.setTextColor(Color.parseColor(settings.getKioskFontColor()));
            // Both scroll directions are disabled, so the service buttons stay in a fixed grid
            // with the configured number of columns.
            gridLayoutManager = new GridLayoutManager(this, settings.getServiceButtonsGridColumns()) {
                @Override
                public boolean canScrollHorizontally() {
                    return false;
                }
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };
            binding.welcome.rvServices.setLayoutManager(gridLayoutManager);
            serviceAdapter = new KioskServiceButtonAdapter(this,false);
            binding.welcome.rvServices.setAdapter(serviceAdapter);
            serviceAdapter.setClickListener(this);
            binding.register.btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetToStart();
                }
            });
            binding.register.etVisitorId.setCustomSelectionActionModeCallback(blockingActionModeCallback);
            // The send button does not call isInputValid; it can be pressed only while the watcher
            // keeps it enabled.
            binding.register.btnSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewModel.cancelFastTimer();
                    Editable text = binding.register.etVisitorId.getText();
                    String servicePrefix = (String) viewModel.getParameters().get("servicePrefix");
                    if (text != null) {
                        reportVisitor(servicePrefix, text.toString());
                    }
                }
            });
            binding.register.btnScanPermission.setOnClickListener((view) -> onScanButtonClick(view));
            // LiveData observers tied to this activity's lifecycle; state changes drive
            // onKioskStateChanged.
            viewModel.getState().observe(this, (state) -> onKioskStateChanged(state));
            // The maximum is set before the progress observer is attached, so onProgressChanged
            // always scales onto 500.
            binding.register.progressBar.setMax(500);
            viewModel.getFastProgress().observe(this, (progress) -> onProgressChanged(progress));
        }
        else {
            settings.setEndKiosk(false);
            finish();
            return;
        }
    }

    @Override
    protected void onDestroy() {
        if (eventSubscription != null) {
            eventSubscription.dispose();
        }
        try {
            binding.register.cameraView.destroy();
        }
        catch (Exception ignore) {
        }
        if (barcodeScanner != null) {
            barcodeScanner.close();
        }
        if (soundPool != null) {
            soundPool.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (UserDataStore.instance != null && refreshCallback != null) {
            UserDataStore.instance.removeOptionsCallback(refreshCallback);
        }
        if (escapeDialog != null) {
            if (escapeDialog.isShowing()) {
                escapeDialog.dismiss();
            }
            escapeDialog = null;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (binding != null) {
            binding.register.etVisitorId.removeTextChangedListener(textWatcher);
            binding.register.cameraView.removeFrameProcessor(barcodeAnalyzer);
            binding.register.cameraView.close();
        }
        if (settings != null && settings.isKioskLockTasksButton()) {
            Context appContext = getApplicationContext();
            ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                am.moveTaskToFront(getTaskId(), 0);
            }
        }
        AppUtils.collapseStatusBar(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request 4617 is handled here; a grant reopens the camera through updateCameraState.
        // A denial changes nothing, so the permission button stays visible.
        if (requestCode == 4617) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                updateCameraState();
            }
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (UserDataStore.instance != null) {
            UserDataStore.instance.addOptionsCallback(refreshCallback);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && settings != null && settings.isEndKiosk()) {
            settings.setEndKiosk(false);
            finish();
        }
        else {
            boolean restart = false;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                if (settings != null) {
                    if (settings.isKioskLockStatusBar())  {
                        if (!AppUtils.isStatusBarLockActive(this)) {
                            restart = true;
                        }
                    }
                }
            }
            if (restart) {
                AppUtils.restartStatusBarLock(this);
            }
        }
        if (binding != null) {
            binding.register.etVisitorId.addTextChangedListener(textWatcher);
            binding.register.cameraView.addFrameProcessor(barcodeAnalyzer);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("IGNORE_LOCK_HOME", ignoreLockHome);
        outState.putBoolean("ESCAPE_WARNING_DISMISSED_KEY", escapeWarningDismissed);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FragmentManager fm = getSupportFragmentManager();
        // The lookup happens when onStart runs, but the runnable may run later, after the escape
        // dialog's OK.
        final Fragment homeButtonDialog = fm.findFragmentByTag("home_button_dialog");
        Runnable launchHomeButtonDialog = new Runnable() {
            @Override
            public void run() {
                if (!ignoreLockHome && settings.isKioskHomeSet()) {
                    if (homeButtonDialog == null) {
                        if (!AppUtils.isDefaultHome(KioskModeActivity.this)) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    HomeButtonLockDialog.showHomeButtonDialog(KioskModeActivity.this);
                                }
                            },750);
                        }
                    }
                }
            }
        };
        if (!escapeWarningDismissed) {
            showEscapeDialog(launchHomeButtonDialog);
        }
        else {
            launchHomeButtonDialog.run();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }
}
