/*
 * Holds an announcement record for a Firebase Realtime Database node, read and written through its
 * public fields and getters. A new event leaves the timestamp null so that writes send the
 * server-timestamp placeholder, while reads store the server's value through setTimestamp;
 * clearTimestamp puts an event back into the placeholder state. toMap gives the same fields as a
 * map for update calls.
 */
package ar.com.soltator.ezturnscast.database;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

@IgnoreExtraProperties
public class AnnouncementEvent implements Cloneable {
    public String url;
    public String window;
    public String servicePrefix;
    public String wise; // window service
    public Long timestamp;

    public String data;
    public String name;

    public String eventKey;

    public AnnouncementEvent() {
    }

    public AnnouncementEvent(String windowId, String serviceName, String message) {
        this.window = windowId;
        this.servicePrefix = serviceName;
        // Uses the field set on the line above, so these assignments must keep their order; for
        // example window "3" and service "A" give "3_A".
        this.wise = windowId + "_" + servicePrefix;
        this.url = message;
    }

    @Exclude
    public void clearTimestamp() {
        this.timestamp = null;
    }

    @Override
    public Object clone() {
        try {
            // The class implements Cloneable, so this shallow copy is the normal path; the catch
            // branch copies window, service, url, timestamp and name, recomputing wise, but not
            // data or eventKey.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            AnnouncementEvent copy = new AnnouncementEvent(this.window, this.servicePrefix, this.url);
            copy.timestamp = this.timestamp;
            copy.name = this.name;
            return copy;
        }
    }

    @Exclude
    public String getEventKey() {
        return this.eventKey;
    }

    public Object getTimestamp() {
        // A null timestamp yields Firebase's ServerValue.TIMESTAMP placeholder, which the server
        // replaces with its own time on write; otherwise the stored value is returned.
        return this.timestamp == null ? ServerValue.TIMESTAMP : this.timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("window", this.window);
        result.put("servicePrefix", this.servicePrefix);
        result.put("url", this.url);
        result.put("wise", this.wise);
        result.put("data", this.data);
        result.put("name", this.name);
        result.put("timestamp", this.getTimestamp());
        return result;
    }
}
