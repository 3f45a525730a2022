/*
 * Rewrites the measure specs passed to FrameLayout so the children are measured inside the largest
 * box of the set ratio that fits the offered space. A ratio of 0 or below, including the default
 * of -1, leaves measuring unchanged.
 */
package com.tortetor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A FrameLayout that keeps a given width-to-height ratio inside the space it is offered. */
public class AspectFrameLayout extends FrameLayout {
    private double aspectRatio = -1;

    public AspectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(double aspectRatio) {
        // Only a real change triggers a new layout pass, so setting the same ratio again costs
        // nothing.
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (aspectRatio > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // A zero size, as an UNSPECIFIED spec may give, skips the adjustment.
            if (width > 0 && height > 0) {
                // shrink whichever side is too long for the ratio
                if ((double) width / height > aspectRatio) {
                    width = (int) (height * aspectRatio);
                } else {
                    // For example, with 1080×1920 offered and ratio 0.75, 0.5625 is not above
                    // 0.75, so height becomes 1080/0.75 = 1440.
                    height = (int) (width / aspectRatio);
                }
                // EXACTLY makes this view and its children take the trimmed size, whatever the
                // original modes were.
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
