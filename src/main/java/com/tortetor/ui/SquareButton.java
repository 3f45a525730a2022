/*
 * Makes the button square by measuring it with the width spec for both sides.
 */
package com.tortetor.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/** A button as tall as it is wide (the action buttons of a video row). */
public class SquareButton extends AppCompatButton {

    public SquareButton(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height takes the width's size and mode, and the offered height spec is ignored.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
