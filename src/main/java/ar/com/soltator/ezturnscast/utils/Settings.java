/*
 * Keeps the app's settings in one SharedPreferences file, with a typed getter and setter per key
 * and the key strings and defaults written inline. A constructor chooses the file and records
 * itself in the static instance. The named-file constructor first moves legacy values out of the
 * default preferences file, once per file, guarded by a marker key. Managed services and the box
 * name keep listener sets that are called on registration and after each write. Annotated getters
 * are gathered by reflection into maps keyed by getter name, and several printer getters combine
 * into the resolved protocol and the print mode.
 */
package ar.com.soltator.ezturnscast.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Pair;

import ar.com.soltator.ezturnscast.App;
import ar.com.soltator.ezturnscast.R;

import app.printing.Callback;
import app.printing.MessageTemplate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import annotations.PublicSetting;
import annotations.SettingAccessor;

import markers.AppDialogMarker;

public class Settings implements AppDialogMarker {

   /**
    * With this null default, getBoxName returns null until a name is stored.
    */
   private static final String defaultBoxName = null;

   /**
    * Passed as the getStringSet default; getManagedServices hands out a copy, so this set is never
    * changed through callers.
    */
   private static final Set<String> defaultManagedServices = new HashSet<String>();

   private static final Boolean defaultGalleryInitiated = false;

   /**
    * getHiddenServices returns null when nothing is stored, so its callers must handle null.
    */
   private static final Set<String> defaultHiddenServices = null;

   /**
    * getVisitorMessages returns a copy of this list whenever nothing is stored.
    */
   private static final LinkedList<MessageTemplate> defaultVisitorMessages = new LinkedList<>();

   private static final String defaultLogoPrintCode = null;

   private static final String defaultPrinterMac = null;

   private static final String defaultPrinterName = null;

   /**
    * Resolved when the class is first loaded, so App.getAppContext() must already return a context
    * at that point.
    */
   public static final String defaultPrinterProtocol = App.getAppContext().getResources().getString(R.string.printer_protocol_default);

   /**
    * Guarded by synchronizing on the set itself; adding, removing and notifying all take that
    * lock.
    */
   private final Set<Callback<String>> boxNameListeners = new HashSet<>();

   private final Context context;

   private final Set<Callback<Set<String>>> managedServicesListeners = new HashSet<>();

   /**
    * Chosen once in the constructor; every getter and setter reads and writes through this file.
    */
   private final SharedPreferences preferences;

   /**
    * Overwritten by each constructor, so it refers to the most recently built Settings.
    */
   public static Settings instance;

   /**
    * Each entry becomes a JSON member, e.g. a map {a=2} becomes {"a":2}; parseIntMap reads that
    * text back.
    */
   public static String serializeMap(Map<String, Integer> map) {

      return (new JSONObject(map)).toString();
   }

   /**
    * Malformed JSON is logged and returns an empty map, because the parse fails before any entry
    * is read. Each value is cast to Integer as it is read.
    */
   public static Map<String, Integer> parseIntMap(String s) {

      Map<String, Integer> map = new HashMap<>();

      try {

         JSONObject json = new JSONObject(s);

         for (Iterator<String> iterator = json.keys(); iterator.hasNext();) {

            String key = iterator.next();

            map.put(key, (Integer) json.get(key));
         }
      }
      catch (org.json.JSONException jsonexception) {
         jsonexception.printStackTrace();
      }

      return map;
   }

   public Settings(Context context) {

      this.context = context;

      instance = this;

      // Signed-in users get their own preferences file, named after their uid
      if ((UserDataStore.instance != null) && (UserDataStore.instance.getCurrentUser() != null)) {
         // The user is looked up once, here, so a later sign-in or sign-out does not change the
         // file this object uses.
         preferences = context.getSharedPreferences(UserDataStore.instance.getCurrentUser().getUid(), Context.MODE_PRIVATE);
      }
      else {
         // This constructor runs no migration, unlike the named-file one.
         preferences = PreferenceManager.getDefaultSharedPreferences(context);
      }
   }

   public Settings(Context context, String prefsFileName) {

      this.context = context;

      instance = this;

      preferences = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);

