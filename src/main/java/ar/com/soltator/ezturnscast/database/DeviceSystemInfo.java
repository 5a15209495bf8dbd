/*
 * Gathers the device's build properties and default locale into a flat record that can be stored
 * in Firebase Realtime Database. The nested collector's static collect method fills a fresh
 * instance from android.os.Build and Locale, and toMap copies every field into a map keyed by the
 * field's own name for writing.
 */
package ar.com.soltator.ezturnscast.database;

import android.os.Build;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

@IgnoreExtraProperties
public class DeviceSystemInfo {

    /**
     * Static nested, so collect needs no outer instance and no Context.
     */
    public static class DeviceSystemInfoCollector {

        public static DeviceSystemInfo collect() {
            String country;
            String language;
            DeviceSystemInfo dsi = new DeviceSystemInfo();

            // Get the source of the build
            dsi.model = Build.MODEL;
            dsi.id = Build.ID;
            dsi.manufacturer = Build.MANUFACTURER;
            dsi.brand = Build.BRAND;
            dsi.type = Build.TYPE;
            dsi.user = Build.USER;
            // Build.VERSION_CODES.BASE is the constant for the first Android release, not the
            // running SDK level; versionSDK holds that level as a string from the deprecated
            // Build.VERSION.SDK.
            dsi.versionBase = Build.VERSION_CODES.BASE;
            dsi.versionIncremental = Build.VERSION.INCREMENTAL;
            dsi.versionSDK = Build.VERSION.SDK;
            dsi.board = Build.BOARD;
            dsi.host = Build.HOST;
            dsi.fingerprint = Build.FINGERPRINT;
            dsi.versionRelease = Build.VERSION.RELEASE;

            // Get the country information
            Locale locale = Locale.getDefault();
            // getISO3Country and getISO3Language throw MissingResourceException when the locale
            // has no three-letter code, so each falls back to "N/A" on its own and one failure
            // does not hide the other value.
            try {
                country = locale.getISO3Country();
            } catch (MissingResourceException e) {
                country = "N/A";
            }
            try {
                language = locale.getISO3Language();
            } catch (MissingResourceException e) {
                language = "N/A";
            }
            dsi.countryCode = country;
            dsi.languageCode = language;
            // A literal, so it stays the same whatever the installed package reports.
            dsi.appVersionName = "1.2.4-120";
            return dsi;
        }
    }

    public String model;
    public String id;
    public String manufacturer;
    public String brand;
    public String type;
    public String user;
    public String countryCode;
    public String languageCode;
    /**
     * Primitive, so an absent value reads as 0 rather than null.
     */
    public long versionBase;
    public String versionIncremental;
    public String versionSDK;
    public String board;
    public String host;
    public String fingerprint;
    public String versionRelease;
    public String appVersionName;

    @Exclude
    public Map<String, Object> toMap() {

        // Keys match the field names, so this map and direct object serialisation give the same
        // node shape.
        HashMap<String, Object> result = new HashMap<>();
        result.put("model", model);
        result.put("id", id);
        result.put("manufacturer", manufacturer);
        result.put("brand", brand);
        result.put("type", type);
        result.put("user", user);
        result.put("versionBase", versionBase);
        result.put("versionIncremental", versionIncremental);
        result.put("versionSDK", versionSDK);
        result.put("board", board);
        result.put("host", host);
        result.put("fingerprint", fingerprint);
        result.put("versionRelease", versionRelease);

        result.put("countryCode", countryCode);
        result.put("languageCode", languageCode);
        result.put("appVersionName", appVersionName);

        return result;
    }
}
