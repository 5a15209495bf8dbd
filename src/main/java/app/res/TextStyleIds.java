/*
 * Holds four text style resource ids as compile-time integer constants.
 */
package app.res;

public final class TextStyleIds {
   public static final int styleFirst = 2131952283;

   public static final int styleSecond = 2131952284;

   public static final int styleThird = 2131952286;

   public static final int styleFourth = 2131952285;
}
