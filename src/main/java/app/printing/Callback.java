/*
 * Single-method hook through which helpers hand back a result of type T.
 */
package app.printing;

public interface Callback<T> {
    void call(T arg);
}
