/*
 * Shows a non-cancelable notice with the signed-in user's id, an icon for their sign-in provider
 * and a hint text, plus a back button that closes it. The two static helpers differ only in the
 * message type they store in the arguments, 2 or 3, and that type selects the hint string. Both
 * helpers go through show, which attaches the dialog under a fixed tag. onCreateView reads the
 * arguments, inflates the binding and fills in the text, id and icon views.
 */
package app.dialogs;

import base.BaseDialogFragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import ar.com.soltator.ezturnscast.R;
import ui.binding.OpenWebDialogBinding;
import ar.com.soltator.ezturnscast.utils.AppUtils;
import ar.com.soltator.ezturnscast.utils.UserDataStore;

import markers.AppDialogMarker;

public class OpenWebDialog extends BaseDialogFragment implements AppDialogMarker {

	private OpenWebDialogBinding binding;

    /**
     * The caller supplies the whole argument bundle; onCreateView reads open_web_message_type,
     * sign_in_id and sign_in_provider from it.
     */
    public static void show(FragmentActivity activity, Bundle args) {
        OpenWebDialog dialog = new OpenWebDialog();
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "OpenWebFragment");
    }

	public static void showOpenStats(FragmentActivity activity, String signInId, String signInProvider) {
		Bundle args = new Bundle();
		// Type 3 selects the statistics hint in onCreateView, and 3 is also the default when the
		// key is missing.
		args.putInt("open_web_message_type", 3);
		args.putString("sign_in_provider", signInProvider);
		args.putString("sign_in_id", signInId);
		show(activity, args);
	}

	public static void showOpenWeb(FragmentActivity activity, String signInId, String signInProvider) {
		Bundle args = new Bundle();
		// Type 2 selects the web client hint.
		args.putInt("open_web_message_type", 2);
		args.putString("sign_in_provider", signInProvider);
		args.putString("sign_in_id", signInId);
		show(activity, args);
	}

	// **********************************************************
	// **                                                      **
	// **  Android Lifecycle and other Overrides               **
	// **                                                      **
	// **********************************************************

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		if (args != null) {
			int openWebMessageType = args.getInt("open_web_message_type", 3);
			// Not cancelable, so back presses and outside taps do not close it; the back button
			// wired below is the way out.
			setCancelable(false);
			if (getLifecycleActivity() != null) {
				binding = OpenWebDialogBinding.inflate(getLayoutInflater());
				// The flipper always starts on its first child, whatever the message type.
				binding.viewFlipper.setDisplayedChild(0);
				if (openWebMessageType == 2 || openWebMessageType == 3) {
					// The -1 start value is always replaced, because the outer check admits only
					// types 2 and 3 and each has its own branch.
					int res = -1;
					if (openWebMessageType == 2) {
						res = R.string.open_web_client_hint;
					}
					else if (openWebMessageType == 3) {
						res = R.string.open_stats_hint;
					}
					binding.showUrlChild.hintText.setText(res);
					// Missing extras fall back to "User" for the id and "password" for the
					// provider, so a bundle without a provider still shows the password icon.
					binding.showUrlChild.tvSignInId.setText(args.getString("sign_in_id", "User"));
					String provider = args.getString("sign_in_provider", "password");
					// Any provider other than these three leaves the icon as the layout defines
					// it.
					switch (provider) {
						case "google.com":
							binding.showUrlChild.providerIcon.setImageResource(R.drawable.ic_login_google);
							break;
						case "facebook.com":
							binding.showUrlChild.providerIcon.setImageResource(R.drawable.ic_login_facebook);
							break;
						case "password":
							binding.showUrlChild.providerIcon.setImageResource(R.drawable.ic_login_password);
							break;
					}
				}

				// Styling and the back button are applied for every message type, including one
				// that skipped the text and icon setup.
				AppUtils.applyTextStyle(binding.showUrlChild.hintText);
				binding.showUrlChild.btnBack.setOnClickListener(this::onCloseClicked);
			}
		}

		// binding is only assigned inside the guarded block above, so callers must supply
		// arguments, as show and its helpers do.
		return binding.getRoot();
	}

    @Override
    public void onResume() {
		super.onResume();
    }

	@Override
	public void onPause() {
		super.onPause();
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

	@Override
	public void onStart() {
		super.onStart();
		UserDataStore store = UserDataStore.instance;
	}

	@Override
	public void onStop() {
		UserDataStore store = UserDataStore.instance;
		super.onStop();
	}

	@Override
	public void onDismiss(@NonNull DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	// **********************************************************
	// **********************************************************
	// **********************************************************
	// **                                                      **
	// **  Private Methods                                     **
	// **                                                      **
	// **********************************************************
	// **********************************************************

	private void onCloseClicked(View view) {
		dismiss();
	}

}
