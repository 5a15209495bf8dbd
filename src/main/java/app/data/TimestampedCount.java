/*
 * Holds an int count and a long timestamp, both fixed at construction.
 */
package app.data;

public class TimestampedCount {

    private long timestamp = 0;

    private int count = 0;

    /**
     * Leaves the timestamp at 0, so getTimestamp() returns 0 for counts built this way.
     */
    public TimestampedCount(int count) {
        this.count = count;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getCount() {
        return count;
    }

    public TimestampedCount(long timestamp, int count) {
        this.timestamp = timestamp;
        this.count = count;
    }
}
