/*
 * Checks the display settings screen, reached through the main screen's drawer gear. Each test
 * acts on preferences and reads back what landed under the user's config/options in the database.
 * The tests cover every plain preference, premium switches that open the subscription dialog until
 * a plan is paid, the resize dialog and row-height picker, the voice message and language dialogs,
 * and voice playback with a paid plan. Each test starts from DisplayJobsTest.returningUser. The
 * helpers open, paid, leaves, language, touch and drag are shared among the tests.
 */
package ar.com.soltator.ezturnscast;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.soltator.ezturnscast.utils.UserDataStore;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The display settings screen: the shared display options, panel widths, row height and the
 * synthetic voice.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplaySettingsJobsTest
{
    /** Forced off for free users. */
    static final List<String> PREMIUM = Arrays.asList("callHistory", "showWaitingList", "voicePlayback");

    /**
     * Every leaf preference is visited once. A list takes its last entry, a text field gets "New"
     * plus its key, and a non-premium switch is toggled; the expectations are collected and then
     * compared with the stored options.
     */
    @Test
    public void everyDisplayPreferenceWritesItsOption()
    {
        AppDriver driver = DisplayJobsTest.returningUser();
        PreferenceFragmentCompat settings = open(driver);
        Map<String, Object> expected = new HashMap<>();

        for (Preference preference : leaves(settings.getPreferenceScreen())) {
            String key = preference.getKey();
            if (preference instanceof ListPreference) {
                // The entry values are numeric strings stored as numbers, so the expectation is
                // parsed. For example, values {"1","2","3"} expect 3L.
                CharSequence[] values = ((ListPreference) preference).getEntryValues();
                preference.performClick();
                driver.idle(300);
                ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
                // A null view is passed because the list dialog acts on the position alone.
                entries.performItemClick(null, values.length - 1, values.length - 1);
                expected.put(key, Long.valueOf(values[values.length - 1].toString()));
            } else if (preference instanceof EditTextPreference) {
                preference.performClick();
                driver.idle(300);
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                AppDriver.first(dialog.getWindow().getDecorView(), EditText.class).setText("New " + key);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                expected.put(key, "New " + key);
            } else if (preference instanceof SwitchPreferenceCompat && !PREMIUM.contains(key)) {
                boolean was = ((SwitchPreferenceCompat) preference).isChecked();
                preference.performClick();
                expected.put(key, !was);
            }
            // Waiting after each preference lets its write finish before the next dialog opens.
            driver.idle(300);
        }
        // the colour pickers: a touch in the middle of the shades square, OK
        String[] coloursBefore = {UserDataStore.instance.getThemeColor(), UserDataStore.instance.getFontColor()};
        for (String key : new String[]{"themeColor", "fontColor"}) {
            settings.findPreference(key).performClick();
            driver.idle(300);
            android.app.AlertDialog picker = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
            View shades = picker.findViewById(R.id.ambilwarna_viewSatBri);
            // A touch at the centre of the shades square picks a new colour. The checks below only
            // ask that it differs from the old one and is an upper-case #RRGGBB.
            touch(shades, shades.getWidth() / 2f, shades.getHeight() / 2f);
            picker.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            driver.idle(300);
        }

        Map<?, ?> options = (Map<?, ?>) driver.read(driver.user("config/options"));
        // 17 is the number of list, text and non-premium switch preferences on the screen; adding
        // or removing one changes this count.
        assertEquals(17, expected.size());
        for (Map.Entry<String, Object> option : expected.entrySet())
            assertEquals(option.getKey(), option.getValue(), options.get(option.getKey()));
        assertTrue(String.valueOf(options.get("themeColor")).matches("#[0-9A-F]{6}"));
        assertTrue(String.valueOf(options.get("fontColor")).matches("#[0-9A-F]{6}"));
        assertNotEquals(coloursBefore[0], options.get("themeColor"));
        assertNotEquals(coloursBefore[1], options.get("fontColor"));
        // The text preference's summary shows the new text.
        assertEquals("New callListTitle", settings.findPreference("callListTitle").getSummary());
    }

    /**
     * Free user first: each premium switch opens the subscription dialog, stays off and writes
     * nothing. After a basic plan, two of the three switches turn on without the dialog.
     */
    @Test
    public void premiumSwitchesStayOffForFreeUsersAndOpenSubscription()
    {
        AppDriver driver = DisplayJobsTest.returningUser();
        PreferenceFragmentCompat settings = open(driver);

        for (String key : PREMIUM) {
            SwitchPreferenceCompat premium = settings.findPreference(key);
            premium.performClick();
            DialogFragment subscription = driver.fragment("SubscriptionDialogFragment", DialogFragment.class);
            assertNotNull(key, subscription);
            subscription.dismiss();
            driver.idle(300);
            assertFalse(key, premium.isChecked());
            // Null means the option key was never written.
            assertNull(key, driver.read(driver.user("config/options/" + key)));
        }

        // voicePlayback is not tried with this plan; voicePlaybackTurnsOnForPaidUser uses a pro
        // plan for it.
        paid(driver, "basic_subscription_monthly_v1");
        settings.findPreference("callHistory").performClick();
        driver.idle(300);
        settings.findPreference("showWaitingList").performClick();
        driver.idle(300);

        assertEquals(true, driver.read(driver.user("config/options/callHistory")));
        assertEquals(true, driver.read(driver.user("config/options/showWaitingList")));
        assertNull(driver.fragment("SubscriptionDialogFragment", DialogFragment.class));
    }

    @Test
    public void panelWidthsAndRowHeightAreStored()
    {
        AppDriver driver = DisplayJobsTest.returningUser();
        PreferenceFragmentCompat settings = open(driver);

        settings.findPreference("prefs_resize_layout_key").performClick();
        DialogFragment resize = driver.fragment("ResizePanelsFragment", DialogFragment.class);
        View preview = resize.getDialog().getWindow().getDecorView();
        View area = preview.findViewById(R.id.cl_drag_area);
        assertEquals(View.VISIBLE, preview.findViewById(R.id.iv_weather1).getVisibility());
        // live: the options the display uses change the preview while it is open
        FirebaseDatabase.getInstance().getReference(driver.user("config/options/weatherDisplay")).setValue(false);
        driver.idle(300);
        assertEquals(View.GONE, preview.findViewById(R.id.iv_weather1).getVisibility());
        View right = preview.findViewById(R.id.iv_right_separator);
        int width = area.getWidth();
        int[] at = new int[2];
        right.getLocationOnScreen(at);
        // The drag starts at the separator's centre in screen x and moves left by a tenth of the
        // drag area. For example, with an area 1000 wide and a centre at 700, it ends at 600.
        drag(right, at[0] + right.getWidth() / 2, at[0] + right.getWidth() / 2 - width / 10);
        driver.idle(300);
        preview.findViewById(R.id.btn_resize_panel_ok).performClick();
        driver.idle(300);

        // The 0.02 tolerance absorbs rounding from converting pixels to fractions.
        assertEquals(0.2, (Double) driver.read(driver.user("config/options/panelLeftWidthPercent")), 0.02);
        assertEquals(0.4, (Double) driver.read(driver.user("config/options/panelRightWidthPercent")), 0.02);

        settings.findPreference("globalRowHeight").performClick();
        driver.idle(300);
        AlertDialog rows = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker picker = rows.findViewById(R.id.number_picker);
        // The picker opens on the default row height, 2.
        assertEquals(2, picker.getValue());
        picker.setValue(picker.getMaxValue());
        rows.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        driver.idle(300);

        // The stored value is the picker's index. The summary is the displayed value at that
        // index, which holds only while the picker's minimum is 0.
        assertEquals((long) picker.getMaxValue(), driver.read(driver.user("config/options/globalRowHeight")));
        assertEquals(picker.getDisplayedValues()[picker.getMaxValue()], settings.findPreference("globalRowHeight").getSummary());
    }

    @Test
    public void voiceMessageAndLanguageReachVoiceFunction()
    {
        AppDriver driver = DisplayJobsTest.returningUser();
        PreferenceFragmentCompat settings = open(driver);

        settings.findPreference(driver.app.getString(R.string.pref_voice_message_key)).performClick();
        DialogFragment message = driver.fragment("voice_message_dialog", DialogFragment.class);
        View messageView = message.getDialog().getWindow().getDecorView();
        ((EditText) messageView.findViewById(R.id.et_voice_message)).setText("Number {number}, go to {window}");
        messageView.findViewById(R.id.btn_ok).performClick();
        driver.idle(1000);

        assertEquals("Number {number}, go to {window}", driver.read(driver.user("config/options/voiceMessageText")));
        assertNull(driver.fragment("voice_message_dialog", DialogFragment.class));

        // the voices the speech server offers
        Map<String, Object> voices = new HashMap<>();
        // Each language maps to {language_code, voices:{gender: code-gender}}, for example "es-ES"
        // with voices "es-ES-female" and "es-ES-male".
        voices.put("English (US)", language("en-US", "female", "male"));
        voices.put("Español (España)", language("es-ES", "female", "male"));
        // The voices are written before the dialog opens, so its list is built from them.
        FirebaseDatabase.getInstance().getReference("global/text_to_speech").setValue(voices);
        driver.idle(300);
        settings.findPreference("voiceLanguage").performClick();
        DialogFragment languages = driver.fragment("voice_languages_dialog", DialogFragment.class);
        View languagesView = languages.getDialog().getWindow().getDecorView();
        RecyclerView list = languagesView.findViewById(R.id.rv_voice_languages);
        // The expected text lists English before Spanish, with each name ending in a newline.
        assertEquals("English (US)\nEspañol (España)\n", AppDriver.texts(list));
        AppDriver.first(list, android.widget.RadioButton.class, "Español (España)").performClick();
        languagesView.findViewById(R.id.btn_male).performClick();
        languagesView.findViewById(R.id.btn_ok).performClick();
        driver.idle(1000);

        assertEquals("es-ES", driver.read(driver.user("config/options/voiceLanguage")));
        // Choosing the male button stores voiceGender as 1.
        assertEquals(1L, driver.read(driver.user("config/options/voiceGender")));
        assertNull(driver.fragment("voice_languages_dialog", DialogFragment.class));
        // The summary shows the language name, not its code.
        assertEquals("Español (España)", settings.findPreference("voiceLanguage").getSummary());
    }

    @Test
    public void voicePlaybackTurnsOnForPaidUser()
    {
        AppDriver driver = DisplayJobsTest.returningUser();
        PreferenceFragmentCompat settings = open(driver);
        // The pro plan is recorded before the switch is touched, so the click turns it on instead
        // of opening the subscription dialog.
        paid(driver, "pro_subscription_monthly_v1");

        SwitchPreferenceCompat playback = settings.findPreference("voicePlayback");
        playback.performClick();
        driver.idle(1000);

        assertTrue(playback.isChecked());
        assertEquals(true, driver.read(driver.user("config/options/voicePlayback")));
        assertNull(driver.fragment("SubscriptionDialogFragment", DialogFragment.class));
    }

    /** From the main screen's drawer, the display settings gear. */
    static PreferenceFragmentCompat open(AppDriver driver)
    {
        MainActivity main = driver.signInToMain();
        main.findViewById(R.id.btn_settings_display_mode).performClick();
        // The new activity is checked to be the settings screen before its fragment is looked up
        // by tag.
        assertEquals(DisplaySettingsActivity.class, driver.follow().getClass());
        return driver.fragment("display_settings_fragment", PreferenceFragmentCompat.class);
    }

    /** A paid plan, as the billing server records it after a purchase, and the app told to reload it. */
    static void paid(AppDriver driver, String sku)
    {
        Map<String, Object> purchase = new HashMap<>();
        purchase.put("sku", sku);
        purchase.put("valid", true);
        // The purchase is keyed by the second path segment of the user's root path, taken from
        // driver.user("") split on "/".
        FirebaseDatabase.getInstance().getReference("system/purchases/" + driver.user("").split("/")[1]).push().setValue(purchase);
        Map<String, Object> command = new HashMap<>();
        command.put("type", "refreshBilling");
        command.put("timestamp", ServerValue.TIMESTAMP);
        // The refreshBilling command goes to the same events/commands path that the turn-off test
        // reads; the wait gives the app time to reload the plan.
        FirebaseDatabase.getInstance().getReference(driver.user("events/commands")).push().setValue(command);
        driver.idle(1000);
    }

    /**
     * Flattens nested preference groups depth first in screen order; the groups themselves are
     * left out.
     */
    static List<Preference> leaves(PreferenceGroup group)
    {
        List<Preference> leaves = new ArrayList<>();
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (preference instanceof PreferenceGroup) leaves.addAll(leaves((PreferenceGroup) preference));
            else leaves.add(preference);
        }
        return leaves;
    }

    static Map<String, Object> language(String code, String... genders)
    {
        Map<String, Object> voices = new HashMap<>();
        // Each gender maps to the language code joined to the gender with a hyphen.
        for (String gender : genders) voices.put(gender, code + "-" + gender);
        Map<String, Object> language = new HashMap<>();
        language.put("language_code", code);
        language.put("voices", voices);
        return language;
    }

    static void touch(View view, float x, float y)
    {
        long now = SystemClock.uptimeMillis();
        // A tap is a down and an up at the same view-local point, 50 ms apart.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A finger put on the view at screen x from, moved to screen x to and lifted. */
    static void drag(View view, float from, float to)
    {
        long now = SystemClock.uptimeMillis();
        // Only x matters to the separator, so y is fixed at 1 for down, move and up.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, to, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, to, 1, 0));
    }
}
