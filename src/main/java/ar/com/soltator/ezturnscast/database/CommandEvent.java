package ar.com.soltator.ezturnscast.database;

import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.ServerValue;

/**
 * A command under events/commands, such as "turnOffScreen" for the displays or "refreshBilling"
 * for the app. Listeners pick up commands stamped at or after their own start time.
 */
@IgnoreExtraProperties
public class CommandEvent {
    public String type;
    public String data;
    public Long timestamp;

    public CommandEvent() {
    }

    public CommandEvent(String type, String data) {
        this.type = type;
        this.data = data;
    }

    /**
     * Null becomes the database server-time placeholder, so new commands get the server's clock.
     */
    public Object getTimestamp() {
        return this.timestamp == null ? ServerValue.TIMESTAMP : this.timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
