/*
 * Reads display settings from a raw HashMap once, at construction, into final fields exposed
 * through getters, filling in a default for each absent key.
 */
package app.data;

import java.util.HashMap;

public class RenderOptions {

    private final int maxSegments;

    private final int maxSlots;

    private final int maxWidth;

    private final String subtitle;

    private final boolean shadow;

    private final boolean remote;
    
    private final boolean diagonalAllowed;

    /**
     * Each value is cast to String, Integer or Boolean. A present key holding another type throws
     * ClassCastException, and a present Integer or Boolean key mapped to null throws
     * NullPointerException on unboxing.
     */
    public RenderOptions(HashMap displayOptions) {
        // Only key presence is checked, so a null under "sub" gives a null subtitle rather than
        // "none".
        subtitle = displayOptions.containsKey("sub") ? (String) displayOptions.get("sub") : "none";
        // For example, a map without "mxse" gives 1, and one mapping "mxse" to 4 gives 4.
        maxSegments = displayOptions.containsKey("mxse") ? (Integer) displayOptions.get("mxse") : 1;
        maxWidth = displayOptions.containsKey("mxwi") ? (Integer) displayOptions.get("mxwi") : 1;
        maxSlots = displayOptions.containsKey("mxsl") ? (Integer) displayOptions.get("mxsl") : 1;
        // Shadow defaults to true, while remote and diagonal default to false.
        shadow = displayOptions.containsKey("shad") ? (Boolean) displayOptions.get("shad") : true;
        remote = displayOptions.containsKey("rmt") ? (Boolean) displayOptions.get("rmt") : false;
        diagonalAllowed = displayOptions.containsKey("da") ? (Boolean) displayOptions.get("da") : false;
    }

    public int getMaxSegments() {
        return maxSegments;
    }

    public int getMaxSlots() {
        return maxSlots;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public boolean isDiagonalAllowed() {
        return diagonalAllowed;
    }

    public boolean isRemote() {
        return remote;
    }

    public boolean hasShadow() {
        return shadow;
    }
}
