/*
 * RecyclerView that sets itself up at construction with a LinearLayoutManager and a new
 * FeedAdapter, so a layout that declares it needs no further wiring to show the feed.
 */
package com.tortetor.community;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.page.edit.FeedAdapter;

public class FeedView extends RecyclerView {
    private final RecyclerView.LayoutManager layoutManager;
    private final FeedAdapter feedAdapter;

    public FeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayoutManager(context) lays the items out as a vertical list.
        layoutManager = new LinearLayoutManager(context);
        this.setLayoutManager(this.layoutManager);
        this.feedAdapter = new FeedAdapter();
        this.setAdapter(this.feedAdapter);
    }
}
