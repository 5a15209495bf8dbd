/*
 * Hosts a preference screen whose entries are built only when the activity reports it is ready.
 * Preferences are stored in a per-user file named after the Firebase uid. Clicks on
 * delete-account, maximum-waiting-time, API key, privacy policy and log-out entries open dialogs.
 * Those dialogs answer in one of two ways: through fragment results keyed by request-key strings
 * and registered on the activity's FragmentManager, or through the local broadcast
 * "confirmation_result_action", which ConfirmationReceiver handles. Logging out and a successful
 * reauthentication both finish the activity with result -1 and the extra "settings_return_flags"
 * set to 1.
 */
package ar.com.soltator.ezturnscast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import app.dialogs.ApiKeyDialog;
import app.dialogs.ConfirmDialogFragment;
import app.dialogs.OptionsDialogFragment;

import app.printing.AuthHelper;
import app.printing.Callback;

import ar.com.soltator.ezturnscast.utils.AppUtils;
import ar.com.soltator.ezturnscast.utils.UserDataStore;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.functions.HttpsCallableResult;

import markers.AppDialogMarker;

public class SettingsActivity  extends SplashGateActivity implements AppDialogMarker
{
	public static class SettingsFragment
			extends PreferenceFragmentCompat
	{
		/* rk stands for "request key" */
		
		private void applySummaries (PreferenceGroup group)
		{
			// Walks the tree recursively, so list preferences nested inside categories also get
			// their summaries.
			for (int i = 0; i  < group.getPreferenceCount (); i ++) {
				Preference pref = group.getPreference (i);
				
				if (pref instanceof PreferenceGroup) {
					applySummaries ( (PreferenceGroup) pref );
				} else {
					updateListSummary (pref);
				}
			}
		}
	
		private boolean showMaxWaitDialog (FragmentActivity activity, Preference pref)
		{
			// The dialog preselects the index of the stored expiry, or -1 if the stored value
			// matches no entry.
			int selectedItemIndex = getMaxWaitIndex ();
			OptionsDialogFragment.Builder builder = new OptionsDialogFragment.Builder ( (AppCompatActivity) activity );
		
			// The request key must equal the one passed to setFragmentResultListener in
			// onCreatePreferences, or onMaxWaitResult never runs.
			builder.setTitle (R.string.maximum_waiting_time)
			       .setRequestKey ("visitors_expiry_time_rk")
			       .setPositiveButton (android.R.string.ok)
			       .setItems (R.array.max_visitor_wait_times)
			       .setSelectedItem (selectedItemIndex);
		
			builder.build () .show ();
			
			return true;
		}
		
		private int getMaxWaitIndex ()
		{
			// Position i of this values array pairs with position i of the max_visitor_wait_times
			// titles. The int entries are widened to long for the comparison.
			int [] times = getResources () .getIntArray (R.array.max_visitor_wait_times_values);
			long selectedValue = UserDataStore .instance .getVisitorExpirySeconds ();
			int selectedItemIndex = -1;
			
			// The loop does not stop at a match, so if a value appears twice the last index wins.
			// For example, with values {300, 600} and a stored expiry of 600, the result is 1; a
			// stored 450 leaves -1.
			for (int i = 0;  i  < times.length;  i ++) {
				if (times [i] == selectedValue) {
					selectedItemIndex = i;
				}
			}
			
			return selectedItemIndex;
		}
	
		private void refreshMaxWaitSummary (Preference pref, Task<Void> task)
		{
			// The summary is rebuilt once the write completes, whether or not it succeeded, from
			// whatever getVisitorExpirySeconds then returns.
			updateMaxWaitSummary (pref);
		}
	
		@Override public void onStart ()
		{
			super.onStart ();
		}
	
		private void onMaxWaitResult (int [] times, Preference pref, String requestKey, Bundle result)
		{
			int resultCode = result .getInt ("result_code");
			if (resultCode == Activity.RESULT_OK) {
				int selectedItem = result.getInt (OptionsDialogFragment .selectedItemKey);
				// The bounds check drops out-of-range indexes, such as -1 when nothing was chosen,
				// before they reach the values array.
				if (selectedItem >= 0  &&  selectedItem < times.length) {
					UserDataStore.instance.setVisitorExpirySeconds (times [selectedItem])
							.addOnCompleteListener (task -> refreshMaxWaitSummary (pref, task));
				}
			}
		}
	
		@Override public void onStop ()
		{
			super.onStop ();
		}
	
		@Override public void onCreatePreferences (Bundle b, String rootKey)
		{
			FragmentActivity activity = getActivity ();
		
			if ( ( (SettingsActivity) activity ).isReady ()) {
				FirebaseUser currentUser = UserDataStore .instance .getCurrentUser ();
				   
				// This must come before setPreferencesFromResource so that preference values are
				// read from and written to the uid-named file.
				getPreferenceManager () .setSharedPreferencesName (currentUser .getUid () ); /* a prefs file name equal to uid */
				
				setPreferencesFromResource (R.xml.preferences, rootKey);
				
				if (UserDataStore .instance != null) {
					FragmentManager manager = activity.getSupportFragmentManager ();
					applySummaries (getPreferenceScreen ());
					
					Preference deleteAccount = findPreference (getString (R.string.pref_delete_account_key ) );
					
					if (deleteAccount != null) {
						deleteAccount .setOnPreferenceClickListener (new Preference .OnPreferenceClickListener () {
							@Override public boolean onPreferenceClick (Preference preference)
							{
								FragmentActivity activity = getActivity ();
								
								if (activity != null) {
									// Three cases, checked in order. A custom subscription gets
									// only a warning. Any SKU or an active trial gets a warning
									// whose button sends code 8720. Otherwise a delete
									// confirmation sends code 8721. ConfirmationReceiver acts on
									// both codes.
									if ( UserDataStore .getLocalStore () .isCustom () ) {
										String markup = getString (R.string .active_custom_subscription_warning );
										
										// FROM_HTML_MODE_COMPACT exists only from API 24 (N);
										// older devices use the single-argument form.
										Spanned warning = Build.VERSION .SDK_INT >= Build.VERSION_CODES .N
												          ? Html .fromHtml (markup, Html .FROM_HTML_MODE_COMPACT)
												          : Html .fromHtml (markup);
		
										ConfirmDialogFragment .showConfirmation ( (AppCompatActivity) activity,
                                                                   getString (R.string .warning),
                                                                   warning);
									} else if ( UserDataStore .getLocalStore () .hasAnySku ()
									            ||  UserDataStore .getLocalStore () .hasActiveTrial () ) {
										String warning = getString (R.string .active_subscription_warning );
		
										ConfirmDialogFragment .showConfirmationWithResultCode ( (AppCompatActivity) activity,
                                                                             getString (R.string .warning),
                                                                             warning,
                                                                             getString (R.string .check_subscription ),
                                                                             8720L);
									} else {
										long resultCode = 8721L;
										String requestedAccountName = UserDataStore .instance .getCurrentUser () .getEmail ();
										
										// If the email is null or empty, the account is named by
										// its display name instead.
										if (requestedAccountName == null  ||  requestedAccountName .length () == 0) {
											requestedAccountName = UserDataStore .instance .getCurrentUser () .getDisplayName ();
										}
		
										String markup = getString (R.string .confirm_delete_account,
                                                        requestedAccountName );
										Spanned confirm = Build.VERSION .SDK_INT >= Build.VERSION_CODES .N
												          ? Html .fromHtml (markup, Html .FROM_HTML_MODE_COMPACT)
												          : Html .fromHtml (markup);
		
										ConfirmDialogFragment .showConfirmationWithResultCode ( (AppCompatActivity) activity,
                                                                             getString (R.string .delete_account),
                                                                             confirm,
                                                                             getString (R.string .delete),
                                                                             resultCode);
									}
								}
								return true;
							}
						});
					}
					
					Preference maxWaiting = findPreference (getString (R.string .pref_maximum_waiting_time_key) );
					
					if (maxWaiting != null) {
						updateMaxWaitSummary (maxWaiting);
						final int [] times = getResources () .getIntArray (R.array.max_visitor_wait_times_values);
				
						maxWaiting .setOnPreferenceClickListener (pref -> showMaxWaitDialog (activity, pref) );
				
						// The listener is tied to the activity's lifecycle. times is captured
						// once, so onMaxWaitResult maps the chosen index without reloading
						// resources.
						manager .setFragmentResultListener ("visitors_expiry_time_rk", activity,
								(key, resultBundle) -> onMaxWaitResult (times, maxWaiting, key, resultBundle) );
					}
					
					PreferenceCategory category = (PreferenceCategory) findPreference (getString (R.string .pref_category_development) );
					
					if (category != null) {
						// The development category is visible only to developer accounts.
						category .setVisible (UserDataStore .getLocalStore () .isDeveloper () );
					}
					
					Preference apiPreference = findPreference (getString (R.string .pref_api_key) );
					
					if (apiPreference != null) {
						apiPreference .setOnPreferenceClickListener (pref -> onApiKeyClick (activity, pref) );
						manager .setFragmentResultListener ("api_key_rk", activity, (key, result) -> onApiKeyResult (key, result) );
						manager .setFragmentResultListener ("api_unavailable_key_rk", activity, (key, result) -> onApiUnavailableResult (activity, key, result) );
						// A value of 1 under "dev_api_key_result_code" shows a warning under
						// "api_unavailable_key_rk". Confirming that warning therefore runs
						// onApiUnavailableResult, which creates a new key.
						manager .setFragmentResultListener ("dev_api_key_request_code", activity, (key, result) -> onRegenerateKeyResult (activity, key, result) );
					}
			
					Preference privacyPolicy = findPreference (getString (R.string .pref_privacy_policy_key) );
		
					if (privacyPolicy != null) {
						privacyPolicy .setOnPreferenceClickListener (pref -> openPrivacyPolicy (pref) );
					}
		
					Preference logout = findPreference (getString (R.string .pref_log_out_key) );
		
					if (logout != null) {
						logout .setOnPreferenceClickListener (new Preference .OnPreferenceClickListener () {
							@Override public boolean onPreferenceClick (Preference preference)
							{
								AppUtils .confirmWithCallback (
										activity,
										getString (R.string .confirm_signout),
										R.string .signout,
										android.R.string .cancel,
										new Callback<Boolean> () {
											@Override public void call (Boolean result)
											{
												if (result) {
													Intent resultIntent = new Intent ();
					
													resultIntent .putExtra ("settings_return_flags", 1);
					
													// -1 is the value of Activity.RESULT_OK; the flag
													// tells the caller which action ended the screen.
													activity.setResult (-1, resultIntent);
													activity.finish ();
												}
											}
										});
		
								return true;
							}
						});
					}
				} else if (activity != null) {
						// With no UserDataStore instance no preferences are wired and the screen
						// closes.
						activity.finish ();
				}
			}
		}
	
		private static boolean onApiKeyClick (FragmentActivity activity, Preference pref)
		{
			UserDataStore .instance
					.fetchApiKey ()
					.addOnCompleteListener (activity, task -> onApiKeyLoaded (activity, task) );
			
			return true;
		}
	
		private static void onApiKeyLoaded (FragmentActivity activity, Task<String> getKeyTask)
		{
			// A failed fetch shows nothing. A successful fetch with a null key offers to create
			// one; otherwise the key is shown.
			if (getKeyTask .isSuccessful () ) {
				String apiKey = getKeyTask .getResult ();
		
				if (apiKey == null) {
					OptionsDialogFragment .Builder builder = new OptionsDialogFragment .Builder ( (AppCompatActivity) activity );
				
					builder .setTitle (R.string.api_access_key)
				          .setRequestKey ("api_unavailable_key_rk" )
				          .setMessage ("No API key available.\nDo you want to create one?" )
				          .setPositiveButton (android.R.string .ok);
				
					builder .build () .show ();
				} else {
					ApiKeyDialog .show (activity, apiKey);
				}
			}
		}
	
		private static void onApiKeyResult (String key, Bundle result)
		{
			result .getInt ("result_code");
		}
	
		private static void onApiUnavailableResult (FragmentActivity activity, String key, Bundle result)
		{
			int resultCode = result.getInt ("result_code");
		
			if (resultCode == Activity.RESULT_OK) {
				UserDataStore .instance
						.createApiKey ()
						.addOnCompleteListener (activity, onKeyCreated ->
								onApiKeyFetched (activity, onKeyCreated) );
			}
		}
	
		private static void onApiKeyFetched (FragmentActivity activity, Task<HttpsCallableResult> result)
		{
			if (result .isSuccessful () ) {
				Object value = result .getResult ().getData ();
		
				// The key is shown only when the callable returned a String; any other payload is
				// ignored.
				if (value instanceof String) {
					String key = (String) value;
					ApiKeyDialog .show (activity, key);
				}
			}
		}
	
		private static void onRegenerateKeyResult (FragmentActivity activity,
		                                           String key, Bundle result)
		{
			int resultCode = result .getInt ("dev_api_key_result_code");
		
			if (resultCode == 1) {
				OptionsDialogFragment .Builder builder = new OptionsDialogFragment .Builder ( (AppCompatActivity) activity );
			
				builder .setTitle (R.string.api_access_key)
			          .setRequestKey ("api_unavailable_key_rk" )
			          .setMessage (R.string.regenerate_api_key_warning )
			          .setPositiveButton (R.string.regenerate)
			          .setNegativeButton (android.R.string .cancel);
			
				builder .build () .show ();
			}
		}
	
		private boolean openPrivacyPolicy (Preference p)
		{
			AppUtils .openUri (requireContext (), Uri .parse ("https://www.appvendor.example/privacy_policy_app.html") );
			
			return true;
		}
	
		private void updateListSummary (Preference pref)
		{
			if (pref instanceof ListPreference) {
				ListPreference lpref = (ListPreference) pref;
				
				// Sets the summary to the entry text of the current selection.
				pref.setSummary ( lpref .getEntry () );
			}
		}
	
		private void updateMaxWaitSummary (Preference pref)
		{
			String [] titles = getResources () .getStringArray (R.array.max_visitor_wait_times);
			int index = getMaxWaitIndex ();
			// An index of -1 shows the not_available text. Otherwise the matching title is
			// lowercased and placed into the visitor_expiry_time_summary template.
			String value = (index >= 0) ? titles [index] . toLowerCase () : getString (R.string .not_available);
			String summary = getResources () .getString (R.string .visitor_expiry_time_summary, value);
		
			pref .setSummary (summary);
		}
	}
	
