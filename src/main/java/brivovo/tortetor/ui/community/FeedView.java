package brivovo.tortetor.ui.community;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.page.edit.FeaturePage;
import model.PostEntry;

public class FeedView extends RecyclerView {

    private LayoutManager layoutManager;
    private FeedAdapter adapter;

    public FeedView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        layoutManager = new LinearLayoutManager(context);
        setLayoutManager(layoutManager);
        adapter = new FeedAdapter();
        setAdapter(adapter);
    }

    /**
     * getContext() must be an Activity or the cast throws. notifyDataSetChanged goes through runOnUiThread so it
     * runs on the UI thread whichever thread calls setUser or setPosts.
     */
    public void setUser(FeaturePage user)
    {
        if(adapter != null)
        {
            adapter.setUser(user);
            ((Activity)getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    public void setPosts(ArrayList<PostEntry> d)
    {
        // The list is handed over on the calling thread; only notifyDataSetChanged is posted to the UI thread.
        adapter.setPosts(d);
        ((Activity)getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }});
    }
}
