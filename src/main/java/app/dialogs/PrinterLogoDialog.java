/*
 * Lets the user choose, crop, dither, invert and place a ticket logo for an ESC/POS receipt
 * printer, and commits the choice on OK. Tapping the logo opens a picker, then the cropper, then
 * Picasso scales the crop and picassoTarget dithers it into logoBitmap. logoBitmap, logoPosition,
 * printMode and logoChanged are the working state, and updateViews derives the controls from it.
 * OK writes or deletes the stored PNG and print code, saves the settings and reports to the parent
 * fragment. In memory print mode, a separate button writes a raster image to the printer on a
 * background thread.
 */
package app.dialogs;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ar.com.soltator.ezturnscast.R;
import ar.com.soltator.ezturnscast.utils.AppUtils;
import ar.com.soltator.ezturnscast.utils.EscPosTicketPrinter;
import ar.com.soltator.ezturnscast.utils.Settings;

import app.printing.Callback;

import com.askjeffreyliu.floydsteinbergdithering.Utils;
import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;
import com.canhub.cropper.PickImageContract;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import com.canhub.cropper.CropImageContract;

import java.io.File;

import markers.AppDialogMarker;

import app.helpers.VisibilityHelper;

/**
 * Expects arguments holding "parent", the tag of the fragment to notify, and "request_code"; both
 * are read only when OK is pressed.
 */
public class PrinterLogoDialog extends DialogFragment implements AppDialogMarker {

    /**
     * Created in onCreateDialog. Here it only stops a fade on the send button when memory mode is
     * switched off.
     */
    private VisibilityHelper visibilityHelper;

    private ViewGroup rootView;
    private ImageView logoView;
    /**
     * Dithered working copy of the logo, or null when there is none. Null disables delete, invert,
     * position and print mode, and hides the border and the send button. It reaches
     * ticket_logo.png only when OK is pressed.
     */
    private Bitmap logoBitmap;
    private View borderView;
    private ImageButton deleteButton, invertColorButton, sendToPrinterButton;
    private Button positionButton;
    private Button printModeButton;

    private Settings settings;

    /**
     * 0 prints the logo on top of the ticket and 1 at the bottom. It toggles between these two and
     * is saved to Settings on OK.
     */
    private int logoPosition;
    /**
     * 0 sends the logo data with each ticket and 1 prints it from printer memory. Only 1 with a
     * logo present shows the send-to-printer button.
     */
    private int printMode;

    /**
     * True once the logo was replaced or inverted and not yet sent; OK then marks printer memory
     * stale.
     */
    private boolean logoChanged;

    /**
     * Opens the image picker through PickImageContract, with the Boolean argument as that
     * contract's input. A non-null picked Uri goes straight to cropLauncher with default crop
     * options. Registering in a field initializer satisfies the Activity Result rule that
     * registration happens before the fragment is created.
     */
    private final ActivityResultLauncher<Boolean> permissionLauncher = registerForActivityResult(new PickImageContract(), new ActivityResultCallback<Uri>() {
        @Override
        public void onActivityResult(Uri result) {
            // A null Uri means no image was picked, so nothing is cropped.
            if (result != null) {
                CropImageContractOptions cropRq = new CropImageContractOptions(result, new CropImageOptions());
                cropLauncher.launch(cropRq);
                result.toString();
            }
        }
    });

