package ar.com.soltator.ezturnscast.database;

import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.ServerValue;

/**
 * A debug entry under events/debug: a type such as "PRINTER_DEBUG", a free text description and
 * the server time it was written.
 */
@IgnoreExtraProperties
public class DebugLogEvent {
    public String type;
    public String desc;
    public Long timestamp;

    public DebugLogEvent() {
    }

    public DebugLogEvent(String type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    /**
     * Null becomes the database server-time placeholder.
     */
    public Object getTimestamp() {
        return this.timestamp == null ? ServerValue.TIMESTAMP : this.timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
