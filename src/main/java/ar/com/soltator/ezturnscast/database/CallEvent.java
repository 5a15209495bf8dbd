/*
 * Models a call record in Firebase Realtime Database: a window calling a number of a service,
 * optionally with the service and number it was first issued under. The constructors derive the
 * combined query keys from their arguments, and toMap produces the map written to the database.
 * Serialisation sees getTimestamp, which always yields the server placeholder, while
 * getTimestampLong and setTimestamp carry a real value; toMap prefers a value already set and
 * falls back to the placeholder.
 */
package ar.com.soltator.ezturnscast.database;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.ServerValue;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@IgnoreExtraProperties
public class CallEvent implements Serializable {
    public static final String WINDOW_DB_KEY = "window";
    public static final String WINDOW_SERVICE_DB_KEY = "wise";
    public static final String TIMESTAMP_KEY = "timestamp";

    public String call = null;
    public String window;
    public String servicePrefix;
    public Long number;
    public String wise; //Window Service optimized field query
    public String data;
    public String eventKey;

    public Long timestamp;

    public String os;
    public Long on;

    public String ot;

    public String fw;

    public CallEvent() {
    }

    public CallEvent(String windowId, String serviceId, Long number) {
        this.window = windowId;
        this.servicePrefix = serviceId;
        this.number = number;
        // No separator follows the service, so window "2", service "B" and number 15 give "2_B15";
        // a null number makes toString throw NullPointerException.
        this.call = windowId + "_" + serviceId + number.toString();
        this.wise = windowId + "_" + serviceId;
        this.fw = null;
    }

    public CallEvent(String windowId, String serviceId, Long number, String originalServiceId, Long originalNumber) {
        this.window = windowId;
        this.servicePrefix = serviceId;
        this.number = number;
        this.call = windowId + "_" + serviceId + number.toString();
        this.wise = windowId + "_" + serviceId;
        this.os = originalServiceId;
        this.on = originalNumber;
        // ot is set only when both original parts are present, e.g. "A" and 7 give "A7"; otherwise
        // it stays null even if os or on alone is set.
        if (originalServiceId != null && originalNumber != null) {
            this.ot = originalServiceId + originalNumber.toString();
        }

        this.fw = null;
    }

    @Exclude
    public String getOriginalService() {
        return os;
    }

    @Exclude
    public Long getOriginalNumber() {
        return on;
    }

    @Exclude
    public boolean hasOriginalService() {
        return os != null;
    }

    @Exclude
    public boolean hasOriginalNumber() {
        return on != null;
    }

    /**
     * Ignores the stored field and always returns the placeholder, so serialising the whole object
     * asks the server to stamp it.
     */
    public Map<String, String> getTimestamp() {
        return ServerValue.TIMESTAMP;
    }

    @Exclude
    public Long getTimestampLong() {
        return this.timestamp;
    }

    public void setTimestamp (Long timestamp) {
        this.timestamp = timestamp;
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("window", this.window);
        result.put("servicePrefix", this.servicePrefix);
        result.put("number", this.number);
        result.put("call", this.call);
        result.put("wise", this.wise);
        result.put("data", this.data);
        // The cast to Object lets the conditional mix a Long with the placeholder map, so an event
        // whose timestamp was set keeps it; os, on, ot and eventKey are not part of the map.
        result.put("timestamp", this.getTimestampLong() != null ? (Object) this.getTimestampLong() : this.getTimestamp());
        result.put("fw", this.fw);
        return result;
    }
}
