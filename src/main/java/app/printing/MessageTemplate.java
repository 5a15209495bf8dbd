package app.printing;

import java.io.Serializable;
import java.util.Date;

public class MessageTemplate implements Serializable {
    public String name, value;
    public long timestamp;

    /**
     * Public constructor
     */
    public MessageTemplate(String name, String value) {
        this.name = name;
        this.value = value;
        // Creation time in epoch milliseconds. It is serialized with the object.
        this.timestamp = new Date().getTime();
    }
}
