package com.lorrera.segmented_control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Stand-in for the segmented-control library's group (the library is not served here): a row of
 * SegmentedControlButtons of which one is selected. Tapping a button selects it and reports its
 * index to the callback; choosing the index in code does not report it.
 */
public class SegmentedControlGroup extends LinearLayout {
    private int selectedIndex = -1;
    private Function1<Integer, Unit> callback;

    public SegmentedControlGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        child.setOnClickListener(view -> {
            int index = indexOfChild(view);
            if (index == selectedIndex) return;
            setSelectedIndex(index, true);
            if (callback != null) callback.invoke(index);
        });
        child.setSelected(indexOfChild(child) == selectedIndex);
    }

    public void setSelectedIndex(int index, boolean animated) {
        selectedIndex = index;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == index);
        }
    }

    public void setOnSelectedOptionChangeCallback(Function1<Integer, Unit> callback) {
        this.callback = callback;
    }
}
