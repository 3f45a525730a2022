/*
 * View type 0 is the user card at position 0 when a user is set; every other row is type 1, a
 * post. With a user, post indexes are shifted by one. Example: a user and 3 posts give
 * getItemCount 4, and position 2 binds posts.get(1).
 */
package brivovo.tortetor.ui.community;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.page.edit.FeaturePage;
import model.PostEntry;

/** The rows of a FeedView: the user's card first when a user is set, then one PostView a post. */
public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private FeaturePage user;
    private ArrayList<PostEntry> posts = new ArrayList<>();

    /**
     * Neither setter notifies the RecyclerView; rows change only when it is told to rebind.
     */
    public void setUser(FeaturePage user) {
        this.user = user;
    }

    public void setPosts(ArrayList<PostEntry> posts) {
        // The caller's list is kept by reference, so later edits to it show on the next bind.
        this.posts = posts;
    }

    @Override
    public int getItemViewType(int position) {
        return user != null && position == 0 ? 0 : 1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        android.view.View view = viewType == 0 ? new UserView(parent.getContext()) : new PostView(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // An anonymous subclass is used because RecyclerView.ViewHolder is abstract.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The choice is made by the view's class, which matches the type getItemViewType chose at
        // creation.
        if (holder.itemView instanceof UserView) ((UserView) holder.itemView).setUser(user);
        else ((PostView) holder.itemView).setPost(posts.get(user != null ? position - 1 : position));
    }

    @Override
    public int getItemCount() {
        return posts.size() + (user != null ? 1 : 0);
    }
}