    /**
     * Only a successful result that carries a Uri is loaded. Anything else leaves the
     * current logo as it is.
     */
    private final ActivityResultLauncher<CropImageContractOptions> cropLauncher = registerForActivityResult(new CropImageContract(), new ActivityResultCallback<CropImageView.CropResult>() {
        @Override
        public void onActivityResult(CropImageView.CropResult result) {
            if (result != null && result.isSuccessful()) {
                Uri myUri = result.getUriContent();
                if (myUri != null) {
                    // The last paperWidths entry is taken as the widest paper. onlyScaleDown with
                    // centerInside shrinks the image to fit within maxWidth by 1000 and keeps its
                    // aspect ratio, but never enlarges it. With a widest width of 576, a 1200 by
                    // 600 crop loads as 576 by 288, and a 300 by 200 crop stays as it is.
                    int maxWidth = EscPosTicketPrinter.paperWidths[EscPosTicketPrinter.paperWidths.length - 1];
                    // picassoTarget is held in a field because Picasso keeps only a weak reference
                    // to a Target, which could otherwise be collected before the bitmap arrives.
                    Picasso
                        .get()
                        .load(myUri)
                        .resize(maxWidth, 1000)
                        .onlyScaleDown()
                        .centerInside()
                        .into(picassoTarget);
                }
            }
        }
    });

    /**
     * Sets every control directly, with no animation, from logoBitmap, logoPosition and printMode,
     * so it is safe to call after any of them changes. The send button is shown and enabled only
     * when printMode is 1 and a logo exists.
     */
    private void updateViews() {
        borderView.setVisibility(logoBitmap != null ? View.VISIBLE : View.INVISIBLE);
        deleteButton.setEnabled(logoBitmap != null);
        invertColorButton.setEnabled(logoBitmap != null);
        positionButton.setText(logoPosition == 0 ? R.string.ticket_logo_on_top : R.string.ticket_logo_at_bottom);
        positionButton.setEnabled(logoBitmap != null);
        printModeButton.setText(printMode == 0 ? R.string.send_data_in_each_ticket : R.string.print_from_memory);
        printModeButton.setEnabled(logoBitmap != null);
        sendToPrinterButton.setVisibility(printMode == 1 && logoBitmap != null ? View.VISIBLE : View.INVISIBLE);
        sendToPrinterButton.setEnabled(printMode == 1 && logoBitmap != null);
    }

    /**
     * Picasso calls this on the main thread. The loaded bitmap is replaced by its Floyd–Steinberg
     * dithered version, which becomes the working logo and marks it as changed. The logoView check
     * drops the result if the dialog views were never built.
     */
    Target picassoTarget = new Target() {

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            if (logoView != null && bitmap != null) {

                logoBitmap = Utils.floydSteinbergDithering(bitmap);
                logoView.setImageBitmap(logoBitmap);
                logoChanged = true;

                updateViews();
            }
        }

        // A failed load leaves the previous logo and state untouched.
        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    /**
     * Opens the picker whatever the outcome, passing the grant flag on as the picker's input.
     */
    private void onPermissionResult(Boolean isGranted) {
        if (isGranted) {
            permissionLauncher.launch(true);
        } else {
            permissionLauncher.launch(false);
        }
    }

