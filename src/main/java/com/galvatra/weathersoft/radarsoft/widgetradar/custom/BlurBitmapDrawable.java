/*
 * Draws a bitmap blurred by a separable box blur. Each draw copies the pixels, averages every
 * channel along rows and then along columns, and paints the result at the canvas origin.
 * setBlurRadius sets the half-width of the averaging window. The static drawToBitmap renders any
 * drawable into a new bitmap so it can be wrapped here.
 */
package com.galvatra.weathersoft.radarsoft.widgetradar.custom;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public class BlurBitmapDrawable extends Drawable {
    private final Bitmap bitmap;
    /**
     * Half-width in pixels, rounded from the float given; 0 leaves the image unchanged, because
     * each window then holds a single pixel.
     */
    private int blurRadius;

    public BlurBitmapDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static Bitmap drawToBitmap(Drawable drawable) {
        // Drawables without an intrinsic size report -1, so 100 by 100 is used instead.
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 100;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 100;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    public void setBlurRadius(float blurRadius) {
        this.blurRadius = Math.round(blurRadius);
    }

    @Override
    public void draw(Canvas canvas) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The first pass treats each of the height rows as a line of width pixels with step 1; the
        // second treats each of the width columns as a line of height pixels with step width.
        pixels = blur(blur(pixels, height, width, 1), width, height, width);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888), 0, 0, null);
    }

    private int[] blur(int[] pixels, int lines, int length, int step) {
        int[] result = new int[pixels.length];
        // across is the distance between line starts: a full row for the horizontal pass, one
        // pixel for the vertical pass, where line is the column index.
        int across = step == 1 ? length : 1;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                // The window is clipped at the edges, so with radius 1 the first pixel averages
                // only itself and its neighbour: two values, not three.
                int from = Math.max(0, i - blurRadius);
                int to = Math.min(length - 1, i + blurRadius);
                // Shifts 0, 8, 16 and 24 pick the blue, green, red and alpha bytes of each
                // ARGB_8888 int, which are averaged separately.
                for (int shift = 0; shift < 32; shift += 8) {
                    int sum = 0;
                    for (int k = from; k <= to; k++) {
                        sum += (pixels[line * across + k * step] >>> shift) & 0xFF;
                    }
                    // Division binds tighter than the shift, so the integer average is moved back
                    // into place; result starts all zero, so OR assembles the four channels.
                    result[line * across + i * step] |= sum / (to - from + 1) << shift;
                }
            }
        }
        return result;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
