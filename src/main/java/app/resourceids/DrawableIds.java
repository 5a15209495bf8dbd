/*
 * Holds one drawable resource id as a compile-time constant.
 */
package app.resourceids;

import androidx.annotation.DrawableRes;

public final class DrawableIds {
    @DrawableRes
    public static final int drawableId = 2131230955;
}
