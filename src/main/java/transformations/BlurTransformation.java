package transformations;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that blurs the image. The bitmap is first scaled down by the sampling
 * factor (1 keeps its size), then blurred with the given radius in pixels of the scaled bitmap.
 * Three box-blur passes in each direction approximate a gaussian blur. The context is not kept.
 */
public class BlurTransformation implements Transformation {

    private final int radius;
    private final int sampling;

    public BlurTransformation(Context context, int radius, int sampling) {
        this.radius = radius;
        this.sampling = Math.max(1, sampling);
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = Math.max(1, source.getWidth() / sampling);
        int height = Math.max(1, source.getHeight() / sampling);

        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        Bitmap blurred = scaled.copy(Bitmap.Config.ARGB_8888, true);
        if (scaled != source) {
            scaled.recycle();
        }

        int[] pixels = new int[width * height];
        blurred.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] buffer = new int[pixels.length];
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, buffer, width, height, radius, true);
            boxBlur(buffer, pixels, width, height, radius, false);
        }
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);

        // Picasso requires the source to be recycled when another bitmap is returned.
        source.recycle();
        return blurred;
    }

    @Override
    public String key() {
        return "BlurTransformation(radius=" + radius + ", sampling=" + sampling + ")";
    }

    /**
     * One running-sum box blur along rows (horizontal) or columns, from src into dst. Pixels past
     * the edges repeat the edge pixel.
     */
    private static void boxBlur(int[] src, int[] dst, int width, int height, int radius,
                                boolean horizontal) {
        if (radius < 1) {
            System.arraycopy(src, 0, dst, 0, src.length);
            return;
        }
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int step = horizontal ? 1 : width;
        int window = 2 * radius + 1;

        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * width : line;
            int last = length - 1;
            long a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = src[start + clamp(i, last) * step];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                dst[start + i * step] = (int) (a / window) << 24 | (int) (r / window) << 16
                        | (int) (g / window) << 8 | (int) (b / window);
                int out = src[start + clamp(i - radius, last) * step];
                int in = src[start + clamp(i + radius + 1, last) * step];
                a += (in >>> 24) - (out >>> 24);
                r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                b += (in & 0xff) - (out & 0xff);
            }
        }
    }

    private static int clamp(int index, int last) {
        return index < 0 ? 0 : (index > last ? last : index);
    }
}
