/*
 * A text view that centres its text and applies the segmented-control text appearance; the
 * two-argument constructor passes a default style attribute of 0 to the three-argument one, so
 * both get the same setup.
 */
package com.lorrera.segmented_control;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.style.Style;

public final class SegmentedControlButton extends AppCompatTextView {
    public SegmentedControlButton(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public SegmentedControlButton(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        setTextAlignment(TEXT_ALIGNMENT_CENTER);
        setTextAppearance(Style.segmentedControlText);
    }
}
