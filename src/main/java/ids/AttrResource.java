/*
 * Exposes one integer resource identifier as a constant assigned in a static initializer.
 */
package ids;

public final class AttrResource {

    public static final int resourceId;

    static {
        resourceId = 2130969573;
    }
}