    /**
     * Runs when the logo image is tapped, and after a granted permission result with request code
     * 147. It opens the picker only while a context and an activity are attached.
     */
    private void requestStoragePermission() {
        Context context = getContext();
        if (context != null) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (getActivity() != null) {
                permissionLauncher.launch(false);
            }
        }
    }

    /**
     * Registers a RequestPermission contract whose result goes to onPermissionResult. The
     * constructor is early enough for the Activity Result API, which rejects registration after
     * the fragment is created.
     */
    public PrinterLogoDialog() {
        super();
        registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.RequestPermission(), this::onPermissionResult);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 147) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestStoragePermission();
            }
        }
    }

    /**
     * Shows nothing when getStringSafe returns null.
     */
    private void showRememberLogoToast() {
        CharSequence notice = AppUtils.getStringSafe(getContext(), R.string.remember_send_logo);
        if (notice != null) {
            Toast.makeText(getActivity(), notice, Toast.LENGTH_LONG).show();
        }
    }

    // Position Togglers

    void togglePrintMode() {

        // Turning memory mode off hides the send button at once and cancels its fade, so it cannot
        // linger through the label animation. Turning memory mode on fades the button in after the
        // label swap.
        printMode = printMode == 0 ? 1 : 0;
        if (printMode == 0) {
            visibilityHelper.stopFade(sendToPrinterButton);
            sendToPrinterButton.setVisibility(View.INVISIBLE);
        }
        // The label fades out, and its text changes while invisible. The label then fades back in
        // while the send button animates to alpha 1 or 0.
        printModeButton.animate()
            .alpha(0f)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    printModeButton.setText(printMode == 0 ? R.string.send_data_in_each_ticket : R.string.print_from_memory);
                    if (printMode == 1 && logoBitmap != null) {
                        sendToPrinterButton.setAlpha(0f);
                        sendToPrinterButton.setVisibility(View.VISIBLE);
                    }
                    // setListener(null) is needed because a ViewPropertyAnimator keeps its
                    // listener across animations. Without it, this end handler would run again
                    // when the fade-in finishes.
                    printModeButton.animate().alpha(1f).setListener(null).start();
                    sendToPrinterButton.animate()
                        .alpha(printMode == 1 && logoBitmap != null ? 1f : 0f)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                updateViews();
                                // The reminder appears in memory mode when the logo changed since
                                // it was last sent, or when Settings records it as never sent.
                                if (printMode == 1 && (logoChanged || !settings.isPrinterLogoSent())) {
                                    showRememberLogoToast();
                                }
                            }
                        })
                        .start();
                }
            })
            .start();
    }

    /**
     * logoPosition changes inside the fade-out end handler, so the new value and label appear
     * together while the button is invisible. updateViews is not needed because only the label
     * depends on the position.
     */
    void toggleLogoPosition() {
        positionButton.animate()
            .alpha(0f)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    logoPosition = logoPosition == 0 ? 1 : 0;
                    positionButton.setText(logoPosition == 0 ? R.string.ticket_logo_on_top : R.string.ticket_logo_at_bottom);
                    positionButton.animate().alpha(1f).setListener(null).start();
                }
            })
            .start();
    }

    /**
     * Request-code path alongside the launchers. Code 10 carries a picked image, which
     * AppUtils.startImageCrop passes on for cropping. Code 204 is read as a crop result and loaded
     * with the same size limits as cropLauncher. A null Intent or a non-OK result is ignored.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
        public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {

            if (requestCode == 10 && resultCode == Activity.RESULT_OK) {

                // Get the url from data
                final Uri selectedImageUri = data.getData();

                // Start crop activity for result
                AppUtils.startImageCrop(selectedImageUri, getActivity());

            } else if (requestCode == 204 && resultCode == Activity.RESULT_OK) {

                // Process the result
                @SuppressWarnings("ConstantConditions") CropImageView.CropResult result = CropImage.getActivityResult(data);
                if (result != null) {
                    Uri resultUri = result.getUriContent();
                    if (resultUri != null) {
                        int maxWidth = EscPosTicketPrinter.paperWidths[EscPosTicketPrinter.paperWidths.length - 1];
                        Picasso
                            .get()
                            .load(resultUri)
                            .resize(maxWidth, 1000)
                            .onlyScaleDown()
                            .centerInside()
                            .into(picassoTarget);
                    }
                }
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    @SuppressLint({"InflateParams"})
    @NonNull
    @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Read here, but used only in the OK handler to find and notify the parent fragment.
        Bundle arguments = getArguments();
        settings = Settings.instance;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The positive button gets no listener here. onShow later replaces its click handler
        // outright, so the dialog closes only through the dismiss at the end of that handler.
        builder
            .setTitle(getString(R.string.logo_printer_title))
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    getDialog().cancel();
                }
            });

        // A dialog content view has no parent at inflation time, so null is passed as the root.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_printer_logo, null);
        rootView = (ViewGroup) view.getRootView();
        logoView = view.findViewById(R.id.iv_logo);
        borderView = view.findViewById(R.id.border);
        deleteButton = view.findViewById(R.id.btn_delete);
        invertColorButton = view.findViewById(R.id.btn_invert_color);
        sendToPrinterButton = view.findViewById(R.id.btn_send_to_printer);
        positionButton = view.findViewById(R.id.btn_position);
        printModeButton = view.findViewById(R.id.btn_print_mode);

        visibilityHelper = new VisibilityHelper();

        // After recreation, state comes from the temp PNG and values saved by onSaveInstanceState,
        // including logoChanged. On a fresh open it comes from the committed ticket_logo.png and
        // Settings, and logoChanged stays false.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("bitmap")) {
                String fileName = savedInstanceState.getString("bitmap");
                if (fileName != null) {
                    File file = new File(fileName);
                    if (file.exists()) {
                        logoBitmap = AppUtils.loadBitmapFromFile(file);
                        logoView.setImageBitmap(logoBitmap);
                    }
                }
            }
            // Missing keys fall back to 0, which means logo on top and data sent with each ticket.
            logoPosition = savedInstanceState.getInt("logo_position", 0);
            printMode = savedInstanceState.getInt("logo_print_mode", 0);
            logoChanged = savedInstanceState.getBoolean("logo_changed", false);
        } else {
            File file = new File(getActivity().getFilesDir(), "ticket_logo.png");
            if (file.exists()) {
                logoBitmap = AppUtils.loadBitmapFromFile(file);
                logoView.setImageBitmap(logoBitmap);
            }
            logoPosition = settings.getPrinterLogoPosition();
            printMode = settings.getLogoPrintMode();
            // If it's config print mode, remember to send logo to printer.
            if (printMode == 1 && logoBitmap != null && !settings.isPrinterLogoSent()) {
                // A Handler created on this thread posts the reminder 2000 ms later, after dialog
                // creation has returned.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showRememberLogoToast();
                    }
                }, 2000);
            }
        }

        updateViews();

        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestStoragePermission();
            }
        });

        // Only the working copy is cleared. The stored file and print code are removed when OK is
        // pressed with no logo, and logoChanged is left as it was.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoView.setImageResource(R.drawable.ic_add_a_photo);
                logoBitmap = null;
                updateViews();
            }
        });

        // Inverting does not change which controls are enabled, so updateViews is skipped. Setting
        // logoChanged makes OK mark the printer copy as not sent.
        invertColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (logoBitmap != null) {
                    logoBitmap = AppUtils.invertBitmap(logoBitmap);
                    logoChanged = true;
                    logoView.setImageBitmap(logoBitmap);
                }
            }
        });

        positionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLogoPosition();
            }
        });

        printModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePrintMode();
            }
        });

        sendToPrinterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connection type 0 is treated as no printer configured, so a toast is shown
                // instead of sending.
                if (settings.getPrinterConnectionType() != 0) {

                    final ProgressDialog progressDialog = ProgressDialog.show(
                        getActivity(),
                        getResources().getString(R.string.writing_printer_memory),
                        getResources().getString(R.string.please_wait),
                        true
                    );

                    // Raster conversion and the connection check run off the main thread.
                    // requireActivity and requireContext are captured first and throw if the
                    // fragment has already detached.
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            final FragmentActivity activity = requireActivity();
                            final Context context = requireContext();

                            // The raster is built from logoBitmap as it is when the task runs, at
                            // the configured paper width.
                            final byte[] imgData = EscPosTicketPrinter.toRasterImage(logoBitmap, settings.getPrinterPaperWidth());
                            // Runs on the UI thread to close the progress dialog, and on failure
                            // it also shows a connection error. It touches nothing once the
                            // activity is gone or finishing.
                            Callback<Boolean> callback = new Callback<Boolean>() {
                                @Override
                                public void call(Boolean isConnected) {
                                    if (isConnected) {
                                        // Dismiss progress dialog
                                        if (progressDialog != null && progressDialog.isShowing() && getActivity() != null && !getActivity().isFinishing()) {
                                            progressDialog.dismiss();
                                        }
                                    } else {
                                        // Dismiss progress dialog and show error
                                        if (progressDialog != null && progressDialog.isShowing() && getActivity() != null && !getActivity().isFinishing()) {
                                            progressDialog.dismiss();
                                            AppUtils.showErrorDialog(
                                                activity,
                                                getString(R.string.error),
                                                getString(R.string.printer_cannot_connect)
                                            );
                                        }
                                    }
                                }
                            };
                            // On success, the image is written to the printer and logoChanged is
                            // cleared, so a later OK will not mark the printer copy as unsent. The
                            // UI work is posted with runOnUiThread rather than run on this
                            // callback's thread.
                            EscPosTicketPrinter.checkPrinterConnection(context, new Callback<Boolean>() {
                                @Override
                                public void call(Boolean isConnected) {
                                    if (isConnected) {
                                        EscPosTicketPrinter.sendToPrinter(context, imgData, settings, true);
                                        logoChanged = false;
                                    }
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.call(isConnected);
                                        }
                                    });
                                }
                            });
                        }
                    });

                } else {
                    Toast.makeText(getActivity(), R.string.printer_not_configured_yet, Toast.LENGTH_LONG).show();
                }
            }
        });

        builder.setView(view);

        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // AlertDialog creates its buttons only when shown, which is why the positive
                // button is fetched in onShow.
                Button b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent rqData = new Intent();

                        // With a logo, the PNG is overwritten and the ESC/POS column bytes at the
                        // configured paper width are stored in Settings. The file path is returned
                        // under filename_key. Without a logo, the file is deleted, the print code
                        // is cleared and the Intent carries no filename.
                        if (logoBitmap != null) {
                            String filename = new File(getActivity().getFilesDir(), "ticket_logo.png").getAbsolutePath();
                            AppUtils.saveBitmap(logoBitmap, filename);
                            // Convert to *stupid esc/pos* columns format.
                            byte[] printCode = EscPosTicketPrinter.toEscPosColumns(logoBitmap, settings.getPrinterPaperWidth());
                            settings.setLogoPrintCode(printCode);

                            rqData.putExtra("filename_key", filename);
                        } else {
                            File file = new File(getActivity().getFilesDir(), "ticket_logo.png");
                            if (file.exists()) {
                                file.delete();
                            }
                            settings.setLogoPrintCode(null);
                        }

                        // Saving printer logo settings
                        settings.setPrinterLogoPosition(logoPosition);
                        settings.setPrinterLogoMode(printMode);
                        // This can only clear the sent flag. When the logo is unchanged, the flag
                        // in Settings stays as it was.
                        if (logoChanged) {
                            settings.setPrinterLogoSent(false);
                        }

                        // The parent is looked up by the tag in the "parent" argument and receives
                        // RESULT_OK with the argument's request code. If no such fragment exists,
                        // the dialog still closes.
                        Fragment targetFragment = getFragmentManager().findFragmentByTag(arguments.getString("parent"));
                        if (targetFragment != null) {
                            targetFragment.onActivityResult(arguments.getInt("request_code"), Activity.RESULT_OK, rqData);
                        }

                        getDialog().dismiss();
                    }
                });
            }
        });

        return alertDialog;
    }

    /**
     * The bitmap is not put in the Bundle. It goes to ticket_logo_temp.png, apart from the
     * committed ticket_logo.png, so an unconfirmed edit survives recreation without replacing the
     * saved logo. A null string entry means there is no logo, and restore then loads nothing.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        if (logoBitmap != null) {
            String filename = new File(getActivity().getFilesDir(), "ticket_logo_temp.png").getAbsolutePath();
            AppUtils.saveBitmap(logoBitmap, filename);
            outState.putString("bitmap", filename);
        } else {
            outState.putString("bitmap", null);
        }
        outState.putInt("logo_position", logoPosition);
        outState.putInt("logo_print_mode", printMode);
        outState.putBoolean("logo_changed", logoChanged);
        super.onSaveInstanceState(outState);
    }

}
