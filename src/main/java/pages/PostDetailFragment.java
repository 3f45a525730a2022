/*
 * Shows one post by id. setPostId has to run before the view is created, since onCreateView starts
 * reload. reload fetches the post, caches it through save, and passes it to the PostView only if
 * the view still exists.
 */
package pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.tortetor.R;
import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.TorteTor;

import org.json.JSONObject;

import app.network.ApiClient;
import brivovo.tortetor.ui.community.PostView;
import model.PostEntry;

/** One post on its own screen, shown in a PostView. */
public class PostDetailFragment extends Fragment {
    private String postId;
    /**
     * Cleared in onDestroyView, so a response that arrives after leaving doesn't touch a dead
     * view.
     */
    private PostView postView;

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public void reload() {
        // Every call makes a new request; the PostEntry cache is not consulted first.
        TorteTor.getRequest("/post/" + postId, null, false, getActivity(), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(int status, JSONObject json) {
                PostEntry post = new PostEntry(json);
                post.save();
                if (postView != null) postView.setPost(post);
            }

            @Override
            public void onError(String error, int status, JSONObject json) {
                // The alert needs an activity, so an error after the fragment has detached is
                // dropped.
                if (getActivity() != null) TorteTor.showAlert(getActivity(), "ThereWasAnError");
            }
        });
    }

    public void goBack() {
        ((BottomNavigationActivity) getActivity()).popFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.post_detail, container, false);
        postView = view.findViewById(R.id.postDetailView);
        reload();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        postView = null;
    }
}
