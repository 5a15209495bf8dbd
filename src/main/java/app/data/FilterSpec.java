/*
 * Bundles a key, a title, an optional Long and two callbacks, one taking Long and one taking
 * Integer. All are set in a constructor and read back through getters, and no setters exist.
 */
package app.data;

import app.printing.Callback;

public class FilterSpec {

    private String key;

    private String title;

    /**
     * Stays null unless the five-argument constructor supplies it.
     */
    private Long longValue = null;

    private Callback<Long> longFilter = null;

    private Callback<Integer> intFilter = null;

    /**
     * longValue stays null with this constructor; getNumber() returns null, not zero.
     */
    public FilterSpec(String key, String title, Callback<Long> longFilter, Callback<Integer> intFilter) {
        this.key = key;
        this.title = title;
        this.longFilter = longFilter;
        this.intFilter = intFilter;
    }

    /**
     * Returns the Integer callback stored from the intFilter argument.
     */
    public Callback<Integer> getErrorCallback() {
        return intFilter;
    }

    public Long getNumber() {
        return longValue;
    }

    /**
     * Returns the title argument.
     */
    public String getService() {
        return title;
    }

    public Callback<Long> getSuccessCallback() {
        return longFilter;
    }

    /**
     * Returns the key argument.
     */
    public String getWindow() {
        return key;
    }

    /**
     * Same as the four-argument form but also stores longValue, which may itself be null.
     */
    public FilterSpec(String key, String title, Long longValue, Callback<Long> longFilter, Callback<Integer> intFilter) {
        this.key = key;
        this.title = title;
        this.longValue = longValue;
        this.longFilter = longFilter;
        this.intFilter = intFilter;
    }
}
