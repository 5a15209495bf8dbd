/*
 * Pairs a string tag with up to two untyped objects in public final fields, and the shorter
 * constructors set the missing ones to null.
 */
package app.data;

public class TaggedPayload {

    public final String tag;

    public final Object payload;

    public final Object extra;

    public TaggedPayload(String tag) {
        this.tag = tag;
        payload = null;
        extra = null;
    }

    public TaggedPayload(String tag, Object payload) {
        this.tag = tag;
        this.payload = payload;
        extra = null;
    }

    public TaggedPayload(String tag, Object payload, Object extra) {
        this.tag = tag;
        this.payload = payload;
        this.extra = extra;
    }
}
