/*
 * Produces a blurred copy of a bitmap with RenderScript's intrinsic Gaussian blur. The source is
 * rescaled to a fixed size, blurred from one allocation into another, and copied back into an
 * output bitmap. Every RenderScript object is destroyed before returning.
 */
package brivovo.tortetor;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class BlurBuilder {
    private static final float BITMAP_SCALE = 0.3f;
    private static final float BLUR_RADIUS = 25f;
    private static final float ASPECT_RATIO = 1.66f;

    public static Bitmap blur(Context context, Bitmap image) {
        // The output size ignores the source's own proportions: 480 / 1.66 is about 289.16, which
        // rounds to 289, so any image becomes 480 x 289.
        int width = 480;
        int height = Math.round((width / ASPECT_RATIO));

        Log.d("BlurBuilder", "Width: " + width);
        Log.d("BlurBuilder", "Height: " + height);

        Bitmap inputBitmap = Bitmap.createScaledBitmap(image, width, height, false);
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);

        RenderScript rs = RenderScript.create(context);
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
        Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
        theIntrinsic.setRadius(BLUR_RADIUS);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(outputBitmap);
        tmpIn.destroy();
        tmpOut.destroy();
        theIntrinsic.destroy();
        rs.destroy();

        return outputBitmap;
    }
}
