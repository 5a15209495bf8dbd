/*
 * Shows a dialog that scans a QR code with the camera and, when a text code is accepted, registers
 * a reception login. onCreateView picks a hint by message type and wires the buttons. onResume
 * opens the preview and attaches frameAnalyzer once camera permission is held, and onPause
 * detaches it and closes the camera. Each frame becomes an ML Kit image; the first barcode's raw
 * value is stripped and decoded into a login id. A user token is then created and sent with the
 * public settings and optional logo to createReceptionLogin. The view flipper shows progress or
 * the outcome, and scheduleDismiss closes the dialog a second later.
 */
package app.dialogs;

import base.BaseDialogFragment;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.Image;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import androidx.fragment.app.FragmentActivity;

import ar.com.soltator.ezturnscast.R;
import ar.com.soltator.ezturnscast.utils.Settings;
import ar.com.soltator.ezturnscast.utils.UserDataStore;
import ar.com.soltator.ezturnscast.utils.AppUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.util.List;
import java.util.Map;

import markers.AppDialogMarker;

import ui.binding.OpenWebWithQrDialogBinding;

import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;

public class QrScanFragment extends BaseDialogFragment implements AppDialogMarker {
	/**
	 * Set in onCreateView and used by every later lifecycle step and callback to reach the scan
	 * page and the view flipper.
	 */
	private OpenWebWithQrDialogBinding binding;

