/*
 * Exposes one integer view identifier as a constant assigned in a static initializer.
 */
package ids;

public final class ViewIdResource {

    public static final int resourceId;

    static {
        resourceId = 2131362432;
    }
}
