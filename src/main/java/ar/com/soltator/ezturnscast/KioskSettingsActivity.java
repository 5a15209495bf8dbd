/*
 * Runs the kiosk settings screen. The activity places a SettingsFragment in its content view. The
 * fragment loads the kiosk preference XML into a SharedPreferences file named after the current
 * user's uid, attaches click and change listeners that open pickers and dialogs, and writes the
 * chosen values through a Settings object. Results come back through onActivityResult request
 * codes or onDialogDismissed, and refreshPreferences then redraws icons and summaries. Listeners
 * are added and removed in pairs: the shared-preference listener and the store options callback in
 * onResume/onPause, and the printer status callback in onStart/onStop.
 */
package ar.com.soltator.ezturnscast;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import app.dialogs.ButtonOrderDialog;
import app.dialogs.ButtonVisibilityDialog;
import app.dialogs.NumberPickerDialog;
import app.dialogs.PrinterLogoDialog;
import app.dialogs.SelectPrinterDialog;
import app.dialogs.TicketHeaderDialog;

import ar.com.soltator.ezturnscast.utils.AppUtils;
import ar.com.soltator.ezturnscast.utils.Settings;
import ar.com.soltator.ezturnscast.utils.UserDataStore;

import app.printing.Callback;

import markers.AppDialogMarker;

import listeners.DialogDismissListener;

import yuku.ambilwarna.AmbilWarnaDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements OnPreferenceStartScreenCallback so that tapping a nested preference screen reaches
 * onPreferenceStartScreen, which opens that screen as its own fragment.
 */
