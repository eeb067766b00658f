package com.meltelio.android.common.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;

/**
 * Drawable conversions.
 */
public class DrawableUtils {
    /**
     * Renders the drawable at its intrinsic size and encodes it as PNG.
     *
     * @return the PNG bytes, or null when the drawable is null or the encoding fails
     */
    public static byte[] drawableToPng(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        if (!toBitmap(drawable).compress(Bitmap.CompressFormat.PNG, 100, png)) {
            return null;
        }
        return png.toByteArray();
    }

    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size, such as plain colors, report -1; they are drawn
        // one pixel wide or high instead.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The caller's bounds are put back after drawing.
        Rect oldBounds = drawable.copyBounds();
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        drawable.setBounds(oldBounds);
        return bitmap;
    }
}