      // The marker is written only after migration, so migration runs at most once per file; on
      // later constructions the key is present and the step is skipped.
      if (!preferences.contains("pref_initialized")) {
         migrateLegacyPreferences(context);
         preferences.edit().putBoolean("pref_initialized", true).apply();
      }

   }

   // Copies the values kept in the default preferences into this file and removes them there
   private void migrateLegacyPreferences(Context context) {

      // Runs inside the constructor before any listener can register, so the notifications from
      // setManagedServices and setBoxName reach no one.
      SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);

      // clang-format off

      setManagedServices(defaultPrefs.getStringSet("managed_services", defaultManagedServices));
      // The keys and defaults below repeat those in the getters, so a change to either place must
      // be mirrored in the other. A key absent from the legacy file is written here with its
      // default, e.g. port 9100.
      setBoxName(defaultPrefs.getString("box_name_key", defaultBoxName));
      setCastButtonDemo(defaultPrefs.getBoolean("cast_button_demo_key", false));
      setDisplayDemo(defaultPrefs.getBoolean("display_demo_key", false));
      setDrawerDemo(defaultPrefs.getBoolean("drawer_demo_key", false));
      setServicesButtonDemo(defaultPrefs.getBoolean("services_button_demo_key", false));
      setFirstLaunch(defaultPrefs.getBoolean("first_launch_key", true));
      setGalleryInitiated(defaultPrefs.getBoolean("pref_is_gallery_initiated", defaultGalleryInitiated));
      setLastCustomerEvent(defaultPrefs.getString("pref_last_customer_event_key", ""));

      String logoCodeBase64 = defaultPrefs.getString("pref_logo_print_code", defaultLogoPrintCode);
      // The legacy logo code is Base64 text (flag 0 is Base64.DEFAULT). It is decoded here and
      // setLogoPrintCode encodes it again, while a null removes the key.
      setLogoPrintCode((logoCodeBase64 != null) ? Base64.decode(logoCodeBase64, 0) : null);

      setPrinterLogoMode(defaultPrefs.getInt("printer_logo_mode_key", 0));
      setPrinterConnectionType(defaultPrefs.getInt("pref_printer_connection_type_key", 0));
      setPrinterMac(defaultPrefs.getString("printer_mac_key", defaultPrinterMac));
      setPrinterName(defaultPrefs.getString("printer_name_key", defaultPrinterName));
      setPrinterLogoPosition(defaultPrefs.getInt("printer_logo_pos_key", 0));
      setPrinterLogoSent(defaultPrefs.getBoolean("printer_logo_sent_key", false));
      setPrinterIpAddress(defaultPrefs.getString("pref_printer_ip_address_key", ""));
      setPrinterPortNumber(defaultPrefs.getInt("pref_printer_port_number_key", 9100));
      setPrinterSerialBauds(defaultPrefs.getInt("pref_printer_serial_bauds_key", 4));
      setPrinterSerialBits(defaultPrefs.getInt("pref_printer_serial_bits_key", 0));
      setPrinterSerialParity(defaultPrefs.getInt("pref_printer_serial_parity_key", 0));
      setPrinterSerialStopBits(defaultPrefs.getInt("pref_printer_serial_stop_bits_key", 0));
      // Defaults for header, footer and welcome texts come from string resources, matching the
      // getters.
      setTicketHeader(defaultPrefs.getString("ticket_header_key", context.getString(R.string.ticket_header_default)));
      setTicketFooter(defaultPrefs.getString("ticket_footer_key", context.getString(R.string.ticket_footer_default)));
      setKioskBackgroundColor(defaultPrefs.getString("pref_kiosk_background_color_key", "#000090"));
      setKioskFontColor(defaultPrefs.getString("pref_kiosk_font_color_key", "#FFFFFF"));
      setWelcomeMessage(defaultPrefs.getString(context.getString(R.string.pref_welcome_message_key), context.getString(R.string.welcome_message_default)));
      setWelcomeTitle(defaultPrefs.getString(context.getString(R.string.pref_welcome_title_key), context.getString(R.string.welcome_title_default)));

      // Removal comes after all the copies above, so each value leaves the default file only once
      // it has been written to this one.
      SharedPreferences.Editor editor = defaultPrefs.edit();
      editor.remove("managed_services").remove("box_name_key");
      editor.remove("cast_button_demo_key").remove("display_demo_key").remove("drawer_demo_key").remove("services_button_demo_key").remove("first_launch_key");
      editor.remove("pref_is_gallery_initiated").remove("pref_last_customer_event_key");
      editor.remove("pref_logo_print_code").remove("printer_logo_mode_key").remove("pref_printer_connection_type_key").remove("printer_mac_key").remove("printer_name_key");
      editor.remove("printer_logo_pos_key").remove("printer_logo_sent_key").remove("pref_printer_ip_address_key").remove("pref_printer_port_number_key");
      editor.remove("pref_printer_serial_bauds_key").remove("pref_printer_serial_bits_key").remove("pref_printer_serial_parity_key").remove("pref_printer_serial_stop_bits_key");
      editor.remove("ticket_header_key").remove("ticket_footer_key");
      editor.remove("pref_kiosk_background_color_key").remove("pref_kiosk_font_color_key").remove(context.getString(R.string.pref_welcome_message_key)).remove(context.getString(R.string.pref_welcome_title_key));
      // apply writes to disk in the background; the in-memory values change at once.
      editor.apply();
   }

   // clang-format on

   public void removeManagedService(final String serviceName) {

      // getManagedServices returns a fresh copy, so changing it here is allowed;
      // setManagedServices then stores it and notifies. Removing a name that is not present still
      // rewrites the set and notifies.
      Set<String> services = getManagedServices();
      services.remove(serviceName);
      setManagedServices(services);
   }

   public void removeManagedServicesListener(Callback<Set<String>> listener) {

      synchronized (managedServicesListeners) {
         managedServicesListeners.remove(listener);
      }

   }

   public void removeBoxNameListener(Callback<String> listener) {

      synchronized (boxNameListeners) {
         boxNameListeners.remove(listener);
      }

   }

   public void setAppViewType(int type) {

      preferences.edit().putInt("pref_selected_view_type", type).apply();
   }

   @SettingAccessor
   public int getAppViewType() {

      return preferences.getInt("pref_selected_view_type", 0);
   }

   public void setCachedSubscriptionQuery(HashMap<String, Object> data) {

      // Java-serializes the map and stores it as Base64 text. An IOException is logged and nothing
      // is written, so the earlier value stays.
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      ObjectOutputStream objectOutputStream;

      try {
         objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
         objectOutputStream.writeObject(data);
         objectOutputStream.flush();
         objectOutputStream.close();
         byteArrayOutputStream.close();

         String serializedData = new String(Base64.encode(byteArrayOutputStream.toByteArray(), 0));

         preferences.edit().putString("pref_cached_subscription_query", serializedData).apply();
      }
      catch (IOException e) {
         e.printStackTrace();
      }

   }

   @SettingAccessor
   public HashMap<String, String> getCachedSubscriptionQuery() {

      HashMap<String, String> data = new HashMap<>();

      // An absent key, or a read that fails with IOException or ClassNotFoundException, returns an
      // empty map.
      String serializedData = preferences.getString("pref_cached_subscription_query", null);

      if (serializedData != null) {

         try {
            byte[] bytes = Base64.decode(serializedData, 0);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
            ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);

            // The cast is unchecked; entries come back with the types they were written with.
            data = (HashMap<String, String>) objectInputStream.readObject();
         }
         catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
         }
      }

      return data;
   }

   public void setCastButtonDemo(boolean shown) {

      preferences.edit().putBoolean("cast_button_demo_key", shown).apply();
   }

   public void setDisplayDemo(boolean shown) {

      preferences.edit().putBoolean("display_demo_key", shown).apply();
   }

   public void setDrawerDemo(boolean shown) {

      preferences.edit().putBoolean("drawer_demo_key", shown).apply();
   }

   public void setEndKiosk(boolean end) {

      preferences.edit().putBoolean("pref_end_kiosk", end).apply();
   }

   public void setFirstLaunch(boolean launched) {

      preferences.edit().putBoolean("first_launch_key", launched).apply();
   }

   public void setGalleryInitiated(boolean firstTickets) {

      preferences.edit().putBoolean("pref_is_gallery_initiated", firstTickets).apply();
   }

   @PublicSetting
   public Set<String> getHiddenServices() {

      // The stored set is returned as is, not copied as in getManagedServices, so callers must not
      // modify it, per the SharedPreferences rules.
      return preferences.getStringSet("hidden_services", defaultHiddenServices);
   }

   public void setHiddenServices(Set<String> hiddenServices) {

      preferences.edit().putStringSet("hidden_services", hiddenServices).apply();
   }

   @SettingAccessor
   public String getKioskBackgroundColor() {

      // The same default is used in migration; both must stay in step.
      return preferences.getString("pref_kiosk_background_color_key", "#000090");
   }

   public void setKioskBackgroundColor(String color) {

      preferences.edit().putString("pref_kiosk_background_color_key", color).apply();
   }

   @SettingAccessor
   public String getKioskFontColor() {

      return preferences.getString("pref_kiosk_font_color_key", "#FFFFFF");
   }

   public void setKioskFontColor(String color) {

      preferences.edit().putString("pref_kiosk_font_color_key", color).apply();
   }

   public void setKioskLockHomeButton(boolean locked) {

      preferences.edit().putBoolean(context.getString(R.string.pref_kiosk_lock_home_button_key), locked).apply();
   }

   public void setKioskLockStatusBar(boolean locked) {

      preferences.edit().putBoolean(context.getString(R.string.pref_kiosk_lock_status_bar_key), locked).apply();
   }

   public void setLastCustomerEvent(String event) {

      preferences.edit().putString("pref_last_customer_event_key", event).apply();
   }

   public void setLastSpeakerView(int view) {

      preferences.edit().putInt("last_speaker_view_key", view).apply();
   }

   @SettingAccessor
   public int getLogoPrintMode() {

      return preferences.getInt("printer_logo_mode_key", 0);
   }

   public void setLogoPrintCode(byte[] code) {

      // A null code removes the key instead of storing a value; bytes are kept as Base64 text.
      if (code != null) {
         preferences.edit().putString("pref_logo_print_code", Base64.encodeToString(code, Base64.DEFAULT)).apply();
      }
      else {
         preferences.edit().remove("pref_logo_print_code").apply();
      }
   }

   public void setPrinterLogoMode(int mode) {

      preferences.edit().putInt("printer_logo_mode_key", mode).apply();
   }

   public void setManagedServices(Set<String> services) {

      // Each listener receives the same set instance that was stored.
      preferences.edit().putStringSet("managed_services", services).apply();

      // Listeners run on the caller's thread while this lock is held. A callback must not add or
      // remove listeners, because the set is being iterated.
      synchronized (managedServicesListeners) {
         for (Callback<Set<String>> listener : managedServicesListeners) {
            listener.call(services);
         }
      }
   }

   @SettingAccessor
   public boolean getMakeIncomingCustomerSound() {

      // The default comes from a boolean resource rather than a literal.
      return preferences.getBoolean(context.getString(R.string.pref_customer_incoming_sound_enabled_key), context.getResources().getBoolean(R.bool.customer_incoming_sound_enabled_default));

   }

   @SettingAccessor
   public int getNumberOfLaunches() {

      return preferences.getInt("pref_number_of_launches_key", 0);
   }

   @SettingAccessor
   public int getNumberOfTicketCopies() {

      // Defaults to one copy when nothing is stored.
      return preferences.getInt(context.getString(R.string.pref_printed_ticket_copies_key), 1);
   }

   public void setPrintedTicketCopies(int copies) {

      preferences.edit().putInt(context.getString(R.string.pref_printed_ticket_copies_key), copies).apply();
   }

   @SettingAccessor
   public int getPrinterConnectionType() {

      return preferences.getInt("pref_printer_connection_type_key", 0);
   }

   public void setPrinterConnectionType(int type) {

      preferences.edit().putInt("pref_printer_connection_type_key", type).apply();
   }

   @SettingAccessor
   public String getPrinterIPAddress() {

      return preferences.getString("pref_printer_ip_address_key", "");
   }

   public void setPrinterIpAddress(String address) {

      preferences.edit().putString("pref_printer_ip_address_key", address).apply();
   }

   @SettingAccessor
   public boolean getPrinterInCompatibility() {

      return preferences.getBoolean(context.getString(R.string.pref_printer_compatibility_key), false);
   }

   @PublicSetting
   @SettingAccessor
   public int getPrinterLogoPosition() {

      return preferences.getInt("printer_logo_pos_key", 0);
   }

   public void setPrinterLogoPosition(int pos) {

      preferences.edit().putInt("printer_logo_pos_key", pos).apply();
   }

   public void setPrinterLogoSent(boolean sent) {

      preferences.edit().putBoolean("printer_logo_sent_key", sent).apply();
   }

   public void addManagedService(String serviceName) {

      // Adding a name that is already present still rewrites the set and notifies every listener.
      Set<String> services = getManagedServices();
      services.add(serviceName);
      setManagedServices(services);
   }

   @SettingAccessor
   public String getPrinterMAC() {

      return preferences.getString("printer_mac_key", defaultPrinterMac);
   }

   public void setPrinterMac(String mac) {

      preferences.edit().putString("printer_mac_key", mac).apply();
   }

   public void addManagedServicesListener(Callback<Set<String>> listener) {

      synchronized (managedServicesListeners) {
         managedServicesListeners.add(listener);
      }

      // The new listener is called at once with a copy of the current services, outside the lock,
      // so it starts in step without waiting for the next write.
      listener.call(getManagedServices());

   }

   public void setPrinterName(String name) {

      preferences.edit().putString("printer_name_key", name).apply();
   }

   @SettingAccessor
   public int getPrinterPaperWidth() {

      // The width is stored as text and parsed. A non-numeric value throws NumberFormatException.
      return Integer.parseInt(preferences.getString(context.getString(R.string.pref_printer_paper_width), context.getString(R.string.pref_printer_paper_width_default)));
   }

   public void addBoxNameListener(Callback<String> listener) {

      synchronized (boxNameListeners) {
         boxNameListeners.add(listener);
      }

      // As with managed services, the new listener gets the current name immediately, which may be
      // null.
      listener.call(getBoxName());

   }

   public String getBoxName() {

      return preferences.getString("box_name_key", defaultBoxName);
   }

   // Stores the name and notifies the listeners only when it differs from the stored one
   public void setBoxName(String name) {

      String currentName = getBoxName();

      // Stores and notifies unless both names are non-null and equal. With no name stored, every
      // call writes and notifies, including a call with null.
      if (((name == null) && (currentName != null)) || (currentName == null) || !name.equals(getBoxName())) {

         // A null name passed to putString removes the key, so getBoxName falls back to its null
         // default.
         preferences.edit().putString("box_name_key", name).apply();

         synchronized (boxNameListeners) {
            for (Callback<String> listener : boxNameListeners) {
               listener.call(name);
            }
         }
      }
   }

   /**
    * The name the user gave this device in the system settings (API 25 and up), or the model name
    * when there is none.
    */
   public String getDeviceName() {

      String name = null;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
         name = android.provider.Settings.Global.getString(context.getContentResolver(), android.provider.Settings.Global.DEVICE_NAME);
      }

      return (name != null) ? name : Build.MODEL;
   }

   @SettingAccessor
   public int getPrinterPortNumber() {

      return preferences.getInt("pref_printer_port_number_key", 9100);
   }

   public void setPrinterPortNumber(int portNumber) {

      preferences.edit().putInt("pref_printer_port_number_key", portNumber).apply();
   }

   @SettingAccessor
   public int getPrinterProtocol() {

      // Parsed from text, with the resource default. A stored 0 is later resolved by
      // resolvePrinterProtocol.
      return Integer.parseInt(preferences.getString(context.getString(R.string.pref_printer_protocol_key), defaultPrinterProtocol));
   }

   public int getNumberOfCalls() {

      return preferences.getInt("pref_number_of_calls_key", 0);
   }

   public void resetCallCount() {

      preferences.edit().putInt("pref_number_of_calls_key", 0).apply();
   }

   @SettingAccessor
   public int getPrinterSerialBauds() {

      // Defaults to 4, the same value migration uses.
      return preferences.getInt("pref_printer_serial_bauds_key", 4);
   }

   public void setPrinterSerialBauds(int bauds) {

      preferences.edit().putInt("pref_printer_serial_bauds_key", bauds).apply();
   }

   @SettingAccessor
   public int getPrinterSerialBits() {

      return preferences.getInt("pref_printer_serial_bits_key", 0);
   }

   public void setPrinterSerialBits(int bits) {

      preferences.edit().putInt("pref_printer_serial_bits_key", bits).apply();
   }

   @SettingAccessor
   public int getPrinterSerialParity() {

      return preferences.getInt("pref_printer_serial_parity_key", 0);
   }

   public void setPrinterSerialParity(int parity) {

      preferences.edit().putInt("pref_printer_serial_parity_key", parity).apply();
   }

   public int getPrintMode() {

      // Returns 1 when the graphic code is 1, or when it is 0 and the resolved protocol is not 3;
      // otherwise it returns 2. Example: code 0 with protocol 3 gives 2, and code 2 gives 2. The
      // protocol is resolved only when the code is 0.
      return (((getGraphicPrintCode() == 0) && (resolvePrinterProtocol() != 3)) || (getGraphicPrintCode() == 1)) ? 1 : 2;
   }

   @SettingAccessor
   public int getPrinterSerialStopBits() {

      return preferences.getInt("pref_printer_serial_stop_bits_key", 0);
   }

   public void setPrinterSerialStopBits(int stopBits) {

      preferences.edit().putInt("pref_printer_serial_stop_bits_key", stopBits).apply();
   }

   @SettingAccessor
   public boolean printGraphicCallNumber() {

      // Defaults to true, unlike most flags here, which default to false.
      return preferences.getBoolean(context.getString(R.string.pref_printer_graphic_number_key), true);
   }

   @SettingAccessor
   public boolean printGraphicHeaderFooter() {

      return preferences.getBoolean(context.getString(R.string.pref_printer_graphic_header_footer_key), false);
   }

   @PublicSetting
   @SettingAccessor
   public int getTicketBottomMargin() {

      return preferences.getInt(context.getString(R.string.pref_ticket_bottom_margin_key), 2);
   }

   public void setTicketBottomMargin(int margin) {

      preferences.edit().putInt(context.getString(R.string.pref_ticket_bottom_margin_key), margin).apply();
   }

   @PublicSetting
   @SettingAccessor
   public String getTicketFooter() {

      return preferences.getString("ticket_footer_key", context.getString(R.string.ticket_footer_default));
   }

   public void setTicketFooter(String footer) {

      preferences.edit().putString("ticket_footer_key", footer).apply();
   }

   @PublicSetting
   @SettingAccessor
   public String getTicketHeader() {

      return preferences.getString("ticket_header_key", context.getString(R.string.ticket_header_default));
   }

   public void setTicketHeader(String header) {

      preferences.edit().putString("ticket_header_key", header).apply();
   }

   public LinkedList<MessageTemplate> getVisitorMessages() {

      // The default is empty, so with nothing stored callers get a new empty list they may change
      // freely.
      LinkedList<MessageTemplate> messages = new LinkedList<>(defaultVisitorMessages);
      // A missing key, or data that fails to deserialize, leaves a copy of the default list as the
      // result.
      String serializedMessages = preferences.getString("pref_sent_visitor_messages", null);

      if (serializedMessages != null) {
         try {
            messages = (LinkedList<MessageTemplate>) SerializationCodec.deserialize(serializedMessages);
         }
         catch (IOException e) {
            e.printStackTrace();
         }
         catch (ClassNotFoundException e) {
            e.printStackTrace();
         }
      }

      return messages;
   }

   public void setVisitorMessages(LinkedList<MessageTemplate> messages) {

      String serializedMessage = null;
      try {
         // If serialization throws, serializedMessage stays null. Writing null removes the key, so
         // getVisitorMessages then returns the empty default.
         serializedMessage = SerializationCodec.serialize(messages);
      }
      catch (Exception e) {

      }

      preferences.edit().putString("pref_sent_visitor_messages", serializedMessage).apply();
   }

   @SettingAccessor
   public String getWelcomeMessage() {

      return preferences.getString(context.getString(R.string.pref_welcome_message_key), context.getString(R.string.welcome_message_default));

   }

   public void setWelcomeMessage(String message) {

      preferences.edit().putString(context.getString(R.string.pref_welcome_message_key), message).apply();
   }

   @SettingAccessor
   public String getWelcomeTitle() {

      return preferences.getString(context.getString(R.string.pref_welcome_title_key), context.getString(R.string.welcome_title_default));

   }

   public void setWelcomeTitle(String title) {

      preferences.edit().putString(context.getString(R.string.pref_welcome_title_key), title).apply();
   }

   public void setWindowsButtonDemo(boolean window) {

      preferences.edit().putBoolean("windows_button_demo_key", window).apply();
   }

   public void setServicesButtonDemo(boolean shown) {

      preferences.edit().putBoolean("services_button_demo_key", shown).apply();
   }

   public void setWelcomeShown(boolean shown) {

      preferences.edit().putBoolean("welcome_shown_key", shown).apply();
   }

   @SettingAccessor
   public int getGraphicPrintCode() {

      // Stored as text with a default of "0"; getPrintMode compares the parsed value with 0 and 1.
      return Integer.parseInt(preferences.getString(context.getString(R.string.pref_graphic_print_code_key), String.valueOf(0)));
   }

   public boolean isDisplayDemo() {

      return preferences.getBoolean("display_demo_key", false);
   }

   public boolean isEndKiosk() {

      return preferences.getBoolean("pref_end_kiosk", false);
   }

   @SettingAccessor
   public boolean isKioskHomeSet() {

      return preferences.getBoolean(context.getString(R.string.pref_kiosk_lock_home_button_key), false);

   }

   public boolean isFirstLaunch() {

      // Defaults to true, so a fresh file reports a first launch until setFirstLaunch(false) is
      // called.
      return preferences.getBoolean("first_launch_key", true);
   }

   public boolean isGalleryInitiated() {

      return preferences.getBoolean("pref_is_gallery_initiated", defaultGalleryInitiated);
   }

   public boolean isKioskLockStatusBar() {

      return preferences.getBoolean(context.getString(R.string.pref_kiosk_lock_status_bar_key), false);
   }

   public boolean isKioskLockTasksButton() {

      return preferences.getBoolean(context.getString(R.string.pref_kiosk_lock_tasks_button_key), false);
   }

   @SettingAccessor
   public boolean isPrinterLogoSent() {

      return preferences.getBoolean("printer_logo_sent_key", false);
   }

   @SettingAccessor
   public boolean isRunKioskWhenAppStarts() {

      return preferences.getBoolean(context.getString(R.string.pref_run_kiosk_when_app_starts_key), false);

   }

   public boolean isServicesButtonDemo() {

      return preferences.getBoolean("services_button_demo_key", false);
   }

   public boolean isWelcomeShown() {

      return preferences.getBoolean("welcome_shown_key", false);
   }

   public boolean isWindowsButtonDemo() {

      return preferences.getBoolean("windows_button_demo_key", false);
   }

   public void incrementCallCount() {

      // This is a read, then a write. apply updates the in-memory value at once, so back-to-back
      // calls on one thread count correctly, but calls from several threads need outside ordering.
      preferences.edit().putInt("pref_number_of_calls_key", getNumberOfCalls() + 1).apply();
   }

   public void incrementLaunchCount() {

      // Same read-then-write pattern as incrementCallCount, on the launch counter.
      preferences.edit().putInt("pref_number_of_launches_key", getNumberOfLaunches() + 1).apply();
   }

   public int getLastSpeakerView() {

      return preferences.getInt("last_speaker_view_key", 0);
   }

   public String getLastCustomerEvent() {

      return preferences.getString("pref_last_customer_event_key", "");
   }

   @PublicSetting
   @SettingAccessor
   public int getServiceButtonsGridColumns() {

      return preferences.getInt(context.getString(R.string.pref_kiosk_button_grid_columns_key), 1);
   }

   public void setKioskButtonGridColumns(int count) {

      preferences.edit().putInt(context.getString(R.string.pref_kiosk_button_grid_columns_key), count).apply();
   }

   @PublicSetting
   public Map<String, Integer> getServiceButtonsOrder() {

      // An empty JSONObject serializes to "{}", so with nothing stored the result is an empty map.
      JSONObject defaultOrder = new JSONObject();

      return parseIntMap(preferences.getString("service_buttons_order", defaultOrder.toString()));
   }

   public void setServiceButtonsOrder(Map<String, Integer> order) {

      preferences.edit().putString("service_buttons_order", Settings.serializeMap(order)).apply();
   }

   public Set<String> getManagedServices() {

      // The set from getStringSet must not be modified, so a copy is returned for callers such as
      // addManagedService to change.
      return new HashSet<>(preferences.getStringSet("managed_services", defaultManagedServices));
   }

   public SharedPreferences getPreferences() {

      // Direct access skips the listeners and the typed defaults kept by the accessors.
      return preferences;
   }

   @SettingAccessor
   public Pair<Integer, Integer> getPrinterUsbVidPid() {

      Pair<Integer, Integer> defaultValue = null;

      // The stored text has the form "vid:pid" in decimal, as written by setPrinterUsbVidPid.
      String vidPid = preferences.getString("pref_printer_usb_vid_pid_key", "");

      if (!vidPid.isEmpty()) {

         String[] tokens = vidPid.split(":");

         // Example: "1208:3624" gives the pair (1208, 3624). An empty value, or one like "1:2:3"
         // with three tokens, gives null. A non-numeric token throws NumberFormatException.
         if (tokens.length == 2) {

            defaultValue = new Pair<>(Integer.parseInt(tokens[0]), Integer.parseInt(tokens[1]));
         }
      }

      return defaultValue;
   }

   public void setPrinterUsbVidPid(Pair<Integer, Integer> vidPid) {

      // vidPid must be non-null. Both parts are written in decimal joined by a colon.
      preferences.edit().putString("pref_printer_usb_vid_pid_key", String.valueOf(vidPid.first) + ":" + String.valueOf(vidPid.second)).apply();
   }

   // Maps each annotated getter, named without its get/is prefix, to its current value
   public Map collectAnnotatedSettings() {

      Map<String, Object> map = new HashMap<>();
      Method[] methods = this.getClass().getDeclaredMethods();

      for (Method method : methods) {

         if (method.isAnnotationPresent(SettingAccessor.class)) {
            try {

               // A leading get or is is removed and the first letter lowercased. Example:
               // getPrinterMAC gives printerMAC, isPrinterLogoSent gives printerLogoSent, and
               // printGraphicCallNumber, with no prefix, keeps its name.
               String key = method.getName().replaceFirst("^get|^is", "");
               key = key.substring(0, 1).toLowerCase() + key.substring(1);

               Object value = method.invoke(this);

               // Sets and HashMaps become their toString text, e.g. the cached subscription query;
               // other values such as the USB Pair stay objects.
               if ((value instanceof Set) || (value instanceof HashMap)) {
                  value = value.toString();
               }

               map.put(key, value);
            }
            catch (IllegalAccessException e) {
               e.printStackTrace();
            }
            catch (InvocationTargetException e) {
               e.printStackTrace();
            }
         }
      }

      return map;
   }

   /**
    * Uses the same key rule as collectAnnotatedSettings, but over PublicSetting getters.
    */
   public Map<String, Object> collectPublicSettings() {

      Map<String, Object> map = new HashMap<>();

      for (Method method : this.getClass().getDeclaredMethods()) {

         if (method.isAnnotationPresent(PublicSetting.class)) {
            try {

               String key = method.getName().replaceFirst("^get|^is", "");
               key = key.substring(0, 1).toLowerCase() + key.substring(1);

               Object value = method.invoke(this);

               // Only Sets are turned into text here, so the Map from getServiceButtonsOrder goes
               // in as is, and a null from getHiddenServices is stored as null.
               if (value instanceof Set) {
                  value = value.toString();
               }

               map.put(key, value);
            }
            catch (IllegalAccessException e) {
               e.printStackTrace();
            }
            catch (InvocationTargetException e) {
               e.printStackTrace();
            }
         }
      }

      return map;
   }

   // A stored protocol of 0 is resolved from the connection type and printer address
   public int resolvePrinterProtocol() {

      int protocol = getPrinterProtocol();

      // Example: a stored 0 with connection type 1 and a MAC equal to this literal gives 3; any
      // other type or MAC gives 1. A nonzero stored value is returned unchanged.
      if (protocol == 0) {

         protocol = 1;

         if (getPrinterConnectionType() == 1) {

            String mac = getPrinterMAC();

            if ("00:11:22:33:44:55".equals(mac)) {

               protocol = 3;
            }
         }
      }

      return protocol;
   }
}
