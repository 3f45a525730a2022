/*
 * A surface view that sizes itself to the video's aspect ratio inside the space it is given. It
 * fills the width first and shrinks to fit the height if that would overflow. The caller sets
 * videoWidth and videoHeight, and they take effect on the next measure pass.
 */
package com.tortetor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class VideoViewSurfaceView extends SurfaceView {

    public int videoWidth = 0;
    public int videoHeight = 0;

    public VideoViewSurfaceView(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int viewWidth  = MeasureSpec.getSize(widthMeasureSpec);
        int viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (videoWidth == 0 || videoHeight == 0) {
            // no video size yet: take the whole space, so the surface is created
            setMeasuredDimension(viewWidth, viewHeight);
            return;
        }

        // Example: a 1920x1080 video in a 1000x500 space gives ratio 0.5625 and a height of 562,
        // which is more than 500. The height is then capped at 500 and the width becomes 888.
        float aspectRatio = (float) videoHeight / videoWidth;

        int width = viewWidth;
        int height = (int)(aspectRatio * width);

        if(height > viewHeight)
        {
            height = viewHeight;
            // The width is recomputed from the inverse ratio so the shape is kept while fitting
            // the height.
            width = (int)((float) videoWidth / videoHeight * height);
        }

        setMeasuredDimension(width, height);
    }
}
