/*
 * Holds a display code record for Firebase Realtime Database, with toMap building the map for
 * writes; key is kept out of storage.
 */
package ar.com.soltator.ezturnscast.database;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.ServerValue;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@IgnoreExtraProperties
public class DisplayCode implements Serializable {
    public static final String TIMESTAMP_KEY = "timestamp";

    public Long st;  //Sent Date
    public Long du;  //Duration
    public String tk;
    public String uid;

    @Exclude
    public String key;

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        // st is always written as the server placeholder, ignoring any local value.
        result.put("st", ServerValue.TIMESTAMP);
        result.put("du", du);
        result.put("uid", uid);
        result.put("tk", tk);
        return result;
    }
}
