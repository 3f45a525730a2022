/*
 * Holds one stateless helper, reached through the shared instance; circleCrop builds a new bitmap
 * and leaves the source untouched.
 */
package com.tortetor.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

/** Bitmap helpers shared by the screens. */
public final class BitmapUtils {

    public static final BitmapUtils instance = new BitmapUtils();

    private BitmapUtils() {
    }

    /**
     * Returns a square bitmap, as wide as the shorter side of the source, holding the source's
     * centre inside a circle; outside the circle it is transparent.
     */
    public Bitmap circleCrop(Bitmap source) {
        // For example, a 300×200 source gives size 200 and a shift of (-50, 0), so the source's
        // centre pixel (150, 100) lands on the circle's centre (100, 100).
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // CLAMP would repeat edge pixels outside the source, but once the source is centred the
        // circle never reaches beyond it.
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix centre = new Matrix();
        centre.setTranslate((size - source.getWidth()) / 2f, (size - source.getHeight()) / 2f);
        shader.setLocalMatrix(centre);
        // Anti-aliasing softens the circle's edge; pixels outside the circle stay transparent
        // because the new ARGB_8888 bitmap starts empty.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        new Canvas(result).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return result;
    }
}
