/*
 * Stand-in for com.askjeffreyliu.floydsteinbergdithering.Utils (the FloydSteinbergDithering
 * library), which is not served: a Floyd–Steinberg dither of a bitmap to black and white, as the
 * printer logo needs it.
 */
package com.askjeffreyliu.floydsteinbergdithering;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Black-and-white conversions of bitmaps.
 */
public class Utils {

    private Utils() {
    }

    /**
     * Returns a new ARGB_8888 bitmap of the same size holding only black and white pixels: each
     * pixel's luminance (transparent parts count as white paper) is set to the nearer of black and
     * white, and the difference is spread to the unvisited neighbours with the Floyd–Steinberg
     * weights 7/16, 3/16, 5/16 and 1/16.
     */
    public static Bitmap floydSteinbergDithering(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);

        float[] gray = new float[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            float alpha = Color.alpha(c) / 255f;
            float luminance = 0.299f * Color.red(c) + 0.587f * Color.green(c) + 0.114f * Color.blue(c);
            gray[i] = luminance * alpha + 255f * (1f - alpha);
        }

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                float old = gray[i];
                float value = old < 128f ? 0f : 255f;
                float error = old - value;
                pixels[i] = value == 0f ? Color.BLACK : Color.WHITE;
                if (x + 1 < width) {
                    gray[i + 1] += error * 7f / 16f;
                }
                if (y + 1 < height) {
                    if (x > 0) {
                        gray[i + width - 1] += error * 3f / 16f;
                    }
                    gray[i + width] += error * 5f / 16f;
                    if (x + 1 < width) {
                        gray[i + width + 1] += error * 1f / 16f;
                    }
                }
            }
        }

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }
}
