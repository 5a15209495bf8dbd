/*
 * Holds a single string resource id as a constant.
 */
package app.res;

public final class StringIds {
   public static final int firstStringId = 2131034121;
}
