/*
 * Holds four layout resource ids as compile-time constants, whose values rise by one from first to
 * fourth.
 */
package app.resourceids;

import androidx.annotation.LayoutRes;

public final class LayoutIds {
    @LayoutRes
    public static final int firstLayoutId = 2131558466;
    @LayoutRes
    public static final int secondLayoutId = 2131558467;
    @LayoutRes
    public static final int thirdLayoutId = 2131558468;
    @LayoutRes
    public static final int fourthLayoutId = 2131558469;
}
