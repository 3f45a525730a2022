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
     * getContext() must be an Activity or the cast throws. The adapter's data and notifyDataSetChanged go through
     * runOnUiThread so they change on the UI thread whichever thread calls setUser or setPosts.
     */
    public void setUser(FeaturePage user)
    {
        if(adapter != null)
        {
            ((Activity)getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.setUser(user);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    public void setPosts(ArrayList<PostEntry> newPosts)
    {
        // A copy of the list is handed over on the UI thread with notifyDataSetChanged, so the
        // adapter's rows change only together with the notification.
        final ArrayList<PostEntry> posts = new ArrayList<PostEntry>(newPosts);
        ((Activity)getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.setPosts(posts);
                adapter.notifyDataSetChanged();
            }});
    }
}
