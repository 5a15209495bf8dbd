/*
 * Holds a check-in invitation record for Firebase Realtime Database, with its short-named fields
 * filled from the database and toMap building the map for writes; key is kept out of storage.
 */
package ar.com.soltator.ezturnscast.database;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.ServerValue;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@IgnoreExtraProperties
public class CheckInInvitation implements Serializable {
    public static final String TIMESTAMP_KEY = "timestamp";

    public Long st;  //Sent Date
    public Long du;  //Duration
    public String uid; //topic message
    public String so; //service origin
    public Long us; //user smart device
    public boolean ud; //user updated
    public Boolean ac;  //active
    public Object ss;  //acked

    @Exclude
    public String key;

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        // The sent time is always written as the server placeholder, whatever st holds locally.
        result.put("st", ServerValue.TIMESTAMP);
        result.put("du", du);
        result.put("uid", uid);
        result.put("so", so);
        result.put("us", us);
        result.put("ud", ud);
        result.put("ac", ac);
        result.put("ss", ss);
        return result;
    }

    @Exclude
    public boolean isActive() {
        // A missing ac counts as active, so only an explicit false makes the invitation inactive.
        return ac == null || ac;
    }
}
