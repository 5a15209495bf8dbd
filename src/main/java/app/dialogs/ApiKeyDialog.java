/*
 * Shows a developer API key in a read-only field, with buttons to close, open documentation, copy
 * the key and confirm. The key is passed in through fragment arguments by show and read back in
 * onCreateView. The confirm button reports back through a fragment result rather than a callback.
 */
package app.dialogs;

import base.BaseDialogFragment;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import ar.com.soltator.ezturnscast.R;
import ar.com.soltator.ezturnscast.utils.AppUtils;
import ar.com.soltator.ezturnscast.utils.UserDataStore;

import markers.AppDialogMarker;

import ui.binding.DeveloperApiKeyDialogBinding;

public class ApiKeyDialog extends BaseDialogFragment implements AppDialogMarker
{
	/**
	 * Read from the api_key argument each time the view is created; stays null when no arguments
	 * were set.
	 */
	private String		apiKey;

	private DeveloperApiKeyDialogBinding binding;

	private void onCloseClick (View v)
	{
		dismiss();
	}

	private void onDocsClick (View v)
	{
		AppUtils.openUri(requireContext(), Uri.parse("https://docs.product.example/api"));
	}

	private void onCopyClick (View v)
	{
		// The success toast appears only when the clipboard helper reports success.
		if (AppUtils.copyToClipboard("", apiKey))
		{
			Toast.makeText(requireContext(), R.string.copied_to_clipboard_successfully, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Wired to the regenerate button: posts result code 1 under dev_api_key_request_code to the
	 * parent fragment manager, where a listener registered for that key receives it, then closes
	 * the dialog.
	 */
	private void onDoneClick (View v)
	{
		Bundle b = new Bundle();
		b.putInt("dev_api_key_result_code", 1);
		getParentFragmentManager().setFragmentResult("dev_api_key_request_code", b);
		dismiss();
	}

	/**
	 * The key travels in the arguments Bundle, so the fragment framework restores it if the dialog
	 * is recreated.
	 */
	public static void show (FragmentActivity activity, String apiKey)
	{
		ApiKeyDialog dialog = new ApiKeyDialog();
		Bundle bundle = new Bundle();
		bundle.putString("api_key", apiKey);
		dialog.setArguments(bundle);
		dialog.show(activity.getSupportFragmentManager(),
				"APIKeyDialog");
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView (LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		Bundle			args = getArguments();

		if (args != null)
		{
			apiKey = args.getString("api_key", null);
		}

		setCancelable(true);
		
		requireActivity();

		binding = DeveloperApiKeyDialogBinding.inflate(getLayoutInflater());
		// A null key listener stops typing into the field, while its text can still be set from
		// code.
		binding.keyField.setKeyListener(null);
		binding.keyField.setText(apiKey);
		binding.closeButton.setOnClickListener(this::onCloseClick);
		binding.documentationButton.setOnClickListener(this::onDocsClick);
		binding.copyButton.setOnClickListener(this::onCopyClick);
		binding.regenerateButton.setOnClickListener(this::onDoneClick);

		return binding.getRoot();
	}

	@Override
	public void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState(outState);	
	}	

	@Override
	public void onDismiss (@NonNull DialogInterface dialog)
	{
		super.onDismiss(dialog);	
	}

	@Override
	public void onStart ()
	{
		super.onStart();
	}

	@Override
	public void onPause ()
	{
		super.onPause();
	}

	@Override
	public void onResume ()
	{
		super.onResume();
	}

	@Override
	public void onStop()
	{
		UserDataStore store = UserDataStore.instance;
		super.onStop();
	}
}
