/*
 * Draws the span's drawable vertically centred between the line's top and bottom, reusing one
 * drawable instance across draws for as long as the garbage collector keeps it.
 */
package ar.com.soltator.ezturnscast.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

public class CachedDrawableSpan extends ImageSpan {

   private WeakReference<Drawable> cachedDrawable;

   CachedDrawableSpan(Context context, int resource) {

      super(context, resource);
   }

   @Override
   public void draw(final Canvas canvas, final CharSequence text, final int start, final int end, final float x, final int top, final int y, final int bottom, final Paint paint) {

      Drawable drawable = getCachedDrawable();

      // The save and restore pair keeps the translation from affecting anything drawn on this
      // canvas afterwards.
      canvas.save();

      // Centers the drawable vertically within the line
      int transY = top + (bottom - top - drawable.getBounds().bottom) / 2;

      // Example: top 0, bottom 40 and a drawable bound bottom of 20 give transY 0 + (40 - 0 - 20)
      // / 2 = 10.
      canvas.translate(x, transY);

      drawable.draw(canvas);
      canvas.restore();
   }

   private Drawable getCachedDrawable() {

      Drawable drawable = cachedDrawable != null ? cachedDrawable.get() : null;

      // The reference is weak, so after collection getDrawable() runs again and the new instance
      // is cached instead.
      if (drawable == null) {

         drawable = getDrawable();

         cachedDrawable = new WeakReference<>(drawable);
      }

      return drawable;
   }
}
