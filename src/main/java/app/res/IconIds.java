/*
 * Holds four icon resource ids as compile-time integer constants.
 */
package app.res;

public final class IconIds {
   public static final int iconFirst = 2131231592;

   public static final int iconSecond = 2131231594;

   public static final int iconThird = 2131231602;

   public static final int iconFourth = 2131231603;
}
