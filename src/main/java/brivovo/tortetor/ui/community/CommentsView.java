package brivovo.tortetor.ui.community;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import brivovo.tortetor.Comment;
import brivovo.tortetor.Post;

public class CommentsView extends RecyclerView {

    private LayoutManager layoutManager;
    private CommentsAdapter adapter;

    public CommentsView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        layoutManager = new LinearLayoutManager(context);
        setLayoutManager(layoutManager);
        adapter = new CommentsAdapter();
        setAdapter(adapter);
    }

    /**
     * getContext() must be an Activity or the cast throws. notifyDataSetChanged goes through
     * runOnUiThread so it runs on the UI thread whichever thread calls setPost or setComments.
     */
    public void setPost(Post post)
    {
        if(adapter != null)
        {
            adapter.setPost(post);
            ((Activity)getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    public void setComments(ArrayList<Comment> comments)
    {
        // The data is handed over on the calling thread; only notifyDataSetChanged is posted to the
        // UI thread.
        adapter.setComments(comments);
        ((Activity)getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }});
    }
}
