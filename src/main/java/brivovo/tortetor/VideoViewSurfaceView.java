/*
 * Sizes a SurfaceView to the largest box inside the space it is offered that keeps the
 * videoWidth:videoHeight shape. It fits the width first and falls back to the height.
 */
package brivovo.tortetor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class VideoViewSurfaceView extends SurfaceView
{
    /**
     * Frame size of the video in pixels, read on every measure pass to get the aspect ratio.
     */
    public int videoWidth = 0;
    public int videoHeight = 0;
    public VideoViewSurfaceView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    //Adjust the surfaceview to fill screen properly
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Sizes come from the measure specs, so the first pass, before any layout, has them too.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        TorteTor.log("GT", "Video wxh " + videoWidth + "x" + videoHeight);

        float viewAspectRatio = (float)videoHeight/videoWidth;
        int fittedHeight = (int)(viewAspectRatio * width);

        // Example: a 1080x1920 space and a 1920x1080 video give 0.5625 x 1080 = 607, which fits,
        // so the result is 1080x607; a 1080x500 space does not fit and gives 888x500.
        if(fittedHeight <= height)
        {
            setMeasuredDimension(width, fittedHeight);
        }else
        {
            TorteTor.log("GT", "new height > view height");
            int fittedWidth = (int)((videoWidth/(float)videoHeight) * height);
            setMeasuredDimension(fittedWidth, height);
            width = fittedWidth;
            fittedHeight = height;
        }

        TorteTor.log("TorteTor", "VideoSurfaceView: width x height = " + width + " x " + fittedHeight);
    }

}
