package brivovo.tortetor.ui.community;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import brivovo.tortetor.ApiRequest;
import brivovo.tortetor.TorteTor;
import brivovo.tortetor.Location;
import brivovo.tortetor.Post;
import brivovo.tortetor.R;
import brivovo.tortetor.User;

import org.json.JSONObject;

/**
 * Pages through the posts at feedPath, adding each page to posts and handing the whole list to
 * feedView.
 */
public class CommunityFragment extends Fragment implements SwipeRefreshLayout.j {

    public interface OnFeedInteractionListener {

    }

    private CommunityFragment.OnFeedInteractionListener listener;
    private View rootView;
    private FeedView feedView;
    SwipeRefreshLayout swipeRefresh;
    private boolean feedLoaded = false;
    private boolean endOfFeed = false;
    private boolean isLoading;
    private int page = 0;
    private ArrayList<Post> posts = new ArrayList<Post>();
    private User user = null;
    private boolean initialLoadDone = false;
    private String feedPath;

    public CommunityFragment()
    {
        TorteTor.log("CommunityFragment", "Empty initialiser");
        page = 0;
        endOfFeed = false;
        posts = new ArrayList<Post>();
        feedPath = "/me/feed";
    }

    public CommunityFragment(String method)
    {
        feedPath = method;
        page = 0;
        endOfFeed = false;
        posts = new ArrayList<Post>();
    }

    /**
     * Fetches the full user in the background. If the feed has already loaded, the result goes
     * straight to feedView; otherwise finishLoading applies it later.
     */
    public CommunityFragment(User u)
    {
        TorteTor.log("CommunityFragment", "Empty initialiser");
        user = u;
        page = 0;
        endOfFeed = false;
        posts = new ArrayList<Post>();
        TorteTor.getRequest("/user/"+u.id, null, true, new ApiRequest.JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                user = User.fromJson(response);
                if(feedView != null && feedLoaded)
                {
                    feedView.setUser(user);
                }
            }

            @Override
            public void onError(String error, int code, JSONObject response) {

            }
        });
        feedPath = "/user/"+u.id+"/posts";
    }

    public CommunityFragment(Location l)
    {
        TorteTor.log("CommunityFragment", "Empty initialiser");
        page = 0;
        endOfFeed = false;
        posts = new ArrayList<Post>();
        feedPath = "/location/"+l.id+"/posts";
    }

    /**
     * feedView must already be set, so this only works after v0 has inflated the view. Only the UI
     * step is skipped when there is no activity.
     */
    public void finishLoading()
    {
        TorteTor.log("CommunityFragment", "Finish Loading");

        feedLoaded = true;

        if(user != null)
            feedView.setUser(user);
        feedView.setPosts(posts);
        if(this.getActivity() == null)
            return;
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View progressView = rootView.findViewById(R.id.loading);
                if(progressView != null)
                    progressView.setVisibility(View.GONE);
                if(swipeRefresh != null) {
                    swipeRefresh.setRefreshing(false);
                }
            }
        });
    }

    public void fetchPosts(String p, final boolean alreadyCalled)
    {
        if(endOfFeed)
        {
            TorteTor.log("CommunityFragment", "Reache end of feed! " + p);
            return;
        }
        TorteTor.log("CommunityFragment", "Fetching posts... " + p);
        // page is raised before the request, so the first call after a reset asks for p/page/1.
        page++;
        // A path set by a constructor is kept; p only fills it in when none was given.
        if(feedPath == null)
        {
            feedPath = p;
        }
        showRefreshing();
        TorteTor.getRequest(p + "/page/"+page, null, alreadyCalled, new ApiRequest.JsonCallback() {

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    Post[] newPosts = Post.fromJsonArray(response.getJSONArray("feed"));

                    // New posts are appended to the same list feedView holds, so earlier pages
                    // stay in place.
                    for(Post post : newPosts){ posts.add(post); }
                    TorteTor.log("CommunityFragment", "Received " + newPosts.length + " new posts");
                    finishLoading();
                    isLoading = false;

                } catch (Exception e) {
                    TorteTor.log("CommunityFragment", "There was an error reading posts received...");
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String error, int code, JSONObject response) {
                // Any error counts as the end of the feed. page is put back, and fetchPosts
                // returns early until resetFeed clears endOfFeed.
                TorteTor.log("CommunityFragment", "Request error, possibly reached end");
                page--;
                isLoading = false;
                endOfFeed = true;
                finishLoading();
            }
        });
    }

    /**
     * initialLoadDone is left alone, so a reset does not start the first load in v0 again.
     */
    public void resetFeed()
    {
        TorteTor.log("CommunityFragment", "Reset fragment()");
        feedLoaded = false;
        endOfFeed = false;
        page = 0;
        posts.clear();
    }

    public void showRefreshing()
    {
        // getActivity() must be non-null here. swipeRefresh can still be null during the first
        // fetch, hence the check.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(swipeRefresh != null) {
                    swipeRefresh.setRefreshing(true);
                }
            }
        });
    }

    @Override
    public void f() {
        TorteTor.log("CommunityFragment", "OnRefresh()");
        resetFeed();
        // Drops the imageCache entry keyed by feedPath before fetching again from page 1.
        TorteTor.getInstance().imageCache.remove(feedPath);
        fetchPosts(feedPath, true);
    }

    @Override
    public void o0(Context context)
    {
        super.o0(context);
        // listener stays null when the context does not implement OnFeedInteractionListener.
        if(context instanceof CommunityFragment.OnFeedInteractionListener) {
            listener = (CommunityFragment.OnFeedInteractionListener)context;
        }
    }

    @Override
    public void r0(Bundle savedInstanceState)
    {
        super.r0(savedInstanceState);
        if(r() != null)
        {
            r().getString("param1");
            r().getString("param2");
        }
    }

    @Override
    public View v0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        TorteTor.log("CommunityFragment", "onCreateView()");
        rootView = inflater.inflate(R.layout.fragment_community, container, false);
        feedView = (FeedView)rootView.findViewById(R.id.communityFeedView);
        final LinearLayoutManager layoutManager = (LinearLayoutManager)feedView.getLayoutManager();
        feedView.k(new RecyclerView.s(){

            @Override
            public void b(RecyclerView recyclerView, int dx, int dy)  {
                TorteTor.log("CommunityFragment", "onScroll: " + dy);
                int lastVisible = layoutManager.c2();
                TorteTor.log("CommunityFragment", "lastVisible: " + lastVisible + " / " + posts.size() + " re: " + endOfFeed );

                // The next page is requested when lastVisible is exactly three before the end;
                // with 20 posts that is position 17.
                if (lastVisible == posts.size() - 3 && !endOfFeed) {
                    fetchPosts(feedPath, true);
                }
            }
        });

        // When the view is created again, posts already in memory are shown instead of being
        // fetched again.
        if(!initialLoadDone)
        {
            fetchPosts(feedPath, true);
            initialLoadDone = true;
        }else
        {
            finishLoading();
        }
        // swipeRefresh is assigned after the first fetch starts, which is why showRefreshing and
        // finishLoading check it for null.
        swipeRefresh = rootView.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);
        return rootView;
    }

    @Override
    public void z0()
    {
        super.z0();
    }
}