	private BroadcastReceiver resultReceiver;
	private Bundle savedState;

	@Override protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		
		setTitle (R.string.settings);
		
		ActionBar bar = getSupportActionBar ();
		if (bar != null) bar .setDisplayHomeAsUpEnabled (true);
		
		// Kept so that onStart adds the fragment only on a fresh launch; after recreation, the
		// FragmentManager restores it.
		savedState = savedInstanceState;
	}

	@Override protected void onPause ()
	{
		// Pairs with the registration in onResume, so the receiver only hears broadcasts while the
		// activity is in the foreground.
		if (resultReceiver != null) {
			LocalBroadcastManager  .getInstance (this)  .unregisterReceiver (resultReceiver);
		}
	
		super .onPause ();
	}

	@Override protected void onResume ()
	{
		super .onResume ();
		
		if (resultReceiver != null) {
			// onStart always runs before onResume and creates the receiver, so this normally
			// registers the receiver made in the latest onStart.
			LocalBroadcastManager  .getInstance (this)
			          .registerReceiver (resultReceiver, new IntentFilter ("confirmation_result_action") );
		}
	}

	@Override protected void onStart ()
	{
		super.onStart ();
		
		if (savedState == null) {
			SettingsFragment settings = (SettingsFragment)  getSupportFragmentManager ()  .findFragmentByTag ("settings_fragment");
			// An existing fragment under the tag is reused instead of creating a second one.
			settings = (settings != null) ? settings : new SettingsFragment ();

			FragmentManager fmm = getSupportFragmentManager ();
			FragmentTransaction transaction = fmm.beginTransaction ();

			transaction.replace (android.R.id.content, settings, "settings_fragment");
			// Allowing state loss means a commit after state has been saved is dropped instead of
			// throwing.
			transaction.commitAllowingStateLoss ();
		}

		// A new receiver is made on each start. The previous one was already unregistered in
		// onPause, which precedes any later onStart.
		resultReceiver = new ConfirmationReceiver ();
	}

	private class ConfirmationReceiver  extends BroadcastReceiver
	{
		@Override public void onReceive (Context context, Intent intent)
		{
			if (intent != null) {
				// The default of -1 matches neither handled code, so broadcasts without a code are
				// ignored.
				long resultCode = intent .getLongExtra ("result_code", -1);
				
				// 8721 comes from the delete-account confirmation. After a successful
				// reauthentication the activity finishes the same way as log-out; otherwise an
				// error dialog explains that signing out is needed.
				if (resultCode == 8721L) {
					AuthHelper .reauthenticate (SettingsActivity.this, new Callback<Boolean> () {
						@Override public void call (Boolean authenticated) {
							if (authenticated) {
								Intent resultIntent = new Intent ();
								
								resultIntent .putExtra ("settings_return_flags", 1);
								
								SettingsActivity.this .setResult (-1, resultIntent);
								SettingsActivity.this.finish ();
							} else {
								ConfirmDialogFragment .showConfirmation (SettingsActivity.this,
										             SettingsActivity.this .getString (R.string .error),
										             SettingsActivity.this .getString (R.string .need_logout_to_delete_account) );
							}
						}
					});
				}
				else if (resultCode == 8720L) {
					// 8720 comes from the active-subscription warning and opens the store's
					// subscription management page.
					Intent gPlayIntent = new Intent (Intent.ACTION_VIEW, Uri .parse ("https://play.google.com/store/account/subscriptions") );
					
					startActivity (gPlayIntent);
				}
			}
		}
	}
}