	/**
	 * Created in onCreate and closed in onDestroy, so it outlives view recreation; frameAnalyzer
	 * uses it for every frame.
	 */
	public BarcodeScanner barcodeScanner;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		barcodeScanner = BarcodeScanning.getClient();
	}

	@Override
	public void onDestroy() {
		barcodeScanner.close();
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Resets the guard so a recreated view scans again after an earlier accepted code.
		processing = false;
		Bundle args = getArguments();

		if(args != null) {
			// A missing type defaults to 4, which selects the reception hint below; types other
			// than 2, 3 and 4 keep the layout's own hint text.
			int messageType = args.getInt("open_web_message_type", 4);
			// The dialog closes only through the back button or scheduleDismiss.
			setCancelable(false);
			final FragmentActivity fragmentActivity = getLifecycleActivity();
			if (fragmentActivity != null) {
				binding = OpenWebWithQrDialogBinding.inflate(getLayoutInflater());
				// Child 0 is the scan page; frameAnalyzer later shows 2 while a login is pending,
				// 1 on success and 3 on failure.
				binding.viewFlipper.setDisplayedChild(0);
				if(messageType == 2 || messageType == 3 || messageType == 4) {
					int hintId = -1;
					if (messageType == 2) {
						hintId = R.string.open_web_client_hint;
					} else if (messageType == 3) {
						hintId = R.string.open_stats_hint;
					} else if (messageType == 4) {
						hintId = R.string.reception_scan_qr_hint;
					}
					binding.scanQrCodeChild.hintText.setText(hintId);
				}

				AppUtils.enableMarquee(binding.scanQrCodeChild.hintText);

				// The button only requests permission; the preview is started by the permission
				// check in onResume, not by onRequestPermissionsResult.
				binding.scanQrCodeChild.permissionButton.setOnClickListener(this::onScanButtonClick);
				binding.scanQrCodeChild.btnBack.setOnClickListener(this::onCancelClick);
			}
		}
		return binding.getRoot();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		binding.scanQrCodeChild.cameraPreview.destroy();
	}

	@Override
	public void onStop() {
		UserDataStore userDataStore = UserDataStore.instance;
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
		UserDataStore userDataStore = UserDataStore.instance;
	}

	private void onCameraPermissionGranted(DialogInterface dialog, int which) {
		requestPermissions(new String[]{Manifest.permission.CAMERA}, 4617);
	}

	private void onScanButtonClick(View view) {
		// True after an earlier refusal, so an explanation dialog comes before the request, and
		// its OK button repeats the same request.
		if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
			new MaterialAlertDialogBuilder(requireContext())
					.setMessage(R.string.camera_permission_scan_qr_explanation)
					.setPositiveButton(android.R.string.ok, this::onCameraPermissionGranted)
					.show();
		} else {
			requestPermissions(new String[]{Manifest.permission.CAMERA}, 4617);
		}
	}

	private void onCancelClick(View view) {
		this.dismiss();
	}

	@Override
	public void onPause() {
		// Detaches the analyzer before closing so no frames reach it while paused; onResume
		// attaches it again.
		binding.scanQrCodeChild.cameraPreview.removeFrameProcessor(frameAnalyzer);
		binding.scanQrCodeChild.cameraPreview.close();
		super.onPause();
	}

	private String stripPrefix(String orgCode) {
		// Drops the first two characters of the scanned value and decodes the remainder with
		// AppUtils.decodeWithDefault.
		String plainCode = orgCode.substring(2);
		return AppUtils.decodeWithDefault(plainCode, "");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Checked on every resume, so a permission granted while the fragment was paused takes
		// effect when it comes back.
		if(androidx.core.content.ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
			binding.scanQrCodeChild.permissionButton.setVisibility(View.GONE);
			binding.scanQrCodeChild.cameraPreview.setVisibility(View.VISIBLE);
			binding.scanQrCodeChild.cameraPreview.open();
			// Blink the scan line while the camera is running
			ObjectAnimator animator = ObjectAnimator.ofFloat(binding.scanQrCodeChild.scanLine, "alpha", 1.0f, 0.0f);
			animator.setInterpolator(new LinearInterpolator());
			animator.setRepeatCount(ObjectAnimator.INFINITE);
			animator.setDuration(500);
			// Alpha fades from 1 to 0 in 500 ms and back again, one full blink per second with no
			// end.
			animator.setRepeatMode(ObjectAnimator.REVERSE);
			animator.start();
			binding.scanQrCodeChild.cameraPreview.addFrameProcessor(frameAnalyzer);
		}else{
			// Without permission the preview stays hidden and the button is shown for another
			// request.
			binding.scanQrCodeChild.scanLine.clearAnimation();
			binding.scanQrCodeChild.cameraPreview.setVisibility(View.GONE);
			binding.scanQrCodeChild.permissionButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	/**
	 * Set when a code is accepted and cleared only in onCreateView; while set, frameAnalyzer drops
	 * every frame.
	 */
	private boolean processing = false;

	private final FrameProcessor frameAnalyzer = new FrameProcessor() {
		@Override
		public void process(Frame frame) {
			// Frames are ignored once a code has been accepted
			if (processing) return;
			InputImage image = null;
			try {
				com.otaliastudios.cameraview.size.Size size = frame.getSize();
				// Frames carry either a byte array or an android.media.Image; both paths pass
				// rotation 0 and the frame's own format.
				if (frame.getDataClass() == byte[].class) {
					image = InputImage.fromByteArray((byte[]) frame.getData(), size.getWidth(), size.getHeight(),
							0, frame.getFormat());
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && frame.getDataClass() == Image.class) {
					// Only the first plane's buffer is handed to the scanner.
					image = InputImage.fromByteBuffer(((Image) frame.getData()).getPlanes()[0].getBuffer(), size.getWidth(), size.getHeight(),
							0, frame.getFormat());
				}

				if (image != null) {
					Task<List<Barcode>> result = barcodeScanner.process(image)
							.addOnSuccessListener(barcodes -> {
								// Only the first barcode is considered; an empty list leaves the
								// scan page showing and scanning continues.
								if (barcodes.size() > 0) {
									Barcode barcode = barcodes.get(0);
									// A non-text code shows the failure page and schedules
									// dismissal without setting processing.
									if (barcode.getValueType() == Barcode.TYPE_TEXT) {
										String url = barcode.getRawValue();
										if (url != null && isWebQr(url)) {
											// An optional logo saved as ticket_logo.png in the app
											// files directory is added to the settings when
											// present.
											File logoFile = new File(requireActivity().getFilesDir(), "ticket_logo.png");
											// Set before the asynchronous calls so further frames
											// are skipped while the login is created.
											processing = true;
											String loginId = stripPrefix(url);
											if (UserDataStore.instance != null) {
												// Token creation and the login call are chained; a
												// null token or a missing Settings instance falls
												// through to the failure page.
												UserDataStore.instance.createUserToken(4, access_token -> {
													if (access_token != null) {
														Settings config = Settings.instance;
														if (config != null) {
															Map<String, Object> settings = config.collectPublicSettings();
															if (logoFile.exists()) {
																settings.put("logo", AppUtils.encodeBitmap(BitmapFactory.decodeFile(logoFile.getPath())));
															}
															UserDataStore.instance.createReceptionLogin(loginId, access_token, settings).addOnCompleteListener(task -> {
																if (task.isSuccessful()) {
																	binding.viewFlipper.setDisplayedChild(1);
																} else {
																	binding.viewFlipper.setDisplayedChild(3);
																}
																scheduleDismiss();
															});
															// Skips the failure path below; the completion
															// listener shows the outcome instead.
															return;
														}
													}
													binding.viewFlipper.setDisplayedChild(3);
													scheduleDismiss();
												});
											}
											// Runs right after the token request starts, so the
											// camera stops and the pending page shows while the
											// callbacks are outstanding.
											binding.scanQrCodeChild.cameraPreview.close();
											binding.viewFlipper.setDisplayedChild(2);
										} else {
											binding.viewFlipper.setDisplayedChild(3);
											scheduleDismiss();
										}
									} else {
										binding.viewFlipper.setDisplayedChild(3);
										scheduleDismiss();
									}
								}
							})
							.addOnFailureListener(exception -> exception.getMessage());
					// Blocks the frame-processing thread until the scan task completes, so frames
					// are handled one at a time; exceptions from the conversion or the wait end in
					// the catch below.
					Tasks.await(result);
				}
			} catch (Exception ex) {
				ex.getMessage();
			}
		}
	};

	private boolean isWebQr(String url) {
		return url.startsWith("");
	}

	public static void showFragment(FragmentActivity activity, Bundle args) {
		QrScanFragment qrScanFragment = new QrScanFragment();
		qrScanFragment.setArguments(args);
		qrScanFragment.show(activity.getSupportFragmentManager(), "OpenWebQrFragment");
	}

	public static void showSignInQr(FragmentActivity activity, String result, String resultProvider) {
		Bundle arguments = new Bundle();
		// Type 4 selects the reception hint; the sign-in provider and id travel in the same
		// arguments.
		arguments.putInt("open_web_message_type", 4);
		arguments.putString("sign_in_provider", resultProvider);
		arguments.putString("sign_in_id", result);

		QrScanFragment.showFragment(activity, arguments);
	}

	public void scheduleDismiss() {
		// Total and interval are both one second, so onTick does nothing and onFinish dismisses
		// once.
		new CountDownTimer(1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {

			}

			@Override
			public void onFinish() {
				// Allows state loss so a dismissal that fires after the activity saved its state
				// does not fail.
				dismissAllowingStateLoss();
			}
		}.start();
	}
}
