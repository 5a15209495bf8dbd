/*
 * Shows a display-settings screen whose preference values are read from and written to
 * UserDataStore instead of the default shared preferences. The nested fragment installs a custom
 * PreferenceDataStore before inflating the preference XML. It then attaches click handlers that
 * open color pickers, number pickers and voice dialogs; their results come back through
 * onActivityResult, keyed by request code, and are written to the store. Three switches are forced
 * to false for users without premium access. Two callbacks keep the screen current: an options
 * callback, registered between onResume and onPause, and a local-store callback, registered
 * between onStart and onStop, which also swaps the premium icons.
 */
package ar.com.soltator.ezturnscast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceDataStore;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreferenceCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import ar.com.soltator.ezturnscast.utils.AppUtils;
import ar.com.soltator.ezturnscast.utils.UserDataStore;
import app.printing.Callback;
import app.dialogs.ConfirmDialogFragment;
import app.dialogs.NumberPickerDialog;
import app.dialogs.ResizePanelsFragment;
import app.dialogs.SubscriptionDialog;
import app.dialogs.VoiceLanguagesDialog;
import dialogs.VoiceMessageDialog;
import markers.AppDialogMarker;
import app.progress.TaskStatusViewModel;
import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Hosts DisplaySettingsFragment as the whole content view and adds an Up arrow that closes the
 * screen.
 */
