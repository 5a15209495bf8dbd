package app.printing;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

/**
 * Encodes a bitmap as one ESC/POS raster image command (GS v 0). As in the rest of the printer
 * code, a pixel whose red value is 0 is printed black; every other pixel stays blank.
 */
public class BitmapEncoder
{
    public static byte[] encode(Bitmap bitmap)
    {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int bytesPerRow = (width + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x1D);
        out.write('v');
        out.write('0');
        out.write(0);
        out.write(bytesPerRow % 256);
        out.write(bytesPerRow / 256);
        out.write(height % 256);
        out.write(height / 256);
        for (int y = 0; y < height; y++) {
            for (int b = 0; b < bytesPerRow; b++) {
                int value = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = b * 8 + bit;
                    if (x < width && Color.red(bitmap.getPixel(x, y)) == 0) {
                        value |= 0x80 >> bit;
                    }
                }
                out.write(value);
            }
        }
        return out.toByteArray();
    }
}
