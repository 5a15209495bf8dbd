/*
 * Lets the user create a new service or edit an existing one through a preference screen hosted in
 * an activity. The activity and its fragment both read adding_service_key from the intent. In
 * adding mode every change goes into a local property map, and the done button hands that map to
 * UserDataStore.addService. In editing mode each change is written to the store at once with
 * setServiceField. Store callbacks registered in onResume and removed in onPause feed fresh
 * service data back into applyServiceProperties, which sets the values, summaries, enabled states
 * and visibility of the preferences, while dialogs answer through request codes, fragment result
 * keys or callbacks that end in saveProperty.
 */
package ar.com.soltator.ezturnscast;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import app.adapters.ChainedServiceListAdapter.ChainedServiceItem;
import app.printing.Callback;
import app.dialogs.ButtonTextDialog;
import app.dialogs.ChainedServicesDialog;
import app.dialogs.ConfirmDialogFragment;
import app.dialogs.EditIdLengthDialog;
import app.dialogs.EditTurnDialog;
import app.dialogs.OptionsDialogFragment;
import app.dialogs.SelectServicePrefixDialog;
import app.dialogs.SubscriptionDialog;
import markers.AppDialogMarker;
import app.progress.TaskCounterViewModel;

import ar.com.soltator.ezturnscast.preference.DropDownCheckInPreference;
import ar.com.soltator.ezturnscast.utils.AppUtils;
import ar.com.soltator.ezturnscast.utils.UserDataStore;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import yuku.ambilwarna.AmbilWarnaDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Hosts the preferences fragment under the tag service_preferences_fragment and owns the done
 * button, the overlay and the progress bar; in adding mode it also asks before back navigation
 * throws away the unsaved draft.
 */
public class ServicePreferencesActivity extends SplashGateActivity implements AppDialogMarker {

    private FloatingActionButton doneButton;
    private ProgressBar progressBar;