public class DisplaySettingsActivity extends SplashGateActivity implements AppDialogMarker {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.display_settings);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Adds the fragment only on a fresh start, because after recreation the fragment manager
        // restores the fragment under the same tag; replacing it again would discard the restored
        // instance.
        if (savedInstanceState == null) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("display_settings_fragment");
            if (fragment == null) {
                fragment = new DisplaySettingsFragment();
            }

            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(android.R.id.content, fragment, "display_settings_fragment");
            transaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Only the action bar's home/Up item is handled here, by finishing the activity; every
        // other item goes to the superclass.
        if (itemId != android.R.id.home) return super.onOptionsItemSelected(item);
        finish();
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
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
     * Its lifecycle order matters. onCreate builds the defaults and overrides, installs the data
     * store, inflates the XML and wires the handlers. onStart and onResume then register the two
     * store callbacks that refresh the screen, and onPause and onStop remove them in reverse.
     */
    public static class DisplaySettingsFragment extends PreferenceFragmentCompat {

        // Values forced on these preferences while the user has no premium access
        Map<String, Object> premiumOverrides = new HashMap<>();
        /**
         * Used only to start the default voice-audio check when voice playback is switched on with
         * audio missing.
         */
        private TaskStatusViewModel settingsViewModel;
        private SwitchPreferenceCompat voicePlaybackPreference;
        /**
         * Fallback values keyed by preference key, filled in onCreate; getString,
         * getPreferenceValue and the switch refresh read it when the store has no entry for a key.
         */
        private Map<String, Object> defaultValues;
        /**
         * Created in onStart and removed in onStop, so the same instance must be kept between
         * those two calls to unregister it.
         */
        private Callback<Void> preferenceRefreshCallback;
        /**
         * Display labels for the row-height choices; the store keeps only an index into this
         * array.
         */
        private String[] rowHeightEntries;

        // Reads and writes the preferences through the user's stored settings
        PreferenceDataStore preferenceDataStore = new PreferenceDataStore() {
            // A premium-gated key read by a non-premium user returns its override, which is false
            // for all three gated keys, whatever is stored. Any other key returns the stored value
            // when it is a Boolean, otherwise the caller's default.
            @Override
            public boolean getBoolean(String key, boolean defValue) {
                if (!UserDataStore.getLocalStore().isPremium() &&
                        premiumOverrides.containsKey(key)) {
                    defValue = (Boolean) premiumOverrides.get(key);
                } else {
                    Object value = UserDataStore.instance.getOptionsData().get(key);
                    if (value != null && value instanceof Boolean) {
                        defValue = (Boolean) value;
                    }
                }
                return defValue;
            }

            // Integers are not redirected, so this falls through to the base PreferenceDataStore
            // behavior.
            @Override
            public int getInt(String key, int defaultValue) {
                return super.getInt(key, defaultValue);
            }

            // Tries the stored option first, then the built-in default. A String is returned as
            // is, and a Long or Integer becomes its decimal text (for example 4L gives "4"), which
            // is how list preferences see their numeric values. Any other type, or no value at
            // all, returns the caller's default.
            @Override
            public String getString(String key, String defValue) {
                Object value = UserDataStore.instance.getOptionsData().get(key);
                if (value == null) {
                    value = defaultValues.get(key);
                }

                if (value instanceof String) {
                    defValue = (String) value;
                } else if (value instanceof Long || value instanceof Integer) {
                    defValue = String.valueOf(value);
                }
                return defValue;
            }

            // A non-premium user cannot store true for a gated key, because the override value
            // replaces whatever the switch tried to write.
            @Override
            public void putBoolean(String key, boolean value) {
                if (!UserDataStore.getLocalStore().isPremium() &&
                        premiumOverrides.containsKey(key)) {
                    value = (boolean) premiumOverrides.get(key);
                }
                UserDataStore.instance.setOption(key, value);
            }

            @Override
            public void putInt(String key, int value) {
                super.putInt(key, value);
            }

            // List preference entry values are stored as Long, so a list value such as "2" is
            // saved as 2L. Those entry values must therefore parse as numbers, or Long.valueOf
            // throws NumberFormatException. All other string preferences are stored as text.
            @Override
            public void putString(String key, String value) {
                Preference preference = findPreference(key);
                if (preference instanceof ListPreference) {
                    UserDataStore.instance.setOption(key, Long.valueOf(value));
                } else {
                    UserDataStore.instance.setOption(key, value);
                }
            }
        };
        /**
         * Any change to the stored options redraws the whole screen, so edits made by dialogs or
         * by other parts of the app show up here.
         */
        private final Callback<Map<String, Object>> settingsChangedCallback = new Callback<Map<String, Object>>() {
            @Override
            public void call(Map<String, Object> value) {
                refreshPreferences();
            }
        };

        /**
         * Each request code belongs to one dialog flow. 764896 comes from the row-height picker
         * and 6201 from the voice message dialog, both started below. Codes 187 and 44013 carry a
         * list choice and the panel widths in their extras. Unknown codes go to the superclass.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == 187 && data != null) {
                String preference = data.getStringExtra("preference");
                Long selectedOption = data.getLongExtra("selected_option", -1L);
                // A missing extra comes back as -1, so nothing is stored unless both a preference
                // key and a real option were returned.
                if (UserDataStore.instance != null && preference != null && selectedOption != -1L) {
                    UserDataStore.instance.setOption(preference, selectedOption);
                }

            } else if (requestCode == 44013) {
                // The panel widths are fractions; if an extra is absent, 0.2 and 0.3 are used for
                // the left and right panels.
                float left = data.getFloatExtra("left_percent", 0.2F);
                float right = data.getFloatExtra("right_percent", 0.3F);
                if (UserDataStore.instance != null) {
                    UserDataStore.instance.setPanelWidths(left, right);
                }
            } else if (requestCode == 764896) {
                int row_height_index = data.getIntExtra("selected_number", -1);
                // An index of -1 means no number was selected, so the stored row height is left
                // unchanged.
                if (row_height_index != -1) {
                    UserDataStore.instance.setGlobalRowHeight(row_height_index);
                }
            } else if (requestCode == 6201) {
                // After the voice message dialog closes, playback is switched back off if the
                // message text is still empty, so it cannot stay enabled without a message.
                if (UserDataStore.instance != null) {
                    if (UserDataStore.instance.getVoiceMessageText().isEmpty()) {
                        voicePlaybackPreference.setChecked(false);
                    }
                }
            } else if (requestCode == 0) {
                // On RESULT_OK the voice message dialog opens under 6201, so its result comes back
                // to the branch above; any other result unchecks voice playback.
                if (resultCode == Activity.RESULT_OK) {
                    VoiceMessageDialog.Companion.show(this, 6201);
                } else {
                    voicePlaybackPreference.setChecked(false);
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FragmentActivity lifecycleActivity = getActivity();
            // Without an activity or a loaded UserDataStore the fragment stops here, so no data
            // store is installed, no preferences are inflated and defaultValues stays null.
            if (lifecycleActivity == null || UserDataStore.instance == null) return;

            settingsViewModel = new ViewModelProvider(this).get(TaskStatusViewModel.class);

            // Defaults and premium overrides must exist before the data store is installed and the
            // XML is inflated, because inflation reads initial values through getBoolean and
            // getString, which use both maps.
            defaultValues = buildDefaultValues();
            premiumOverrides.put(getString(R.string.pref_call_history_key), false);
            premiumOverrides.put(getString(R.string.pref_show_waiting_list_key), false);
            premiumOverrides.put(getString(R.string.pref_voice_playback_key), false);

            rowHeightEntries = getResources().getStringArray(R.array.row_height_entries);
            // Installing the data store before addPreferencesFromResource makes every inflated
            // preference read and write through the anonymous store above rather than shared
            // preferences.
            getPreferenceManager().setPreferenceDataStore(preferenceDataStore);
            addPreferencesFromResource(R.xml.display_preferences);

            // Each gated preference gets a change listener bound to its own override entry. A
            // change is accepted when there is no local store, the user is premium, or the new
            // value equals the override. A non-premium user can therefore switch a gated feature
            // off but not on; turning it on is rejected and the subscription dialog opens.
            for (final Map.Entry<String, Object> entry : premiumOverrides.entrySet()) {
                Preference preference = findPreference(entry.getKey());
                if (preference != null) {
                    preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            boolean result = UserDataStore.getLocalStore() == null || UserDataStore.getLocalStore().isPremium() || entry.getValue().equals(newValue);
                            if (!result) {
                                FragmentActivity lifecycleActivity = getActivity();
                                if (lifecycleActivity != null)
                                    SubscriptionDialog.show((AppCompatActivity) lifecycleActivity);
                            }
                            return result;
                        }
                    });
                }
            }

            EditTextPreference callListTitlePreference = (EditTextPreference) findPreference(getString(R.string.pref_call_list_title_key));
            if (callListTitlePreference != null) {
                // The list-title edit dialog is limited to a single line of text.
                callListTitlePreference.setOnBindEditTextListener(text -> forceSingleLineCallTitle(text));
            }

            EditTextPreference waitingListTitlePreference = (EditTextPreference) findPreference(getString(R.string.pref_waiting_list_title_key));
            if (waitingListTitlePreference != null) {
                // The waiting-list title edit dialog is limited to a single line of text.
                waitingListTitlePreference.setOnBindEditTextListener(text -> forceSingleLineWaitingTitle(text));
            }

            Preference backgroundColorPreference = findPreference(getString(R.string.prefs_background_color_key));
            if (backgroundColorPreference != null) {
                // The icon is a swatch filled with the stored theme color. The stored value must
                // be a string Color.parseColor accepts, such as "#RRGGBB", or parsing throws.
                GradientDrawable drawableWithColor = AppUtils.createColorSwatch(requireContext());
                drawableWithColor.setColor(Color.parseColor(UserDataStore.instance.getThemeColor()));
                backgroundColorPreference.setIcon(drawableWithColor);
                backgroundColorPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(@NonNull Preference preference) {
                        AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(), Color.parseColor(UserDataStore.instance.getThemeColor()), new AmbilWarnaDialog.OnAmbilWarnaListener() {
                            @Override
                            public void onCancel(AmbilWarnaDialog dialog) {
                            }

                            @Override
                            public void onOk(AmbilWarnaDialog dialog, int color) {
                                // Masking drops the alpha byte and %06X zero-pads to six hex
                                // digits, so color 0xFF3366CC is stored as "#3366CC" and
                                // 0x80000010 as "#000010".
                                UserDataStore.instance.setThemeColor(String.format("#%06X", (0xFFFFFF & color)));
                            }
                        });
                        dialog.show();
                        return true;
                    }
                });
            }
            Preference fontColorPreference = findPreference(getString(R.string.prefs_font_color_key));
            if (fontColorPreference != null) {
                GradientDrawable drawableWithColor = AppUtils.createColorSwatch(requireContext());
                drawableWithColor.setColor(Color.parseColor(UserDataStore.instance.getFontColor()));
                fontColorPreference.setIcon(drawableWithColor);
                fontColorPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(@NonNull Preference preference) {
                        // The picker opens on the currently stored font color, and cancel leaves
                        // it unchanged.
                        AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(), Color.parseColor(UserDataStore.instance.getFontColor()), new AmbilWarnaDialog.OnAmbilWarnaListener() {
                            @Override
                            public void onCancel(AmbilWarnaDialog dialog) {
                            }

                            @Override
                            public void onOk(AmbilWarnaDialog dialog, int color) {
                                // Stored in the same six-digit "#RRGGBB" form as the theme color,
                                // so alpha is dropped here too.
                                UserDataStore.instance.setFontColor(String.format("#%06X", (0xFFFFFF & color)));
                            }
                        });
                        dialog.show();
                        return true;
                    }
                });
            }
            Preference resizePanelsPreference = findPreference(getString(R.string.prefs_resize_layout_key));
            if (resizePanelsPreference != null) {
                resizePanelsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(@NonNull Preference preference) {
                        if (UserDataStore.instance != null) {
                            float left = UserDataStore.instance.getPanelLeftWidthPercent();
                            float right = UserDataStore.instance.getPanelRightWidthPercent();
                            // The current left and right width fractions are passed in, and the
                            // new ones arrive as left_percent and right_percent in
                            // onActivityResult.
                            ResizePanelsFragment.showResizePanels(DisplaySettingsFragment.this, left, right);
                        }
                        return true;
                    }
                });
            }

            Preference rowsHeightPreference = findPreference(getString(R.string.prefs_row_height_key));
            if (rowsHeightPreference != null) {
                rowsHeightPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(@NonNull Preference preference) {
                        if (UserDataStore.instance != null) {
                            int index = UserDataStore.instance.getRowHeightIndex();
                            // Opens a picker over the row-height labels with the stored index
                            // preselected; the chosen index comes back under request code 764896.
                            NumberPickerDialog.showChoicePicker(DisplaySettingsFragment.this,
                                    getString(R.string.rows_height), index,
                                    new ArrayList<>(Arrays.asList(rowHeightEntries)), 764896);
                        }
                        return true;
                    }
                });
            }

            Preference voicePreferencesCategory = findPreference(getString(R.string.pref_synthetic_voice_category_key));
            if (voicePreferencesCategory != null) {
                // The synthetic voice category is always shown from here, whatever visibility the
                // XML gives it.
                voicePreferencesCategory.setVisible(true);
            }

            voicePlaybackPreference = (SwitchPreferenceCompat) findPreference(getString(R.string.pref_voice_playback_key));
            if (voicePlaybackPreference != null) {
                voicePlaybackPreference.setOnPreferenceClickListener(new androidx.preference.Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(@NonNull androidx.preference.Preference preference) {
                        // Only when the switch is checked: an unready voice setup starts the default check, and
                        // an empty message asks for confirmation with this fragment as target.
                        if (voicePlaybackPreference.isChecked() && UserDataStore.instance != null && UserDataStore.instance != null) {
                            // If the voice message or any service or window lacks audio, the view
                            // model's default check is started. The empty-message confirmation
                            // below is checked separately, so both can happen on one click.
                            if (!UserDataStore.instance.hasVoiceMessageAudio() ||
                                    !UserDataStore.instance.allServicesHaveAudio() || !UserDataStore.instance.allWindowsHaveAudio()) {
                                settingsViewModel.startDefaultCheck();
                            }
                            if (UserDataStore.instance.getVoiceMessageText().isEmpty()) {
                                ConfirmDialogFragment.showConfirmationWithTarget((AppCompatActivity) requireActivity(),
                                        getString(android.R.string.dialog_alert_title),
                                        getString(R.string.no_voice_message_hint),
                                        android.R.string.ok,
                                        android.R.string.cancel, DisplaySettingsFragment.this);
                            }
                        }
                        // Returning false leaves the click unconsumed, so the preference's normal
                        // click handling still runs after this listener.
                        return false;
                    }
                });
            }

            Preference voiceMessagePreference = findPreference(getString(R.string.pref_voice_message_key));
            if (voiceMessagePreference != null) {
                // Opens the voice message editor; its result comes back under 6201 and may turn
                // voice playback back off if the text is empty.
                voiceMessagePreference.setOnPreferenceClickListener(preference -> onVoiceMessageClick(preference));
            }
            Preference voiceLanguagePreference = findPreference(getString(R.string.pref_voice_language_key));
            if (voiceLanguagePreference != null) {
                voiceLanguagePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(@NonNull Preference preference) {
                        VoiceLanguagesDialog.show(requireActivity());
                        return true;
                    }
                });
            }

            // Despite the local name, this preference sends the turn-off-screens command after the
            // user confirms.
            Preference clearSlidesPreference = findPreference(getString(R.string.prefs_turnoffscreens_key));
            if (clearSlidesPreference != null) {
                clearSlidesPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(@NonNull Preference preference) {
                        AppUtils.showConfirmDialog(getActivity(), getString(R.string.confirm_turn_off),
                                R.string.turn_off, android.R.string.cancel, new Callback<Boolean>() {
                                    @Override
                                    public void call(Boolean value) {
                                        // Only a confirmed dialog sends the turn-off command with
                                        // a null argument and then closes the settings activity;
                                        // cancel does nothing.
                                        if (value) {
                                            if (UserDataStore.instance != null) {
                                                UserDataStore.instance.sendTurnOffScreen(null);
                                                getActivity().finish();
                                            }
                                        }
                                    }
                                });

                        return true;
                    }
                });
            }

        }

        /**
         * Built-in fallback values for preferences that have no stored option yet; numbers come
         * from integer resources and flags from boolean resources.
         */
        private Map<String, Object> buildDefaultValues() {

            Map<String, Object> defaultValues = new HashMap<>();

            defaultValues.put(getString(R.string.prefs_delay_between_slides_key), getResources().getInteger(R.integer.delay_between_slides_default));
            defaultValues.put(getString(R.string.prefs_turn_digits_key), getResources().getInteger(R.integer.turn_digits_default));
            defaultValues.put(getString(R.string.pref_call_list_title_key), "");
            defaultValues.put(getString(R.string.prefs_turn_view_key), getResources().getInteger(R.integer.turn_view_default));
            defaultValues.put(getString(R.string.pref_call_labels_location), getResources().getInteger(R.integer.calls_title_type_default));
            defaultValues.put(getString(R.string.pref_highlight_effect), getResources().getInteger(R.integer.call_highlight_effect_default));
            defaultValues.put(getString(R.string.pref_call_history_key), getResources().getBoolean(R.bool.call_history_default));
            defaultValues.put(getString(R.string.pref_show_only_windows_key), getResources().getBoolean(R.bool.show_only_windows_default));
            defaultValues.put(getString(R.string.prefs_turn_label_key), getResources().getString(R.string._turn));
            defaultValues.put(getString(R.string.prefs_window_label_key), getResources().getString(R.string._window));
            defaultValues.put(getString(R.string.pref_show_waiting_list_key), getResources().getBoolean(R.bool.show_waiting_list_default));
            defaultValues.put(getString(R.string.pref_waiting_list_title_key), getResources().getString(R.string.waiting_list));
            defaultValues.put(getString(R.string.pref_hide_forwarded_visitors_key), getResources().getBoolean(R.bool.hide_forwarded_visitors_default));
            defaultValues.put(getString(R.string.pref_weather_display_settings_key), getResources().getBoolean(R.bool.weather_display_default));
            defaultValues.put(getString(R.string.pref_call_sound_enabled_key), getResources().getBoolean(R.bool.call_sound_enabled));
            defaultValues.put(getString(R.string.prefs_call_sound_type_key), getResources().getInteger(R.integer.call_sound_type_default));
            // Voice playback is kept as an integer resource, so any value above zero counts as on.
            defaultValues.put(getString(R.string.pref_voice_playback_key), getResources().getInteger(R.integer.voice_playback_default) > 0);
            // The voice language has no resource default, so it falls back to 0.
            defaultValues.put(getString(R.string.pref_voice_language_key), 0);
            defaultValues.put(getString(R.string.prefs_marquee_enabling_key), getResources().getBoolean(R.bool.marquee_enabled_default));
            defaultValues.put(getString(R.string.prefs_marquee_text_key), getResources().getString(R.string.marquee_text_default));
            defaultValues.put(getString(R.string.prefs_marquee_direction_key), getResources().getInteger(R.integer.marquee_direction_default));

            return defaultValues;

        }

        /**
         * Returns the stored option or, when none exists, the built-in default. A default found
         * this way is also written to the store, so the first refresh persists the defaults of all
         * list and text preferences shown.
         */
        private Object getPreferenceValue(String preferenceKey) {
            Object value = UserDataStore.instance.getOptionsData().get(preferenceKey);
            if (value == null) {
                value = defaultValues.get(preferenceKey);
                if (value != null) {
                    UserDataStore.instance.setOption(preferenceKey, value);
                }
            }
            return value;
        }

        /**
         * Shared by the call-list title preference's edit dialog; setSingleLine keeps the title on
         * one line.
         */
        private static void forceSingleLineCallTitle(EditText editText) {
            editText.setSingleLine();
        }

        private static void forceSingleLineWaitingTitle(EditText editText) {
            editText.setSingleLine();
        }

        /**
         * Always reports the click as handled, even when no store is loaded and no dialog opens.
         */
        private boolean onVoiceMessageClick(Preference preference) {
            if (UserDataStore.instance != null) {
                VoiceMessageDialog.Companion.show(this, 6201);
            }
            return true;
        }

        /**
         * Refreshes from the root preference screen, because updatePreferenceSummaries treats a
         * null group as the screen.
         */
        private void refreshPreferences() {
            updatePreferenceSummaries(null);
        }

        /**
         * Walks the preference tree depth-first, recursing into nested groups. Each leaf is
         * refreshed from the store by its type: lists, switches, text fields, then a few keyed
         * plain preferences.
         */
        private void updatePreferenceSummaries(PreferenceGroup group) {
            if (group == null) group = getPreferenceScreen();
            // Before preferences are inflated there is no screen, so the refresh does nothing.
            if (group == null) return;
            for (int cPref = 0; cPref < group.getPreferenceCount(); cPref++) {
                Preference preference = group.getPreference(cPref);
                if (preference instanceof PreferenceGroup) {
                    updatePreferenceSummaries((PreferenceGroup) preference);
                } else if (preference instanceof ListPreference) {
                    ListPreference listPreference = (ListPreference) preference;
                    // The stored value is turned into text to select the entry, for example Long 2
                    // becomes "2". The summary then shows that entry's label rather than the raw
                    // number.
                    listPreference.setValue(String.valueOf(getPreferenceValue(preference.getKey())));
                    listPreference.setSummary(listPreference.getEntry());
                } else if (preference instanceof SwitchPreferenceCompat) {
                    SwitchPreferenceCompat switchPreference = (SwitchPreferenceCompat) preference;
                    // The checked state goes through the data store, so a gated switch shows off
                    // for non-premium users even when true is stored.
                    switchPreference.setChecked(preferenceDataStore.getBoolean(preference.getKey(),
                            (Boolean) defaultValues.get(preference.getKey())));
                    if (preference.getKey().equals(getString(R.string.pref_call_history_key))) {
                        // Call history is enabled only when the turn view value is 0, whether it
                        // is a stored Long or an Integer default.
                        switchPreference.setEnabled(String.valueOf(getPreferenceValue(getString(R.string.prefs_turn_view_key))).equals("0"));
                    }

                } else if (preference instanceof EditTextPreference) {
                    EditTextPreference editTextPreference = (EditTextPreference) preference;
                    // String.valueOf also covers non-string defaults, such as an Integer label
                    // value.
                    String value = String.valueOf(getPreferenceValue(preference.getKey()));
                    // An empty title keeps the previous text in the field and shows the
                    // "undefined" summary instead of a blank one.
                    if (value.length() > 0) {
                        editTextPreference.setText(value);
                        editTextPreference.setSummary(value);
                    } else {
                        editTextPreference.setSummary(getString(R.string.undefined));
                    }
                } else {
                    // Plain preferences carry their value in the icon or summary; keys other than
                    // these four are left as they are.
                    String key = preference.getKey();
                    if (key.equals(getString(R.string.prefs_font_color_key))) {
                        GradientDrawable drawableWithColor = AppUtils.createColorSwatch(requireContext());
                        drawableWithColor.setColor(Color.parseColor(UserDataStore.instance.getFontColor()));
                        preference.setIcon(drawableWithColor);
                    } else if (key.equals(getString(R.string.prefs_background_color_key))) {
                        GradientDrawable drawableWithColor = AppUtils.createColorSwatch(requireContext());
                        drawableWithColor.setColor(Color.parseColor(UserDataStore.instance.getThemeColor()));
                        preference.setIcon(drawableWithColor);
                    } else if (key.equals(getString(R.string.prefs_row_height_key))) {
                        // The stored index selects the label directly, so it must lie within
                        // rowHeightEntries.
                        preference.setSummary(rowHeightEntries[UserDataStore.instance.getRowHeightIndex()]);
                    } else if (key.equals(getString(R.string.pref_voice_language_key))) {
                        // The summary shows the voice key that the store maps to the stored
                        // language tag, not the tag itself.
                        String languageTag = UserDataStore.instance.getVoiceLanguage();
                        preference.setSummary(UserDataStore.instance.getVoiceKeyForLanguage(languageTag));
                    }
                }
            }
        }

        /**
         * Intentionally empty because onCreate already inflates the preferences with
         * addPreferencesFromResource.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        }

        @Override
        public void onPause() {
            // Unregistered before super so no options change refreshes a paused screen.
            if (UserDataStore.instance != null) {
                UserDataStore.instance.removeOptionsCallback(settingsChangedCallback);
            }
            super.onPause();
        }

        @Override
        public void onResume() {
            // Registering and then refreshing at once shows changes made while the screen was
            // paused, including values returned from dialogs.
            super.onResume();
            if (UserDataStore.instance != null) {
                UserDataStore.instance.addOptionsCallback(settingsChangedCallback);
            }
            refreshPreferences();
        }

        @Override
        public void onStart() {
            super.onStart();

            Preference waitingListPreference = findPreference(getString(R.string.pref_show_waiting_list_key));
            Preference historyPreference = findPreference(getString(R.string.pref_call_history_key));
            findPreference(getString(R.string.pref_show_only_windows_key));
            Preference voicePreference = findPreference(getString(R.string.pref_voice_playback_key));

            // Refreshes the icons of the three premium-gated preferences, using the plain icon for
            // premium users and the premium-marked icon otherwise, and then redraws all values. It
            // is triggered by changes in the local store.
            preferenceRefreshCallback = new Callback<Void>() {
                @Override
                public void call(Void value) {
                    boolean premiumFeatures = UserDataStore.getLocalStore().isPremium();

                    if (waitingListPreference != null) {
                        waitingListPreference.setIcon(premiumFeatures ? R.drawable.ic_waiting_list_preference : R.drawable.ic_waiting_list_preference_premium);
                    }
                    if (historyPreference != null) {
                        historyPreference.setIcon(premiumFeatures ? R.drawable.ic_history : R.drawable.ic_history_premium);
                    }
                    if (voicePreference != null) {
                        voicePreference.setIcon(premiumFeatures ? R.drawable.ic_record_voice_over_36 : R.drawable.ic_record_voice_over_premium_36);
                    }
                    refreshPreferences();
                }
            };
            // Unlike the options callback, this one is added without a null check on the local
            // store.
            UserDataStore.getLocalStore().addCallback(preferenceRefreshCallback);
        }

        @Override
        public void onStop() {
            // Removes the same instance created in onStart, so start and stop calls must stay
            // paired.
            UserDataStore.getLocalStore().removeCallback(preferenceRefreshCallback);
            super.onStop();
        }
    }
}
