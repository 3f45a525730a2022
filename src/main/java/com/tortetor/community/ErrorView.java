/*
 * Custom FrameLayout that inflates the error layout into itself at construction and exposes its
 * title, message and icon views as public fields for callers to fill.
 */
package com.tortetor.community;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.resources.LayoutIds;
import app.resources.ResourceIdTable;

import com.tortetor.ui.LocalizedLabel;

public class ErrorView extends FrameLayout {
    public LocalizedLabel titleLabel;
    public LocalizedLabel messageLabel;
    public ImageView iconView;

    public ErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addView(View.inflate(context, LayoutIds.errorViewLayout, null));
        this.bindViews();
    }

    /**
     * Looks views up through this frame, so it only finds them after the inflated layout has been
     * added as a child, as the constructor does.
     */
    public void bindViews() {
        titleLabel = findViewById(ResourceIdTable.errorTitle);
        messageLabel = findViewById(ResourceIdTable.errorMessage);
        iconView = findViewById(ResourceIdTable.errorIcon);
    }
}