    /**
     * Read from adding_service_key in onCreate before any view is set up; it picks the title,
     * decides whether the done button is shown and whether back needs a confirmation.
     */
    boolean addingService = false;
    /**
     * Twenty-six one-letter strings: the lookahead (?!^) matches at every position except the
     * start, so split cuts between each pair of neighbouring letters and leaves no empty first
     * element.
     */
    static String ALPHABET[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".split("(?!^)");

    @Override
    public void onBackPressed() {
        // While adding, leaving would drop the draft kept only in the fragment, so the
        // confirmation dialog decides; only a true answer reaches the inherited back handling, and
        // any other answer keeps the screen open.
        if (addingService) {
            Callback<Boolean> callback = new Callback<Boolean>() {
                @Override
                public void call(Boolean externalObject) {
                    if (externalObject) {
                        ServicePreferencesActivity.super.onBackPressed();
                    }
                }
            };

            ConfirmDialogFragment.showConfirmationWithCallback(this,
                    getString(R.string.discard_service),
                    getString(R.string.discard_service_message), null, null, callback );
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to false, so an intent without the extra opens the screen in editing mode.
            addingService = intent.getBooleanExtra("adding_service_key", false);
        }

        setContentView(R.layout.activity_service_preferences);
        setTitle( addingService? R.string.add_service : R.string.edit_service );

        {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) { actionBar.setDisplayHomeAsUpEnabled(true); }
        }

        progressBar = (ProgressBar)findViewById(R.id.pb_service_preferences);
        // Kept in a field because both the done handler and setProgressHidden toggle it.
        overlay = findViewById(R.id.service_preferences_overlay);

        doneButton = findViewById(R.id.btn_service_edit_done);
        // Only adding mode needs an explicit save; in editing mode each change is stored as it is
        // made, so the button stays hidden.
        if (addingService) {
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Found by the same tag used when the fragment was added below, which also
                    // finds the instance the fragment manager restored after recreation.
                    ServicePreferencesFragment fragment = (ServicePreferencesFragment)getSupportFragmentManager()
                            .findFragmentByTag("service_preferences_fragment");
                    if (fragment != null) {
                        // Covering the screen and hiding the button keeps a second save from
                        // starting while the first one is pending.
                        overlay.setVisibility(View.VISIBLE);
                        doneButton.hide();
                        progressBar.setVisibility(View.VISIBLE);

                        fragment.saveService(new Callback<ServiceResult>() {
                            @Override
                            public void call(ServiceResult serviceResult) {
                                // The progress bar goes away on both outcomes, but the overlay
                                // stays until the activity finishes or the error snackbar is
                                // dismissed.
                                progressBar.setVisibility(View.GONE);

                                if (!serviceResult.error) {
                                    Intent data = new Intent();
                                    // On success the result message holds the service prefix (see
                                    // onServiceSaved), which the caller gets back under
                                    // added_service_prefix with RESULT_OK.
                                    data.putExtra("added_service_prefix", serviceResult.message);
                                    setResult(RESULT_OK, data);

                                    finish();
                                } else {
                                    // The error text shows for 1500 ms; the overlay and the done
                                    // button return only in onDismissed, so the user cannot retry
                                    // before the snackbar is gone.
                                    Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), serviceResult.message, 1500);
                                    snackbar.addCallback(new Snackbar.Callback() {
                                        @Override
                                        public void onDismissed(Snackbar transientBottomBar, int event) {
                                            overlay.setVisibility(View.GONE);
                                            doneButton.show();

                                            super.onDismissed(transientBottomBar, event);
                                        }
                                    });

                                    View view = snackbar.getView();
                                    // The snackbar's own view and text colors are overridden so
                                    // the error stands out as white text on red.
                                    view.setBackgroundColor( ContextCompat.getColor(ServicePreferencesActivity.this, R.color.Red) );

                                    TextView textView =  view.findViewById(R.id.snackbar_text);
                                    textView.setTextColor( ContextCompat.getColor(ServicePreferencesActivity.this, R.color.White) );

                                    snackbar.show();
                                }
                            }
                        });
                    }
                }
            });
            doneButton.show();
        } else {
            doneButton.hide();
        }


        // After a configuration change the fragment manager restores the fragment by itself, so a
        // fresh one is added only on first creation; adding it again would place a second copy in
        // the container.
        if ( savedInstanceState == null ) {
            ServicePreferencesFragment fragment = (ServicePreferencesFragment)getSupportFragmentManager().findFragmentByTag("service_preferences_fragment");
            if (fragment == null) {
                fragment = new ServicePreferencesFragment();
            }

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.fl_service_preferences, fragment, "service_preferences_fragment");
            fragmentTransaction.commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Covers the preference screen while a save or a clear task runs; set in onCreate and switched
     * by the done handler and setProgressHidden.
     */
    private View overlay;

    // Hides both the overlay and the progress bar when hidden is true, shows them otherwise
    private void setProgressHidden(boolean hidden) {
        overlay.setVisibility(hidden? View.GONE : View.VISIBLE);
        progressBar.setVisibility(hidden? View.GONE : View.VISIBLE);
    }

    /**
     * Builds the preference screen in onCreate rather than in onCreatePreferences and keeps the
     * edited service identified by servicePrefix. In adding mode the draft lives only in
     * serviceProperties until saveService stores it.
     */
    public static class ServicePreferencesFragment extends PreferenceFragmentCompat {
        /**
         * Draft of the new service in adding mode, seeded from UserDataStore.buildDefaultService
         * and an optional name; in editing mode nothing is put into it and values come from the
         * store.
         */
        private final Map<String, Object> serviceProperties = new HashMap<>();

        /**
         * Raised while addService runs and cleared in onServiceSaved, so servicesCallback ignores
         * the list change caused by this very save; without it the new service's prefix would look
         * taken and a fresh prefix would be drawn mid-save.
         */
        private boolean savingService = false;
        /**
         * Key of the service in the store; comes from service_prefix_key, may be replaced by
         * generateUniquePrefix in adding mode, or by a prefix change handled in onActivityResult.
         */
        private String servicePrefix;
        private boolean addingMode;
        /**
         * Set from popup_check_in_method_key; onStart uses it to refresh the check-in method
         * preference shortly after the screen appears.
         */
        private boolean popupCheckIn;
        private TaskCounterViewModel viewModel;

        private Preference tokenPref;
        private Preference visitorTokenPref;
        private Preference forwardingPref;

        /**
         * Local store callback made in onStart to refresh the forwarding icon; kept so the
         * previous one can be removed before a new one is added, and removed again in onDestroy.
         */
        private Callback<Void> loading;

        /**
         * Registered for this prefix in onResume in editing mode; each service change the store
         * reports is redrawn through applyServiceProperties.
         */
        private final Callback<Map<String, Object>> propertiesCallback = new Callback<Map<String, Object>>() {
            @Override
            public void call(Map<String, Object> externalObject) {
                applyServiceProperties(externalObject);
            }
        };
        /**
         * Receives the whole services map keyed by prefix; registered in onResume in both modes.
         */
        private final Callback<Map<String, Map<String, Object>>> servicesCallback = new Callback<Map<String, Map<String, Object>>>() {
            @Override
            public void call(Map<String, Map<String, Object>> externalObject) {
                Set<String> allServiceIds = externalObject.keySet();

                if (!savingService) {
                    if (addingMode) {
                        // If the draft's prefix now belongs to a stored service, a free letter is
                        // drawn and shown so that the later addService does not reuse a taken key.
                        if (allServiceIds.contains(servicePrefix)) {
                            servicePrefix = generateUniquePrefix();
                            prefixPref.setSummary(servicePrefix);
                        }
                    } else {
                        // Finishing here is also why onActivityResult unregisters this callback
                        // during a rename, when the old key leaves the map before the new one is
                        // in place.
                        if (!externalObject.containsKey(servicePrefix)) {
                            // service was deleted
                            ServicePreferencesFragment.this.requireActivity().finish();
                        }
                    }
                }
            }
        };

        /**
         * Draws letters from ALPHABET until one is not a key of the current services data and
         * returns it. For example, with A and B stored and a first draw of B, it keeps drawing
         * until any letter other than A and B comes up. Only one-letter prefixes come out of it.
         */
        private String generateUniquePrefix() {
            Map<String, Map<String, Object>> checkInWindows = UserDataStore.instance.getServicesData();

            String prefix = null;
            Set<String> allServiceIds = checkInWindows.keySet();

            do {
                // Math.random() is below 1, so the product is below 26 and the cast index stays
                // between 0 and 25.
                prefix = ALPHABET[(int) (Math.random() * ALPHABET.length)];
            } while (allServiceIds.contains(prefix));

            return prefix;
        }


        @Override
        @SuppressWarnings("deprecation")
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            ServicePreferencesActivity activity = (ServicePreferencesActivity)this.requireActivity();
            // Scoped to the activity, so the clear task's pending state survives recreation of
            // this fragment.
            viewModel = new ViewModelProvider(activity).get(TaskCounterViewModel.class);

            if (activity != null) {
                Intent intent = activity.getIntent();
                if (intent != null && UserDataStore.instance != null) {

                this.servicePrefix = intent.getStringExtra("service_prefix_key");

                popupCheckIn = intent.getBooleanExtra("popup_check_in_method_key", false);
                this.addingMode = intent.getBooleanExtra("adding_service_key", false);

                // Deprecated API, hence the suppression; it has to run before the findPreference
                // calls below, which would find nothing without the inflated hierarchy.
                addPreferencesFromResource(R.xml.service_preferences);

                PreferenceScreen rootPreferenceScreen = (PreferenceScreen) findPreference( getString(R.string.pref_service_preference_screen ) );
                if (this.addingMode) {
                    // Adding mode starts from the store's default service, named from
                    // service_name_key when the intent carries it; the management category is then
                    // removed from the root screen.
                    serviceProperties.putAll( UserDataStore.buildDefaultService(requireContext()) );

                    if ( intent.hasExtra("service_name_key") ) {
                        serviceProperties.put("name", intent.getStringExtra("service_name_key") );
                    }

                    PreferenceCategory managementCategory = (PreferenceCategory) findPreference( getString(R.string.pref_service_management_category ) );
                    if (rootPreferenceScreen != null && managementCategory != null) { rootPreferenceScreen.removePreference(managementCategory); }
                }

                namePref = (EditTextPreference)findPreference( getString(R.string.pref_service_name_key) );
                if (namePref != null) {
                    namePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                        // Acts only after a successful store write in editing mode and only with
                        // voice playback on: the service's audio is cleared first and, once that
                        // task succeeds, a refresh command is sent, so the refresh never runs
                        // ahead of the clear.
                        private void onNameSaved(Task<Void> result) {
                            if ( result.isSuccessful() && ! ServicePreferencesFragment.this.addingMode ) {
                                if ( UserDataStore.instance.isVoicePlaybackEnabled() ) {
                                    OnCompleteListener refreshListener = new OnCompleteListener() {
                                        @Override
                                        public void onComplete(@NonNull Task task) {
                                            if (task.isSuccessful()) {
                                                UserDataStore.instance.sendRefreshCommand();
                                            }
                                        }
                                    };

                                    UserDataStore.instance.clearServiceAudio(ServicePreferencesFragment.this.servicePrefix)
                                            .addOnCompleteListener(ServicePreferencesFragment.this.requireActivity(), refreshListener);
                                }
                            }
                        }

                        @Override
                        public boolean onPreferenceChange(Preference preference, Object o) {
                            String name = String.valueOf(o);

                            // An empty name is rejected: returning false leaves the previous text
                            // in the preference and nothing is written.
                            boolean shouldSave = name.length() > 0;
                            if (shouldSave) {
                                ServicePreferencesFragment.this
                                        .saveProperty("name", name)
                                        .addOnCompleteListener(requireActivity(), new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> result) {
                                                onNameSaved(result);
                                            }
                                        });
                            }

                            return shouldSave;
                        }
                    });

                    namePref.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                        @Override
                        public void onBindEditText(EditText editText) {
                            // Keeps the name on one line in the edit dialog.
                            editText.setSingleLine();
                        }
                    });

                }


                prefixPref = findPreference( getString(R.string.pref_service_prefix_key) );
                if (prefixPref != null) {
                    prefixPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Opens the prefix picker with the current prefix; addingMode is
                            // passed along so the dialog can tell a draft from a stored service.
                            SelectServicePrefixDialog.show(ServicePreferencesFragment.this, servicePrefix, addingMode);
                            return true;
                        }
                    });
                }

                statusCategory = (PreferenceCategory)findPreference( getString(R.string.pref_category_service_status_key) );
                // The status category is shown only for a stored service and hidden while adding.
                if ( statusCategory != null ) { statusCategory.setVisible( ! this.addingMode ); }

                tokenPref = findPreference(getString(R.string.pref_edit_service_token_key) );
                if (tokenPref != null) {
                    // Both token preferences open turn edit dialogs for this prefix; their
                    // summaries are filled by countersCallback.
                    tokenPref.setOnPreferenceClickListener(preference -> editServiceToken(preference));
                }

                visitorTokenPref = findPreference(getString(R.string.pref_edit_visitor_token_key) );
                if (visitorTokenPref != null) {
                    visitorTokenPref.setOnPreferenceClickListener(preference -> editVisitorToken(preference));
                }

                checkInMethodPref = (DropDownCheckInPreference)findPreference( getString(R.string.pref_service_check_in_method_key) );
                if ( checkInMethodPref != null ) {
                    // The dropdown is given the local store as its model, the same store whose
                    // premium flag gates the methods below.
                    checkInMethodPref.setModel(UserDataStore.getLocalStore());

                    checkInMethodPref.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object o) {
                            // ListPreference values arrive as strings, so the entry value is
                            // parsed, e.g. "2" becomes 2L, and stored as a Long to match the Long
                            // cast in applyServiceProperties.
                            long newValue = Long.parseLong((String) o);

                            // Off and window are free; any other method needs a premium local
                            // store. A rejected pick returns false, so the dropdown keeps its old
                            // value while the subscription dialog opens instead.
                            boolean acceptSelection = newValue == UserDataStore.checkInOff
                                    || newValue == UserDataStore.checkInWindow
                                    || (UserDataStore.getLocalStore() != null && UserDataStore.getLocalStore().isPremium());

                            if (acceptSelection) {
                                ServicePreferencesFragment.this.saveProperty("checkInMethod", newValue);
                            } else {
                                SubscriptionDialog.show((AppCompatActivity) ServicePreferencesFragment.this.requireActivity());
                            }

                            return acceptSelection;
                        }
                    } );
                }

                idCodeScanPref = findPreference( getString(R.string.pref_service_check_in_code_scan_key) );
                if (idCodeScanPref != null) {
                    // The scan options dialog answers through the fragment result key
                    // scan_check_in_id_rk, bound to the activity's lifecycle, and onScanResult
                    // saves the chosen index.
                    idCodeScanPref.setOnPreferenceClickListener(preference -> startIdCodeScan(activity, preference));

                    activity.getSupportFragmentManager().setFragmentResultListener("scan_check_in_id_rk", activity,
                            (requestKey, result) -> onScanResult(requestKey, result) );
                }

                idMessagePref = (EditTextPreference)findPreference( getString(R.string.pref_visitor_id_header_message_key) );
                if (idMessagePref != null) {
                    // Edits to the visitor ID message go through onVisitorIdMessageChanged, which
                    // trims before saving.
                    idMessagePref.setOnPreferenceChangeListener( (preference, newValue) -> onVisitorIdMessageChanged(preference, newValue) );
                }

                kioskSwitch = (SwitchPreferenceCompat)findPreference( getString(R.string.pref_service_show_kiosk_button_key) );
                if ( kioskSwitch != null ) {
                    kioskSwitch.setOnPreferenceChangeListener( (preference, newValue) -> onKioskButtonChanged(preference, newValue) );
                }

                kioskButtonTextPref = findPreference( getString(R.string.pref_service_kiosk_button_text_key) );
                if ( kioskButtonTextPref != null ) {
                    kioskButtonTextPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            ButtonTextDialog kioskTextDialog = new ButtonTextDialog();
                            Bundle args = new Bundle();

                            // In adding mode the dialog gets the whole draft, since nothing is
                            // stored yet; in editing mode the prefix is enough for it. The answer
                            // returns through onActivityResult with request code 86370.
                            if (ServicePreferencesFragment.this.addingMode) {
                                args.putSerializable("service_properties", (Serializable) serviceProperties);
                            } else {
                                args.putString("prefix_key", servicePrefix);
                            }

                            kioskTextDialog.setArguments(args);
                            kioskTextDialog.setTargetFragment(ServicePreferencesFragment.this, 86370);
                            kioskTextDialog.show(activity.getSupportFragmentManager(), "ButtonTextDialog");

                            return true;
                        }
                    } );
                }

                colorPref = findPreference( getString(R.string.pref_service_color_key) );
                if (colorPref != null) {
                    colorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {

                            // The picker starts from the color the store reports for this prefix.
                            int currentColor = UserDataStore.instance.getServiceColor(ServicePreferencesFragment.this.servicePrefix);

                            final AmbilWarnaDialog.OnAmbilWarnaListener listener = new AmbilWarnaDialog.OnAmbilWarnaListener() {
                                @Override
                                public void onOk(AmbilWarnaDialog dialog, int color) {
                                    // Alpha is masked off and six hex digits are kept, so
                                    // 0xFF3366CC is stored as "#3366CC", the form
                                    // applyServiceProperties hands to Color.parseColor; cancel
                                    // saves nothing.
                                    String colorHex = String.format("#%06X", (0xFFFFFF & color));
                                    ServicePreferencesFragment.this.saveProperty("color", colorHex);
                                }

                                @Override
                                public void onCancel(AmbilWarnaDialog dialog) {}
                            };
                            final AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(), currentColor, listener);

                            dialog.show();
                            return true;
                        }
                    } );
                }

                {
                    idLabelPref = (EditTextPreference)findPreference( getString(R.string.pref_visitor_id_label_key) );
                    if (idLabelPref != null) {
                        idLabelPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object newValue) {
                                // The label is saved exactly as typed; applyServiceProperties
                                // falls back to the default label only when the key is absent.
                                ServicePreferencesFragment.this.saveProperty("idLabel", newValue);
                                return true;
                            }
                        });

                        idLabelPref.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                            @Override
                            public void onBindEditText(EditText editText) {
                                editText.setSingleLine();
                            }
                        });
                    }
                }

                {
                    idTypePref = (ListPreference)findPreference( getString(R.string.pref_visitor_id_type_key) );
                    if (idTypePref != null) {
                        idTypePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object newValue) {
                                // Stored as a Long because applyServiceProperties reads
                                // idValidation with a Long cast and uses it as an index into
                                // R.array.id_input_type.
                                ServicePreferencesFragment.this.saveProperty("idValidation", Long.valueOf((String)newValue));
                                return true;
                            }
                        });
                    }
                }

                {
                    idMaxLengthPref = findPreference( getString(R.string.pref_service_id_max_length_key) );
                    if (idMaxLengthPref != null) {
                        idMaxLengthPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                // The length dialog edits both bounds; its answer is saved in
                                // onActivityResult under idMaxLength and idMinLength.
                                EditIdLengthDialog.showFor(ServicePreferencesFragment.this, ServicePreferencesFragment.this.servicePrefix);

                                return true;
                            }
                        });
                    }
                }

                {
                    visitorInfoPref = (ListPreference)findPreference( getString(R.string.pref_visitor_info_at_call_key) );
                    if (visitorInfoPref != null) {
                        visitorInfoPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object newValue) {
                                // Also parsed to Long for the same cast and index use in
                                // applyServiceProperties, here into
                                // R.array.visitor_info_at_call_entries.
                                ServicePreferencesFragment.this.saveProperty("visitorInfoAtCall", Long.valueOf((String)newValue));
                                return true;
                            }
                        });
                    }
                }

                forwardingPref = findPreference( getString(R.string.pref_transfer_visitor_enabled_key) );
                if (forwardingPref != null) {
                    forwardingPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            boolean result = true;

                            // Forwarding needs premium: without it the subscription dialog opens,
                            // if an activity is attached, and the click reports false.
                            boolean forwardingEnabled = UserDataStore.getLocalStore().isPremium();
                            if (forwardingEnabled) {
                                ArrayList<ChainedServiceItem> serviceItems = getCandidateServices();
                                // The dialog opens only when at least one other named service can
                                // be chained; otherwise a toast explains there is nothing to
                                // forward to.
                                if (serviceItems.size() > 0) {
                                    ChainedServicesDialog.show(ServicePreferencesFragment.this,
                                            ServicePreferencesFragment.this.servicePrefix, serviceItems, addingMode);
                                } else {
                                    Toast.makeText(ServicePreferencesFragment.this.requireContext(), R.string.no_services_to_forward_to, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Activity activity = ServicePreferencesFragment.this.getActivity();
                                if (activity != null) {
                                    SubscriptionDialog.show((AppCompatActivity) activity);
                                }
                                result = false;
                            }

                            return result;
                        }
                    });
                }

                // Filled in last, after every preference field has been looked up, because
                // applyServiceProperties uses those fields without null checks. Adding mode shows
                // the draft; editing mode shows the stored data for the prefix and leaves the XML
                // values when the prefix is unknown.
                if (this.addingMode) {
                    applyServiceProperties(serviceProperties);
                } else {
                    Map<String, Map<String, Object>> checkInWindowsData = UserDataStore.instance.getServicesData();
                    if (checkInWindowsData != null) {
                        Map<String, Object> serviceData = checkInWindowsData.get(servicePrefix);
                        if (serviceData != null) {
                            applyServiceProperties(serviceData);
                        }
                    }


                    // Delete and clear only make sense for a stored service, so they are wired
                    // only in editing mode.
                    Preference deletePref = findPreference( getString(R.string.pref_delete_service_key) );
                    if (deletePref != null) {
                        deletePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                confirmDeleteService(servicePrefix);

                                return true;
                            }
                        });
                    }

                    Preference clearPref = findPreference( getString(R.string.pref_clear_service_key) );
                    if (clearPref != null) {
                        clearPref.setOnPreferenceClickListener( preference -> confirmClearService(preference));

                        // The clear answer comes back under confirmation_dialog_request_key, and
                        // onClearConfirmed starts the clear task when it is positive.
                        activity.getSupportFragmentManager().setFragmentResultListener("confirmation_dialog_request_key", activity,
                                (requestKey, result) -> onClearConfirmed(requestKey, result) );
                    }
                }

                }
            }

            // Runs in both modes, even when the setup above was skipped; the pending state drives
            // the activity's overlay and progress bar through onStateChanged.
            viewModel.getPendingState().observe(activity, state -> {
                onStateChanged(activity, state);
            } );
        }

        private boolean editServiceToken(Preference preference) {
            EditTurnDialog.showEditTokenDialog(requireActivity(), this.servicePrefix);
            return true;
        }

        private boolean editVisitorToken(Preference preference) {
            EditTurnDialog.showEditCustomerTurnDialog(requireActivity(), this.servicePrefix);
            return true;
        }

        private boolean startIdCodeScan(ServicePreferencesActivity activity, Preference preference) {
            OptionsDialogFragment.Builder builder = new OptionsDialogFragment.Builder(activity);

            // Preselects the current idCodeScan value, falling back to idCodeScanDefault when the
            // draft or the store has none.
            builder.setTitle(R.string.scan_check_in_id_code).setRequestKey("scan_check_in_id_rk")
                    .setPositiveButton(android.R.string.ok)
                    .setItems(R.array.scan_check_in_id_options_items)
                    .setSelectedItem( this.getPropertyValue("idCodeScan", UserDataStore.idCodeScanDefault).intValue() );
            builder.build().show();

            return true;
        }

        private void onScanResult(String requestKey, Bundle result) {
            // Only an OK result is saved. The index is widened to long because
            // applyServiceProperties casts idCodeScan to Long, and an Integer in the draft would
            // fail that cast.
            if ( result.getInt("result_code") == Activity.RESULT_OK ) {
                int option = result.getInt(OptionsDialogFragment.selectedItemKey);
                this.saveProperty("idCodeScan", (long)option);
            }
        }

        private boolean onVisitorIdMessageChanged(Preference preference, Object newValue) {
            // The saved message has surrounding spaces trimmed; returning true lets the preference
            // accept the edit.
            String value = String.valueOf(newValue).trim();
            this.saveProperty("idMessage", value);

            return true;
        }

        private boolean onKioskButtonChanged(Preference preference, Object newValue) {
            // The switch value is saved as the Boolean it arrives as, matching the Boolean cast in
            // applyServiceProperties.
            this.saveProperty("showAtKiosk", newValue);
            return true;
        }

        private boolean confirmClearService(Preference preference) {
            // Shows a cancel/clear confirmation with an explanation; the result arrives in
            // onClearConfirmed.
            OptionsDialogFragment.Builder builder = new OptionsDialogFragment.Builder((AppCompatActivity) requireActivity());

            builder.setTitle(R.string.clear_service)
                    .setMessage(R.string.clear_service_explanation)
                    .setNegativeButton(android.R.string.cancel)
                    .setPositiveButton(R.string.clear);
            builder.build().show();

            return true;
        }

        private void onClearConfirmed(String requestKey, Bundle result) {
            int status = result.getInt("result_code");
            String.valueOf(status);

            // Only an OK result starts the clear; the view model runs it for this prefix and
            // reports its progress through the pending state observed in onCreate.
            if (status == Activity.RESULT_OK) {
                viewModel.startTask(this.servicePrefix);
            }
        }


        /**
         * Maps view model states onto the activity: status 1 shows the overlay and progress bar,
         * status 2 hides them, and any other value changes nothing.
         */
        private static void onStateChanged(ServicePreferencesActivity activity, Integer status) {
            switch (status) {
                case 1:
                    activity.setProgressHidden(false);
                    break;

                case 2:
                    activity.setProgressHidden(true);
                    break;
            }
        }

        private PreferenceCategory statusCategory;


        private EditTextPreference namePref;
        private Preference prefixPref;
        private Preference colorPref;
        private EditTextPreference idLabelPref;
        private EditTextPreference idMessagePref;
        private DropDownCheckInPreference checkInMethodPref;
        private SwitchPreferenceCompat kioskSwitch;
        private Preference kioskButtonTextPref;
        private ListPreference idTypePref;
        private Preference idMaxLengthPref;
        private ListPreference visitorInfoPref;
        private Preference idCodeScanPref;

        /**
         * Clears savingService first so servicesCallback resumes its checks, then reports either
         * the prefix on success or the could-not-be-added text on failure; the activity reads
         * message in both cases.
         */
        private void onServiceSaved(final Callback<ServiceResult> callback, Task<?> result) {
            savingService = false;

            if (result.isSuccessful()) {
                callback.call(new ServiceResult(false, servicePrefix));
            } else {
                callback.call( new ServiceResult(true, getString(R.string.service_could_not_be_added)) );
            }
        }

        /**
         * Redraws the preferences from a service map and fills in defaults for missing keys.
         * Numeric values must be Long, since they are read with Long casts and used as indexes
         * into string arrays.
         */
        private void applyServiceProperties(Map<String, Object> serviceData) {
            Activity activity = getActivity();

            String name = (String) serviceData.get("name");
            {
                // A missing or empty name clears the field and shows the undefined text as the
                // summary.
                if (name != null && name.length() > 0) {
                    namePref.setText(name);
                    namePref.setSummary(name);
                } else {
                    namePref.setText(null);
                    namePref.setSummary(getString(R.string.undefined));
                }
            }

            String colorHex = (String) serviceData.get("color");
            // The icon is changed only when the map has a color, so without one the preference
            // keeps whatever icon it had.
            if (colorHex != null) {
                GradientDrawable colorDrawable = AppUtils.createColorDrawable(requireContext());
                if (colorDrawable != null) {
                    colorDrawable.setColor( Color.parseColor(colorHex) );
                    colorPref.setIcon(colorDrawable);
                }
            }

            prefixPref.setSummary(servicePrefix);

            // Token summaries depend on the counters, so they are refreshed through the same
            // callback the store triggers; that callback returns early when the prefix is not yet
            // stored, as in adding mode.
            this.countersCallback.call(null);

            Long checkInOption = (Long) serviceData.get("checkInMethod");
            if (checkInOption == null) {
                checkInOption = UserDataStore.checkInWindow;
            }
            // Check-in levels are ordered: above 0 means some check-in, above 1 enables the ID
            // options, and above 2 also enables the visitor info option. For example, option 2
            // enables the kiosk switch and the ID settings but leaves visitorInfoPref disabled.
            boolean canCheckIn = checkInOption > 0L;
            boolean advancedCheckIn = checkInOption > 1L;

            Boolean showAtKiosk = (Boolean)serviceData.get("showAtKiosk");
            // A missing showAtKiosk counts as shown.
            boolean showAtKioskValue = showAtKiosk == null || showAtKiosk;

            {
                // The stored number is used directly as the list index and as the index of its
                // summary in R.array.check_in_methods.
                checkInMethodPref.setValueIndex(checkInOption.intValue());
                checkInMethodPref.setSummary( getResources().getStringArray(R.array.check_in_methods)[checkInOption.intValue()] );

                kioskSwitch.setEnabled(canCheckIn);
                // With check-in off the switch is disabled and shown unchecked, whatever flag is
                // stored.
                kioskSwitch.setChecked(canCheckIn && showAtKioskValue);
                kioskSwitch.setSummary(canCheckIn && showAtKioskValue? R.string.visible : R.string.hidden);

                // The button text setting needs both some check-in and the kiosk button shown.
                kioskButtonTextPref.setEnabled(checkInOption > 0L && showAtKioskValue);

                idLabelPref.setEnabled(advancedCheckIn);
                idMessagePref.setEnabled(advancedCheckIn);
                idTypePref.setEnabled(advancedCheckIn);
                idMaxLengthPref.setEnabled(advancedCheckIn);
                visitorInfoPref.setEnabled(checkInOption > 2L);
                idCodeScanPref.setEnabled(advancedCheckIn);


                String idMessage = (String) serviceData.get("idMessage");
                if (idMessage == null) {
                    idMessage = getResources().getString(R.string.visitor_id_message_default);
                }
                idMessagePref.setText(idMessage);
                idMessagePref.setSummary(idMessage);

                Long idScanOption = (Long) serviceData.get("idCodeScan");
                if (idScanOption == null) {
                    idScanOption = UserDataStore.idCodeScanDefault;
                }
                // The scan summary is only shown when the ID options are active; otherwise it is
                // cleared.
                idCodeScanPref.setSummary( advancedCheckIn?
                        getResources().getStringArray(R.array.scan_check_in_id_options_items)[idScanOption.intValue()] : null );
                // A true argument disables the preferences that depend on this one, so they turn
                // off while scanning is set to off.
                idCodeScanPref.notifyDependencyChange(idScanOption.equals(UserDataStore.idCodeScanOff));

                // Exactly one of the two token preferences is visible: the called-token one when
                // check-in is off, the visitor-token one otherwise.
                tokenPref.setVisible(checkInOption.equals(UserDataStore.checkInOff));
                visitorTokenPref.setVisible(checkInOption > UserDataStore.checkInOff);

                String idLabel = (String)serviceData.get("idLabel");
                {
                    if (idLabel == null) {
                        idLabel = getString(R.string.service_id_label_default);
                    }

                    idLabelPref.setText(idLabel);
                    idLabelPref.setSummary(idLabel);
                }

                Long idValidation = (Long)serviceData.get("idValidation");
                // Missing validation and visitor info values fall back to index 0 of their lists.
                if (idValidation == null) { idValidation = 0L; }
                {
                    idTypePref.setValueIndex(idValidation.intValue());
                    idTypePref.setSummary(getResources().getStringArray(R.array.id_input_type)[idValidation.intValue()]);
                }

                Long idMaxLength = (Long)serviceData.get("idMaxLength");
                if (idMaxLength == null) {
                    idMaxLength = UserDataStore.idMaxLengthDefault;
                }

                Long idMinLength = (Long)serviceData.get("idMinLength");
                if (idMinLength == null) {
                    idMinLength = UserDataStore.idMinLengthDefault;
                }

                // Equal bounds read as an exact length: min 6 and max 6 give the exactly-6 text,
                // while min 4 and max 8 give the between-4-and-8 text.
                String idLength = idMaxLength.equals(idMinLength)?
                        getString(R.string.exactly_n_characters_long, idMaxLength)
                            : getString(R.string.between_n_and_n_characters_long, idMinLength, idMaxLength);

                idMaxLengthPref.setSummary(idLength);

                Long visitorInfo = (Long)serviceData.get("visitorInfoAtCall");
                if (visitorInfo == null) { visitorInfo = 0L; }
                visitorInfoPref.setValueIndex(visitorInfo.intValue());
                visitorInfoPref.setSummary(getResources().getStringArray(R.array.visitor_info_at_call_entries)[visitorInfo.intValue()]);

                // Forwarding is disabled when check-in is off.
                forwardingPref.setEnabled( ! checkInOption.equals(UserDataStore.checkInOff) );

                if (activity != null) {
                    List<String> enabledList = UserDataStore.instance.getChainedServices(servicePrefix);
                    int enabledCount = enabledList.size();

                    // The summary counts chained services with a plural string, e.g. two chained
                    // services choose the plural form with 2; with none it shows the no-chained
                    // text.
                    if (enabledCount > 0) {
                        forwardingPref.setSummary(activity.getResources()
                                .getQuantityString(R.plurals.number_of_chained_services, enabledCount, enabledCount) );
                    } else {
                        forwardingPref.setSummary(R.string.no_chained_services);
                    }
                }
            }
        }

        /**
         * Lists each service from the check-in windows map other than this one that has a name,
         * flagging it enabled when it is already in this service's chained list; the chained
         * services dialog edits those flags.
         */
        ArrayList<ChainedServiceItem> getCandidateServices() {
            ArrayList<ChainedServiceItem> result = new ArrayList<>();

            List<String> enabledList = UserDataStore.instance.getChainedServices(this.servicePrefix);

            Map<String, Map<String, Object>> checkInWindows = UserDataStore.instance.getCheckInWindows();
            for (Map.Entry<String, Map<String, Object>> entry : checkInWindows.entrySet()) {
                String serviceId = entry.getKey();
                Map<String, Object> serviceData = entry.getValue();

                String name = (String)serviceData.get("name");
                int color = UserDataStore.instance.getServiceColor(serviceId);

                if (!serviceId.equals(this.servicePrefix) && name != null) {
                    result.add( new ChainedServiceItem(serviceId, name, color, enabledList.contains(serviceId)) );
                }
            }

            return result;
        }

        @SuppressWarnings("unchecked")
        <T> T getPropertyValue(String key, T defaultValue) {
            if (this.addingMode) {
                if (this.serviceProperties.containsKey(key)) {
                    return (T)this.serviceProperties.get(key);
                }

            } else {
                UserDataStore userDataStore = UserDataStore.instance;
                if (userDataStore != null) {
                    return userDataStore.getServiceValue(this.servicePrefix, key, defaultValue);
                }
            }

            return defaultValue;
        }


        Task<Void> saveProperty(String key, Object value) {
            // In adding mode, or with no store instance, the returned task is already successful,
            // so listeners chained on it run straight away.
            Task<Void> result = Tasks.forResult(null);

            if (this.addingMode) {
                serviceProperties.put(key, value);
                // Adding mode updates the draft and redraws at once; in editing mode the screen is
                // redrawn only when the store reports the change through propertiesCallback.
                applyServiceProperties(serviceProperties);

            } else {
                UserDataStore userDataStore = UserDataStore.instance;
                if (userDataStore != null) {
                    result = userDataStore.setServiceField(this.servicePrefix, key, value);
                }
            }

            return result;
        }


        /**
         * Only the name is checked before saving; an empty or missing name reports an error at
         * once without touching the store. Otherwise savingService is raised and the outcome
         * reaches onServiceSaved. With no store instance the callback is not called.
         */
        void saveService(final Callback<ServiceResult> callback) {
            String name = (String)serviceProperties.get("name");
            if (name == null || name.length() == 0) {
                callback.call( new ServiceResult(true, getString(R.string.service_name_empty)) );

            } else {
                UserDataStore userDataStore = UserDataStore.instance;
                if (userDataStore != null) {
                    savingService = true;

                    userDataStore.addService(this.servicePrefix, serviceProperties)
                            .addOnCompleteListener(requireActivity(), task -> onServiceSaved(callback, task));
                }
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == 187 && data != null) {
                String preferenceKey = data.getStringExtra("preference");
                Long selectedOption = data.getLongExtra("selected_option", -1L);
                // -1 marks a missing selected option, so the store option is set only when both a
                // preference key and a real value are present.
                if (UserDataStore.instance != null && preferenceKey != null && selectedOption.longValue() != -1L) {
                    UserDataStore.instance.setOption(preferenceKey, selectedOption);
                }
            } else if (requestCode == 86369 && data != null) {
                // Both bounds are saved together, each falling back to the store default when its
                // extra is absent.
                Long idMaxLength = data.getLongExtra("idMaxLength", UserDataStore.idMaxLengthDefault);
                Long idMinLength = data.getLongExtra("idMinLength", UserDataStore.idMinLengthDefault);
                saveProperty("idMaxLength", idMaxLength);
                saveProperty("idMinLength", idMinLength);
            } else if (requestCode == 86370 && data != null) {
                // A missing useNameInButton extra falls back to UserDataStore.trueValue; both
                // texts are saved as received, including null.
                boolean useNameInButton = data.getBooleanExtra("useNameInButton",
                        UserDataStore.trueValue);
                String buttonTitle = data.getStringExtra("buttonTitle");
                String buttonCaption = data.getStringExtra("buttonCaption");
                saveProperty("useNameInButton", useNameInButton);
                saveProperty("buttonTitle", buttonTitle);
                saveProperty("buttonCaption", buttonCaption);
            } else if (requestCode == 221) {
                final String newPrefix = data.getStringExtra("extra_service_prefix");
                if (prefixPref != null && newPrefix != null && !servicePrefix.equals(newPrefix)) {
                    // A draft prefix is simply replaced, since nothing in the store uses it yet.
                    if (addingMode) {
                        servicePrefix = newPrefix;
                        prefixPref.setSummary(newPrefix);
                    } else {
                        // Stop listening to service list changes while the prefix is being renamed
                        UserDataStore.instance.removeServicesCallback(servicesCallback);
                        // On success the properties callback moves from the old prefix to the new
                        // one; the services callback is added back whatever the outcome, restoring
                        // the listening stopped above.
                        UserDataStore.instance.renameServiceKey(servicePrefix, newPrefix, new Callback<Boolean>() {
                            @Override
                            public void call(Boolean success) {
                                if (success) {
                                    UserDataStore.instance.removeServiceCallback(propertiesCallback);
                                    servicePrefix = newPrefix;
                                    prefixPref.setSummary(newPrefix);
                                    UserDataStore.instance.addServiceCallback(servicePrefix, propertiesCallback);
                                }
                                UserDataStore.instance.addServicesCallback(servicesCallback);
                            }
                        });
                    }
                }
            } else if (requestCode == ChainedServicesDialog.requestCode) {
                ArrayList<ChainedServiceItem> candidates = data.getParcelableArrayListExtra("candidate_services");
                if (candidates != null) {
                    LinkedList<String> chainedPrefixes = new LinkedList<>();
                    for (ChainedServiceItem item : candidates) {
                        // The service's own prefix is skipped and the enabled ids are joined with
                        // commas, e.g. enabled B and C give "B,C"; an empty selection stores an
                        // empty string.
                        if (item.isEnabled() && !item.getServiceId().equals(servicePrefix)) {
                            chainedPrefixes.add(item.getServiceId());
                        }
                    }
                    saveProperty("chainedServices", TextUtils.join(",", chainedPrefixes));
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }

        @Override
        public void onResume() {
            super.onResume();

            if (UserDataStore.instance != null) {
                if ( ! addingMode ) {
                    UserDataStore.instance.addServiceCallback(this.servicePrefix, this.propertiesCallback);
                    UserDataStore.instance.addCountersCallback(this.countersCallback);
                }

                UserDataStore.instance.addServicesCallback(this.servicesCallback);
            }
        }

        @Override
        public void onPause() {
            UserDataStore userDataStore = UserDataStore.instance;
            if (userDataStore != null) {
                if ( ! addingMode ) {
                    userDataStore.removeServiceCallback( this.propertiesCallback );
                    userDataStore.removeCountersCallback( this.countersCallback );
                }

                userDataStore.removeServicesCallback(this.servicesCallback);
            }

            super.onPause();
        }

        @Override
        public void onStart() {
            super.onStart();

            final Preference forwardingPreference = findPreference( getString(R.string.pref_transfer_visitor_enabled_key) );

            // onStart runs on every return to the screen, so the previous callback is removed
            // first; otherwise one more callback would be registered each time.
            if (this.loading != null) {
                UserDataStore.getLocalStore().removeCallback(this.loading);
            }
            loading = new Callback<Void>() {

                @Override
                public void call(Void externalObject) {
                    boolean forwardingEnabled = UserDataStore.getLocalStore().isPremium();

                    if (forwardingPreference != null) {
                        // The plain icon marks forwarding as available, the premium icon marks it
                        // as locked.
                        forwardingPreference.setIcon(forwardingEnabled? R.drawable.ic_pref_forwarding :
                                R.drawable.ic_pref_forwarding_premium);

                    }
                }
            };

            UserDataStore.getLocalStore().addCallback(this.loading);

            if (this.popupCheckIn) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The flag and the preference are checked again when the 750 ms delay
                        // ends, right before the check-in method preference is refreshed.
                        if (ServicePreferencesFragment.this.popupCheckIn && checkInMethodPref != null) {
                            checkInMethodPref.refresh();
                        }
                    }
                }, 750);
            }
        }

        @Override
        public void onStop() {
            UserDataStore userDataStore = UserDataStore.instance;

            super.onStop();
        }

        @Override
        public void onDestroy() {
            // Removes the last loading callback, but only when the store and its local store still
            // exist.
            if (UserDataStore.instance != null && UserDataStore.getLocalStore() != null) {
                UserDataStore.getLocalStore().removeCallback(this.loading);
            }

            super.onDestroy();
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        }

        // Refreshes the last called and last issued token summaries
        private final Callback<Void> countersCallback = new Callback<Void>() {
            @Override public void call(Void externalObject) {

                Map<String, Map<String, Object>> servicesData = UserDataStore.instance.getServicesData();
                // Nothing is shown for a prefix the store does not hold yet, as in adding mode.
                if (servicesData == null || ! servicesData.containsKey(ServicePreferencesFragment.this.servicePrefix)) { return; }

                Map<String, Object> serviceData = servicesData.get(ServicePreferencesFragment.this.servicePrefix);
                if (serviceData == null) { return; }

                // A missing method defaults to window, like in applyServiceProperties, so the same
                // token preference ends up visible.
                Long checkInOption = (Long)serviceData.get("checkInMethod");
                if (checkInOption == null) {
                    checkInOption = UserDataStore.checkInWindow;
                }

                if (tokenPref != null) {
                    // The last called number is shown only when check-in is off; a missing counter
                    // or -1 shows the no-number-called text instead.
                    if ( ! checkInOption.equals(UserDataStore.checkInOff) ) {
                        tokenPref.setVisible(false);
                    } else {
                        String lastCalledToken;

                        Map<String, Long> tokens = UserDataStore.instance.getServiceCounters();
                        if ( tokens.containsKey( ServicePreferencesFragment.this.servicePrefix) ) {
                            Long tokenNumber = tokens.get( ServicePreferencesFragment.this.servicePrefix);
                            if (tokenNumber != null && ! tokenNumber.equals(-1L)) {
                                lastCalledToken = AppUtils.formatToken(tokenNumber,
                                        UserDataStore.instance.getTurnDigits(), requireContext())[0];
                                // Numbers above the store's maximum turn number get the full
                                // number shown next to the formatted token.
                                if (tokenNumber > UserDataStore.instance.getMaxTurnNumber()) {
                                    lastCalledToken = getString(R.string.formatted_and_full_token, lastCalledToken, tokenNumber);
                                }
                            } else {
                                lastCalledToken = getString(R.string.no_number_called);
                            }
                        } else {
                            lastCalledToken = getString(R.string.no_number_called);
                        }

                        tokenPref.setSummary(lastCalledToken);
                        tokenPref.setVisible(true);
                    }
                }

                if (visitorTokenPref != null) {
                    // The last issued number is shown only when check-in is on; a missing counter
                    // or -1 shows the no-number-issued text.
                    if ( checkInOption.equals(UserDataStore.checkInOff) ) {
                        visitorTokenPref.setVisible(false);
                    } else {
                        String lastIssuedToken;

                        Map<String, Long> tokens = UserDataStore.instance.getCustomerCounters();
                        if ( tokens.containsKey( ServicePreferencesFragment.this.servicePrefix) ) {
                            Long tokenNumber = tokens.get( ServicePreferencesFragment.this.servicePrefix);
                            if (! tokenNumber.equals(-1L)) {
                                lastIssuedToken = AppUtils.formatToken(tokenNumber,
                                        UserDataStore.instance.getTurnDigits(), requireContext())[0];
                                if (tokenNumber > UserDataStore.instance.getMaxTurnNumber()) {
                                    lastIssuedToken = getString(R.string.formatted_and_full_token,
                                            lastIssuedToken, tokenNumber);
                                }
                            } else {
                                lastIssuedToken = getString(R.string.no_number_issued);
                            }
                        } else {
                            lastIssuedToken = getString(R.string.no_number_issued);
                        }

                        visitorTokenPref.setSummary(lastIssuedToken);
                        visitorTokenPref.setVisible(true);
                    }
                }
            }
        };

        void confirmDeleteService(String servicePrefix) {
            // The service's name is put into the HTML confirmation text, so the user sees which
            // service will go.
            Spanned message = Html.fromHtml(String.format(getResources().getString(R.string.confirm_delete_service),
                    UserDataStore.instance.getServiceNameMap().get(servicePrefix) ));

            final String _servicePrefix = servicePrefix;
            AppUtils.showConfirmation(getContext(), message, android.R.string.yes, android.R.string.cancel,
                    new Callback<Boolean>() {
                        @Override
                        public void call(Boolean externalObject) {
                            // On yes, a progress dialog stays up while the store deletes the
                            // service; once deletion reports back, the dialog is dismissed unless
                            // the activity is already finishing, and the activity is closed.
                            if (externalObject && UserDataStore.instance != null ) {

                                final ProgressDialog progress
                                        = ProgressDialog.show(getActivity(), getResources().getString(R.string._services),
                                        getResources().getString(R.string.deleting_service));

                                UserDataStore.instance.deleteService(_servicePrefix, new Callback<Map<String, Object>>() {
                                    @Override
                                    public void call(Map<String, Object> externalObject) {
                                        Activity activity = getActivity();
                                        if (activity != null) {
                                            if ( ! activity.isFinishing() ) {
                                                progress.dismiss();
                                            }

                                            activity.finish();
                                        }
                                    }
                                });
                            }
                        }
                    }
            );
        }

    }

    /**
     * Outcome of saveService: error false carries the new prefix in message, error true carries
     * the text to show the user.
     */
    static class ServiceResult {
        boolean error = false;
        String message = null;

        ServiceResult(boolean error, String message) {
            this.error = error;
            this.message = message;
        }
    }
}
