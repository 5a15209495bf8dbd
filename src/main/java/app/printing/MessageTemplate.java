/*
 * Serializable title and body pair, stamped at construction with the current time in epoch
 * milliseconds.
 */
package app.printing;

import java.io.Serializable;
import java.util.Date;

public class MessageTemplate implements Serializable {
    public String title, body;
    public long timestamp;

    /**
     * Public constructor
     */
    public MessageTemplate(String name, String value) {
        this.title = name;
        this.body = value;
        this.timestamp = new Date().getTime();
    }
}
