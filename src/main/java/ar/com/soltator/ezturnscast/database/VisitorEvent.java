/*
 * Models a visitor's ticket record in Firebase Realtime Database: a service and number, a sync id,
 * optional messaging ids and an optional original service and number. The constructors add these
 * in layers, each deriving sn from service and number, and the widest one also derives ot when
 * both original parts are given. getTimestamp exposes the server placeholder to serialisation
 * while getTimestampLong and setTimestamp hold the real value, and toMap writes the stored value
 * as it is.
 */
package ar.com.soltator.ezturnscast.database;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.ServerValue;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

//Database Visitor Event
@IgnoreExtraProperties
public class VisitorEvent implements Serializable {
    public static final String TIMESTAMP_KEY = "timestamp";

    public String servicePrefix;
    public Long number;
    public Long timestamp;
    public String sn;

    public String id;
    public String mt;
    public String vuid;

    public String os;
    public Long on;
    public String ot;

    public Long ct;

    public String eventKey;

    public VisitorEvent() {
    }

    public VisitorEvent(String serviceId, String syncId, Long number) {
        this.servicePrefix = serviceId;
        this.number = number;
        // sn joins service and number without a separator, e.g. "C" and 42 give "C42"; a null
        // number makes toString throw NullPointerException.
        this.sn = serviceId + number.toString();
        this.id = syncId;
    }

    public VisitorEvent(String serviceId, String syncId, Long number, String messagingId, String visitorId) {
        this.servicePrefix = serviceId;
        this.number = number;
        this.sn = serviceId + number.toString();
        this.id = syncId;
        this.mt = messagingId;
        this.vuid = visitorId;
    }

    public VisitorEvent(String serviceId, String syncId, Long number, String messagingId, String visitorId
            , String originalServiceId, Long originalNumber) {
        this.servicePrefix = serviceId;
        this.number = number;
        this.sn = serviceId + number.toString();
        this.id = syncId;
        this.mt = messagingId;
        this.vuid = visitorId;
        this.os = originalServiceId;
        this.on = originalNumber;
        // ot needs both parts; with only one of them it stays null.
        if (originalServiceId != null && originalNumber != null) {
            this.ot = originalServiceId + originalNumber.toString();
        }
    }

    @Exclude
    public String getEventKey() {
        return this.eventKey;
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
     * Always the placeholder, so whole-object writes ask the server for its time; the stored field
     * is reached only through getTimestampLong.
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
        result.put("servicePrefix", this.servicePrefix);
        result.put("number", this.number);
        // Unlike getTimestamp, this writes the stored value, so a null timestamp stores null
        // rather than the server placeholder; os, on, ot, ct and eventKey are not written.
        result.put("timestamp", this.getTimestampLong());
        result.put("sn", this.sn);
        result.put("id", this.id);
        result.put("mt", this.mt);
        result.put("vuid", this.vuid);
        return result;
    }

    @Exclude
    public boolean hasMessagingID() {
        // True when either mt or vuid is set, even if the other is null.
        return mt != null  || vuid != null;
    }
}