public class KioskSettingsActivity extends SplashGateActivity
        implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback, AppDialogMarker {

    /**
     * The fields settings and summaries are package-visible, and TestPrinterClickListener and
     * PrinterCheckCallback read settings directly, so they depend on onCreatePreferences having
     * assigned it.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat implements DialogDismissListener,
            SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Registered on the local store from onStart to onStop; whenever the store calls back, the
         * configure-printer icon is recomputed from the premium flag.
         */
        private final Callback<Void> printerStatusCallback = new Callback<Void>() {
            @Override
            public void call(Void data) {
                Preference configPrinterPref = findPreference(getString(R.string.pref_configure_printer_key));
                if (configPrinterPref != null) {
                    // A premium user gets the plain printer icon, and anyone else gets the
                    // premium-marked variant.
                    configPrinterPref.setIcon(UserDataStore.getLocalStore().isPremium() ? R.drawable.ic_ticket_printer : R.drawable.ic_ticket_printer_premium);
                }
            }
        };

        /**
         * Summary templates as written in the preference XML, keyed by preference key, captured
         * once before updateSummaries overwrites the visible summaries with filled-in text.
         */
        Map<String, CharSequence> summaries;
        /**
         * Built in onCreatePreferences from the same uid used to name the preference file, so it
         * reads and writes this user's settings.
         */
        Settings settings;
        private Preference testPrinterPref;
        private Preference printerPref;
        private Preference backgroundColorPref;
        private Preference fontColorPref;
        private Preference buttonVisibilityPref;
        private Preference buttonOrderPref;
        private SwitchPreferenceCompat lockStatusBarPref;
        private SwitchPreferenceCompat lockHomeButtonPref;
        private Preference gridColumnsPref;
        private Preference bottomMarginPref;
        private ListPreference graphicPrintCodePref;
        private Preference copiesPref;
        /**
         * Added to the UserDataStore options callbacks in onResume; the map it receives is
         * ignored, and the kiosk enabling switch is re-read from the store's options data,
         * defaulting to on.
         */
        private final Callback<Map<String, Object>> kioskStateCallback = new Callback<Map<String, Object>>() {
            @Override
            public void call(Map<String, Object> data) {
                syncKioskSwitch(R.string.prefs_kiosk_enabling_key, R.string.kiosks_active_summary,
                        R.string.kiosks_paused_summary, true);
            }
        };

        /**
         * Adds the header/footer dialog as a fragment with no container, passing this fragment's
         * tag as "parent" so the dialog can locate it; commitAllowingStateLoss avoids the
         * exception a plain commit throws after state is saved. Returns true so the click counts
         * as handled.
         */
        private boolean showHeaderFooterDialog(FragmentManager fragmentManager, Preference preference) {
            Fragment printerHeaderFooterDialog = new TicketHeaderDialog();
            Bundle args = new Bundle();
            args.putString("parent", getTag());
            printerHeaderFooterDialog.setArguments(args);

            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(printerHeaderFooterDialog, "printer_header_footer_fragment_dialog");
            ft.commitAllowingStateLoss();
            return true;
        }

        /**
         * Opens the printer selection dialog with this fragment as its host, and returns true to
         * consume the click.
         */
        private boolean openPrinterSettings(Preference preference) {
            SelectPrinterDialog.showDialog(this);
            return true;
        }

        /**
         * Each numeric request code matches one passed to NumberPickerDialog in
         * onCreatePreferences, and the button-order code comes from ButtonOrderDialog; the result
         * code is not checked, only that data is present.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {

            if (requestCode == 16689840 && data != null) {
                // Grid-column picker result; if the extra is missing, 1 is stored.
                int value = data.getIntExtra("selected_number", 1);
                settings.setKioskButtonGridColumns(value);
            } else if (requestCode == 16444081 && data != null) {
                // Bottom-margin picker result; if the extra is missing, 2 lines are stored.
                int value = data.getIntExtra("selected_number", 2);
                settings.setTicketBottomMargin(value);
            } else if (requestCode == 16444082 && data != null) {
                // Copies picker result; if the extra is missing, 1 copy is stored.
                int value = data.getIntExtra("selected_number", 1);
                settings.setPrintedTicketCopies(value);
            } else if (requestCode == ButtonOrderDialog.REQUEST_CODE && data != null) {
                String serializedOrder = data.getStringExtra("buttons_order");
                if (serializedOrder != null) {
                    // The order arrives as a string that Settings.parseIntMap turns into a map; a
                    // null extra leaves the stored order unchanged.
                    settings.setServiceButtonsOrder(Settings.parseIntMap(serializedOrder));
                }
            } else {
                // Any other code, including 2194 from the overlay screen and 2193 from home
                // settings, or any result with null data, goes to the default handling.
                super.onActivityResult(requestCode, resultCode, data);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        /**
         * Redraws every derived icon and summary from settings. It returns early when the fragment
         * is detached, because requireContext and getResources would throw. It runs from
         * onCreatePreferences, onResume, every shared-preference change and every dialog
         * dismissal.
         */
        private void refreshPreferences() {
            if (getActivity() == null || !isAdded()) {
                return;
            }
            if (backgroundColorPref != null) {
                // createColorSwatch may return null, in which case the icon keeps its previous
                // look. Color.parseColor throws IllegalArgumentException on a malformed string;
                // the color pickers below store "#RRGGBB".
                GradientDrawable swatchDrawable = AppUtils.createColorSwatch(requireContext());
                if (swatchDrawable != null) {
                    swatchDrawable.setColor(Color.parseColor(settings.getKioskBackgroundColor()));
                    backgroundColorPref.setIcon(swatchDrawable);
                }
            }

            if (fontColorPref != null) {
                GradientDrawable swatchDrawable = AppUtils.createColorSwatch(requireContext());
                if (swatchDrawable != null) {
                    swatchDrawable.setColor(Color.parseColor(settings.getKioskFontColor()));
                    fontColorPref.setIcon(swatchDrawable);
                }
            }

            if (buttonVisibilityPref != null && settings.getHiddenServices() == null) {
                UserDataStore.instance.getServicesData().keySet();
            }

            if (gridColumnsPref != null) {
                gridColumnsPref.setSummary(String.valueOf(settings.getServiceButtonsGridColumns()));
            }

            if (bottomMarginPref != null) {
                int mCount = settings.getTicketBottomMargin();
                // Zero shows the no-margin text instead of a plural. For example, 3 uses the
                // plural form for 3 with 3 substituted.
                String mString = (mCount == 0) ? getString(R.string.no_margin) :
                        getResources().getQuantityString(R.plurals.number_of_lines, mCount, mCount);
                bottomMarginPref.setSummary(mString);
            }

            if (copiesPref != null) {
                int mCount = settings.getNumberOfTicketCopies();
                String mString = getResources().getQuantityString(R.plurals.number_of_copies, mCount, mCount);
                copiesPref.setSummary(mString);
            }

            if (printerPref != null) {
                // The connection type indexes the printer_types array directly, so a type past the
                // array's end throws ArrayIndexOutOfBoundsException; type 0 is the value
                // TestPrinterClickListener treats as not configured.
                printerPref.setSummary(getResources().getStringArray(R.array.printer_types)[settings.getPrinterConnectionType()]);
            }

            if (graphicPrintCodePref != null) {
                // When the protocol resolves to 2, the graphic print code list is disabled and set
                // back to its first entry, which setValueIndex also persists.
                boolean visible = settings.resolvePrinterProtocol() != 2;
                graphicPrintCodePref.setEnabled(visible);
                if (!visible) {
                    graphicPrintCodePref.setValueIndex(0);
                }
            }

            // Runs last so list and edit-text summaries reflect any values changed above, such as
            // the reset graphic print code.
            updateSummaries(getPreferenceScreen());
        }

        /**
         * Walks nested groups recursively into one flat map of leaf key to current summary; groups
         * themselves are not recorded, and a key seen twice keeps the later summary.
         */
        private Map<String, CharSequence> collectSummaries(PreferenceGroup group) {
            Map<String, CharSequence> result = new HashMap<>();
            for (int i = 0; i < group.getPreferenceCount(); i++) {
                Preference p = group.getPreference(i);
                if (p instanceof PreferenceGroup) {
                    result.putAll(collectSummaries((PreferenceGroup) p));
                } else {
                    result.put(p.getKey(), p.getSummary());
                }
            }
            return result;
        }

        private void updateSummaries(PreferenceGroup group) {
            for (int i = 0; i < group.getPreferenceCount(); i++) {
                Preference p = group.getPreference(i);
                if (p instanceof PreferenceGroup) {
                    updateSummaries((PreferenceGroup) p);
                } else {
                    updateSummary(p);
                }
            }
        }

        /**
         * A ListPreference shows the label of its selected entry. An EditTextPreference fills its
         * captured template with String.format: template "Title: %s" with text "Hi" gives "Title:
         * Hi", a template without a placeholder passes through unchanged, and a missing template
         * gives an empty summary. Other types keep whatever summary they have.
         */
        private void updateSummary(Preference p) {
            if (p instanceof ListPreference) {
                p.setSummary(((ListPreference) p).getEntry());
            } else if (p instanceof EditTextPreference) {
                CharSequence summary = summaries.get(p.getKey());
                String tmp = summary != null ? summary.toString() : "";
                tmp = String.format(tmp, ((EditTextPreference) p).getText());
                p.setSummary(tmp);
            }
        }

        @Override
        public void onDialogDismissed(DialogInterface dialog) {
            Activity activity = getActivity();
            if (activity == null || !isAdded()) {
                return;
            }
            // The launcher can start this screen with request_code 224; in that flow, dismissing a
            // dialog ends the activity with RESULT_OK and an empty intent instead of refreshing.
            int kioskRequestCode = activity.getIntent().getIntExtra("request_code", -1);
            if (kioskRequestCode == 224) {
                Intent resultIntent = new Intent();
                activity.setResult(Activity.RESULT_OK, resultIntent);
                activity.finish();
            } else {
                refreshPreferences();
            }
        }

        @Override
        public void onPause() {
            // Undoes onResume's registrations so that no preference or store callbacks reach the
            // fragment while it is paused; the store instance may be null and is checked.
            settings.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
            UserDataStore userStore = UserDataStore.instance;
            if (userStore != null) {
                userStore.removeOptionsCallback(kioskStateCallback);
            }
            super.onPause();
        }

        /**
         * The listener is registered before refreshing, so changes written from now on, including
         * the status-bar reset below, trigger onSharedPreferenceChanged.
         */
        @Override
        public void onResume() {
            super.onResume();
            settings.getPreferences().registerOnSharedPreferenceChangeListener(this);
            refreshPreferences();

            if (AppUtils.isStatusBarLockSupported()) {
                if (lockStatusBarPref != null) {
                    lockStatusBarPref.setEnabled(true);
                }
                // A stored "on" with overlay permission still missing, for example after the user
                // came back from the overlay screen without granting it, is switched back off.
                if (settings.isKioskLockStatusBar() && AppUtils.needsOverlayPermission(getContext())) {
                    settings.setKioskLockStatusBar(false);
                }
            } else {
                // Without status-bar lock support the option is forced off and the switch is
                // disabled, so it cannot be turned on.
                settings.setKioskLockStatusBar(false);
                if (lockStatusBarPref != null) {
                    lockStatusBarPref.setEnabled(false);
                }
            }
            UserDataStore userStore = UserDataStore.instance;
            if (userStore != null) {
                userStore.addOptionsCallback(kioskStateCallback);
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Refreshes everything first, then re-reads a switch's boolean so that a value written
            // outside the switch, such as the status-bar reset in onResume, shows up; an absent
            // key reads as false.
            refreshPreferences();
            Preference pref = findPreference(key);
            if (pref != null) {
                if (pref instanceof SwitchPreferenceCompat) {
                    SwitchPreferenceCompat switchPref = (SwitchPreferenceCompat) pref;
                    switchPref.setChecked(sharedPreferences.getBoolean(key, false));
                }
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            // The printer status callback is attached only between onStart and onStop, while the
            // fragment is visible.
            UserDataStore.getLocalStore().addCallback(printerStatusCallback);
        }

        @Override
        public void onStop() {
            UserDataStore.getLocalStore().removeCallback(printerStatusCallback);
            super.onStop();
        }

        /**
         * Sends the switch's new value to the user store under the given key; returning true also
         * lets the switch keep the value locally. Changes to the store's options come back through
         * kioskStateCallback.
         */
        private static boolean persistKioskSetting(String key, Preference preference, Object newValue) {
            UserDataStore.instance.setOption(key, newValue);
            return true;
        }

        /**
         * Returns without effect when the fragment is detached or there is no user store. The cast
         * assumes the key belongs to a switch. A missing or non-Boolean option uses defaultValue,
         * and the summary resource follows the resulting state.
         */
        void syncKioskSwitch(int prefKeyRes, int onSummaryRes, int offSummaryRes, boolean defaultValue) {
            if (getActivity() == null || !isAdded()) {
                return;
            }
            if (UserDataStore.instance == null) {
                return;
            }
            String key = getString(prefKeyRes);
            SwitchPreferenceCompat pref = (SwitchPreferenceCompat) findPreference(key);
            if (pref != null) {
                Object value = UserDataStore.instance.getOptionsData().get(key);
                boolean enabled = value instanceof Boolean ? (Boolean) value : defaultValue;
                pref.setChecked(enabled);
                pref.setSummary(enabled ? onSummaryRes : offSummaryRes);
            }
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            final androidx.fragment.app.FragmentActivity activity = getActivity();
            // Without an activity or a user store, nothing is built and the activity is finished;
            // every preference field and settings stay null.
            if (activity == null || UserDataStore.instance == null) {
                if (activity != null) {
                    activity.finish();
                }
                return;
            }
            // The file name must be set before the XML is loaded, so that defaults and stored
            // values go to this user's preference file and not the default one.
            getPreferenceManager().setSharedPreferencesName(UserDataStore.instance.getCurrentUser().getUid());
            setPreferencesFromResource(R.xml.kiosk_preferences, rootKey);
            settings = new Settings(requireContext(), UserDataStore.instance.getCurrentUser().getUid());
            final Resources resources = getResources();
            final FragmentManager fm = activity.getSupportFragmentManager();
            // Templates are captured before the first refresh, because updateSummaries replaces
            // them with formatted text. This early refresh runs while the preference fields below
            // are still null, so their branches are skipped; onResume refreshes them once they are
            // assigned.
            summaries = collectSummaries(getPreferenceScreen());
            refreshPreferences();

            findPreference(getString(R.string.pref_welcome_title_key));
            findPreference(getString(R.string.pref_welcome_message_key));

            printerPref = findPreference(getString(R.string.pref_configure_printer_key));
            if (printerPref != null) {
                printerPref.setOnPreferenceClickListener((preference) -> openPrinterSettings(preference));
            }

            testPrinterPref = findPreference(resources.getString(R.string.pref_test_printer_key));
            // The listener is attached only if none exists. It keeps the fragment, activity and
            // resources so that the test print can run later on a background thread.
            if (testPrinterPref != null && testPrinterPref.getOnPreferenceClickListener() == null) {
                testPrinterPref.setOnPreferenceClickListener(new TestPrinterClickListener(this, activity, resources));
            }

            backgroundColorPref = findPreference(getString(R.string.prefs_kiosk_background_color_key));
            if (backgroundColorPref != null) {
                backgroundColorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        new AmbilWarnaDialog(getContext(),
                                Color.parseColor(settings.getKioskBackgroundColor()), new AmbilWarnaDialog.OnAmbilWarnaListener() {
                            @Override
                            public void onOk(AmbilWarnaDialog dialog, int color) {
                                // Stores the color as "#RRGGBB": the 0xFFFFFF mask drops alpha, so
                                // 0xFF336699 becomes "#336699". The cast assumes the icon is the
                                // GradientDrawable swatch set by refreshPreferences, and
                                // recoloring it updates the icon without a full refresh.
                                settings.setKioskBackgroundColor(String.format("#%06X", 0xFFFFFF & color));
                                GradientDrawable swatchDrawable = (GradientDrawable) backgroundColorPref.getIcon();
                                swatchDrawable.setColor(color);
                                backgroundColorPref.setIcon(swatchDrawable);
                            }

                            @Override
                            public void onCancel(AmbilWarnaDialog dialog) {

                            }
                        }).show();
                        return true;
                    }
                });
            }

            fontColorPref = findPreference(getString(R.string.prefs_kiosk_font_color_key));
            if (fontColorPref != null) {
                fontColorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        new AmbilWarnaDialog(getContext(), Color.parseColor(settings.getKioskFontColor()), new AmbilWarnaDialog.OnAmbilWarnaListener() {
                            @Override
                            public void onOk(AmbilWarnaDialog dialog, int color) {
                                // Same masking and swatch recoloring as the background color,
                                // applied to the kiosk font color.
                                settings.setKioskFontColor(String.format("#%06X", 0xFFFFFF & color));
                                GradientDrawable swatchDrawable = (GradientDrawable) fontColorPref.getIcon();
                                swatchDrawable.setColor(color);
                                fontColorPref.setIcon(swatchDrawable);
                            }

                            @Override
                            public void onCancel(AmbilWarnaDialog dialog) {
                            }
                        }).show();
                        return true;
                    }
                });
            }

            lockStatusBarPref = (SwitchPreferenceCompat) findPreference(resources.getString(R.string.pref_kiosk_lock_status_bar_key));
            if (lockStatusBarPref != null && lockStatusBarPref.getOnPreferenceChangeListener() == null) {
                lockStatusBarPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Only when the user turns the lock on, the lock is supported, overlay
                        // permission is missing and the API level is at least 23 does it open the
                        // system overlay permission screen for this package. It returns true in
                        // every case, so the switch turns on, and onResume turns it back off if
                        // permission is still missing on return.
                        if ((Boolean) newValue && AppUtils.isStatusBarLockSupported() && AppUtils.needsOverlayPermission(getContext()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            Intent myIntent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                                    Uri.parse("package:" + getContext().getPackageName()));
                            startActivityForResult(myIntent, 2194);
                        }
                        return true;
                    }
                });
            }

            lockHomeButtonPref = (SwitchPreferenceCompat) findPreference(resources.getString(R.string.pref_kiosk_lock_home_button_key));
            if (lockHomeButtonPref != null && lockHomeButtonPref.getOnPreferenceChangeListener() == null) {
                lockHomeButtonPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // On API 26 and above, turning the switch on enables the home launcher
                        // component and opens home settings unless this app is already the default
                        // launcher, and turning it off disables the component; below API 26 only
                        // the stored value changes.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if ((Boolean) newValue) {
                                AppUtils.enableHomeLauncher(requireContext());
                                if (!AppUtils.isDefaultLauncher(requireContext())) {
                                    Intent myIntent = new Intent("android.settings.HOME_SETTINGS");
                                    startActivityForResult(myIntent, 2193);
                                }
                            } else {
                                AppUtils.disableHomeLauncher(requireContext());
                            }
                        }
                        return true;
                    }
                });
            }

            buttonVisibilityPref = findPreference(getString(R.string.pref_kiosk_button_visibility_key));
            if (buttonVisibilityPref != null && buttonVisibilityPref.getOnPreferenceClickListener() == null) {
                buttonVisibilityPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The visibility dialog gets this fragment and reports back through
                        // onDialogDismissed, which triggers a refresh.
                        ButtonVisibilityDialog.show(SettingsFragment.this);
                        return true;
                    }
                });
            }

            gridColumnsPref = findPreference(getString(R.string.pref_kiosk_button_grid_columns_key));
            if (gridColumnsPref != null && gridColumnsPref.getOnPreferenceClickListener() == null) {
                gridColumnsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Column picker limited to 1 through 8, starting at the stored value; its
                        // result returns under the same request code in onActivityResult.
                        NumberPickerDialog.showNumberPicker(SettingsFragment.this, getString(R.string.grid_columns),
                                settings.getServiceButtonsGridColumns(), 1, 8, 16689840);
                        return true;
                    }
                });
            }

            buttonOrderPref = findPreference(getString(R.string.pref_kiosk_button_order_key));
            if (buttonOrderPref != null && buttonOrderPref.getOnPreferenceClickListener() == null) {
                buttonOrderPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The order dialog returns its serialized order under
                        // ButtonOrderDialog.REQUEST_CODE, handled in onActivityResult.
                        ButtonOrderDialog.showFor(SettingsFragment.this);
                        return true;
                    }
                });
            }

            bottomMarginPref = findPreference(getString(R.string.pref_ticket_bottom_margin_key));
            if (bottomMarginPref != null && bottomMarginPref.getOnPreferenceClickListener() == null) {
                bottomMarginPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Margin picker limited to 0 through 12 lines; 0 shows as the no-margin
                        // summary.
                        NumberPickerDialog.showNumberPicker(SettingsFragment.this, getString(R.string.ticket_bottom_margin),
                                settings.getTicketBottomMargin(), 0, 12, 16444081);
                        return true;
                    }
                });
            }

            String enablingKey = getString(R.string.prefs_kiosk_enabling_key);
            SwitchPreferenceCompat enablingPref = (SwitchPreferenceCompat) findPreference(enablingKey);
            if (enablingPref != null) {
                // The kiosk enabling switch writes to the user store as well as to the local
                // preference, and reads back from the store in syncKioskSwitch.
                enablingPref.setOnPreferenceChangeListener((preference, newValue) -> persistKioskSetting(enablingKey, preference, newValue));
            }

            Preference headerFooterPreference = findPreference(resources.getString(R.string.pref_header_footer_key));
            if (headerFooterPreference != null && headerFooterPreference.getOnPreferenceClickListener() == null) {
                headerFooterPreference.setOnPreferenceClickListener((preference) -> showHeaderFooterDialog(fm, preference));
            }

            Preference printerLogoPreference = findPreference(getString(R.string.pref_logo_printer_key));
            if (printerLogoPreference != null && printerLogoPreference.getOnPreferenceClickListener() == null) {
                printerLogoPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Fragment printerLogoDialog = new PrinterLogoDialog();
                        Bundle args = new Bundle();
                        // The activity forwards activity results and permission results to this
                        // dialog by the tag "printer_logo_fragment_dialog", so the tag used below
                        // must match the one in KioskSettingsActivity.
                        args.putString("parent", getTag());
                        args.putInt("request_code", 171);
                        printerLogoDialog.setArguments(args);

                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        ft.add(printerLogoDialog, "printer_logo_fragment_dialog");
                        ft.commitAllowingStateLoss();
                        return true;
                    }
                });
            }

            copiesPref = findPreference(getString(R.string.pref_printed_ticket_copies_key));
            if (copiesPref != null && copiesPref.getOnPreferenceClickListener() == null) {
                copiesPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Copies picker limited to 1 through 3.
                        NumberPickerDialog.showNumberPicker(SettingsFragment.this, getString(R.string.ticket_copies),
                                settings.getNumberOfTicketCopies(), 1, 3, 16444082);
                        return true;
                    }
                });
            }

            graphicPrintCodePref = (ListPreference) findPreference(getString(R.string.pref_graphic_print_code_key));
            final Intent launchIntent = activity.getIntent();
            // When launched with request_code 224, the printer selection opens at once by calling
            // the click listener attached above; dismissing it then finishes the activity in
            // onDialogDismissed.
            if (launchIntent != null && launchIntent.getIntExtra("request_code", -1) == 224) {
                if (printerPref != null) {
                    Preference.OnPreferenceClickListener listener = printerPref.getOnPreferenceClickListener();
                    if (listener != null) {
                        listener.onPreferenceClick(printerPref);
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.kiosk_settings);
        androidx.appcompat.app.ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
        }
        // After recreation the fragment manager restores the fragment itself, so the fragment is
        // added only on first creation, and an existing fragment with the same tag is reused.
        if (savedInstanceState == null) {
            String tag = "kiosk_settings_fragment";
            Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
            if (f == null) {
                f = new SettingsFragment();
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(android.R.id.content, f, tag);
            transaction.commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the default dispatch, the printer logo dialog, found by its tag, gets the result
        // explicitly.
        super.onActivityResult(requestCode, resultCode, data);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment target = fragmentManager.findFragmentByTag("printer_logo_fragment_dialog");
        if (target != null && target instanceof PrinterLogoDialog) {
            target.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The Up arrow finishes the whole activity and does not pop nested screens from the back
        // stack.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment target = fragmentManager.findFragmentByTag("printer_logo_fragment_dialog");
        // Permission results are forwarded to the printer logo dialog, found by its tag, in the
        // same way as activity results.
        if (target != null && target instanceof PrinterLogoDialog) {
            target.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Each nested screen gets a new SettingsFragment whose PREFERENCE_ROOT argument becomes the
     * rootKey in onCreatePreferences, so the same setup runs on the subtree. It is pushed onto the
     * back stack under the screen key, so Back returns to the parent screen.
     */
    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        final Fragment newFragment = new SettingsFragment();

        Bundle args = new Bundle();
        args.putString("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT", pref.getKey());
        newFragment.setArguments(args);
        transaction.replace(android.R.id.content, newFragment, pref.getKey());
        transaction.addToBackStack(pref.getKey());
        transaction.commit();
        return true;
    }
}
