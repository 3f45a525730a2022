/*
 * Shows a paged feed of posts in a FeedView, fetching one page at a time from a path chosen by the
 * constructor. fetchPosts raises page and requests path/page/N. On success it appends the posts
 * and calls finishLoading, which pushes the whole list and any user to feedView and stops the
 * refresh indicators. The scroll listener asks for the next page near the end, and a swipe refresh
 * resets page, posts and endOfFeed before fetching again. Any request error marks the end of the
 * feed. finishLoading needs feedView, so it only works once onCreateView has run.
 */
package brivovo.tortetor.ui.community;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import app.network.ApiClient;
import app.page.edit.FeaturePage;
import brivovo.tortetor.R;
import com.tortetor.utils.TorteTor;
import model.PostEntry;

import org.json.JSONObject;

public class CommunityFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    public interface OnFeedInteractionListener {

    }

    /**
     * Set only when the attaching context implements the interface, and not cleared in onDetach.
     */
    private CommunityFragment.OnFeedInteractionListener listener;
    private View rootView;
    private FeedView feedView;
    SwipeRefreshLayout swipeRefresh;
    /**
     * True once finishLoading has run; the profile request pushes the user to feedView only after
     * that, since before it finishLoading does so itself.
     */
    private boolean feedLoaded = false;
    /**
     * Set by any request error; while true, fetchPosts returns at once and scrolling asks for
     * nothing, until resetFeed clears it.
     */
    private boolean endOfFeed = false;
    /**
     * True from the start of a fetch until its reply is handled; the scroll listener asks for no
     * page while it is set.
     */
    private boolean isLoading;
    /**
     * Number of the last page asked for; an error takes it back by one.
     */
    private int page = 0;
    private ArrayList<PostEntry> posts = new ArrayList<PostEntry>();
    private FeaturePage user = null;
    /**
     * Survives view recreation, so a new view reuses the posts held here instead of loading again.
     */
    private boolean initialLoadDone = false;
    private String feedPath;

    public CommunityFragment()
    {
        Log.d("CommunityFragment", "Empty initialiser");
        page = 0;
        endOfFeed = false;
        posts = new ArrayList<PostEntry>();
        feedPath = "/me/feed";
    }

    public CommunityFragment(String path)
    {
        feedPath = path;
        page = 0;
        endOfFeed = false;
        posts = new ArrayList<PostEntry>();
    }

    /**
     * Starts fetching the full user from the constructor. Until the reply comes, user is the given
     * profile, and it stays so on error. A reply that arrives after the feed has loaded goes
     * straight to feedView; an earlier one is picked up by finishLoading.
     */
    public CommunityFragment(FeaturePage profile)
    {
        Log.d("CommunityFragment", "Empty initialiser");
        user = profile;
        page = 0;
        endOfFeed = false;
        posts = new ArrayList<PostEntry>();
        TorteTor.getRequest("/user/"+profile.id, null, true, null, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(int status, JSONObject response) {
                user = new FeaturePage(response);
                if(feedView != null && feedLoaded)
                {
                    feedView.setUser(user);
                }
            }

            @Override
            public void onError(String error, int code, JSONObject response) {

            }
        });
        // For example, a profile id of 42 gives /user/42/posts.
        feedPath = "/user/"+profile.id+"/posts";
    }

    /**
     * feedView must already be set, so this only works after onCreateView has inflated the view. Only the UI
     * step is skipped when there is no activity.
     */
    public void finishLoading()
    {
        Log.d("CommunityFragment", "Finish Loading");

        // Set before the UI work, so a profile reply arriving from now on is pushed to feedView
        // directly.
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

    public void fetchPosts(String path, final boolean cache)
    {
        // endOfFeed is set on any error, not just an empty page, so one failed request stops
        // paging until a refresh.
        if(endOfFeed)
        {
            Log.d("CommunityFragment", "Reache end of feed! " + path);
            return;
        }
        Log.d("CommunityFragment", "Fetching posts... " + path);
        // page is raised before the request, so the first call after a reset asks for path/page/1.
        page++;
        isLoading = true;
        // A path set by a constructor is kept; path only fills it in when none was given.
        if(feedPath == null)
        {
            feedPath = path;
        }
        showRefreshing();
        // The page number is appended to path, not feedPath; with /me/feed and page 2 the request
        // is /me/feed/page/2.
        TorteTor.getRequest(path + "/page/"+page, null, cache, getActivity(), new ApiClient.ResponseCallback() {

            @Override
            public void onSuccess(int status, JSONObject response) {
                try {
                    // The reply must hold a feed array; a reply without it lands in the catch and
                    // adds nothing.
                    PostEntry[] newPosts = PostEntry.fromJsonArray(response.getJSONArray("feed"));

                    // New posts are appended to posts, which goes whole to feedView, so earlier
                    // pages stay in place.
                    for(PostEntry post : newPosts){ posts.add(post); }
                    Log.d("CommunityFragment", "Received " + newPosts.length + " new posts");
                    finishLoading();
                    isLoading = false;

                } catch (Exception e) {
                    Log.d("CommunityFragment", "There was an error reading posts received...");
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String error, int code, JSONObject response) {
                Log.d("CommunityFragment", "Request error, possibly reached end");
                // The failed page is not counted, so page stays the number of the last page that
                // arrived. finishLoading still runs to show what is held and stop the indicators.
                page--;
                isLoading = false;
                endOfFeed = true;
                finishLoading();
            }
        });
    }

    /**
     * initialLoadDone is left alone, so a reset does not start the first load in onCreateView again.
     */
    public void resetFeed()
    {
        Log.d("CommunityFragment", "Reset fragment()");
        feedLoaded = false;
        endOfFeed = false;
        page = 0;
        posts.clear();
    }

    public void showRefreshing()
    {
        // getActivity() must not be null here, so fetchPosts can only be called while the fragment
        // is attached.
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
    public void onRefresh() {
        Log.d("CommunityFragment", "OnRefresh()");
        resetFeed();
        // Drops the mediaCache entry keyed by feedPath before fetching again from page 1.
        TorteTor.getInstance().mediaCache.removeBitmap(feedPath);
        // After resetFeed, page is 0, so this fetch asks for page 1 and starts a fresh list.
        fetchPosts(feedPath, true);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if(context instanceof CommunityFragment.OnFeedInteractionListener) {
            listener = (CommunityFragment.OnFeedInteractionListener)context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if(getArguments() != null)
        {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d("CommunityFragment", "onCreateView()");
        rootView = inflater.inflate(R.layout.fragment_community, container, false);
        feedView = rootView.findViewById(R.id.communityFeedView);
        // FeedView sets a LinearLayoutManager in its constructor, which makes this cast hold.
        final LinearLayoutManager layoutManager = (LinearLayoutManager)feedView.getLayoutManager();
        feedView.addOnScrollListener(new RecyclerView.OnScrollListener(){

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)  {
                Log.d("CommunityFragment", "onScroll: " + dy);
                int lastVisible = layoutManager.findLastVisibleItemPosition();
                Log.d("CommunityFragment", "lastVisible: " + lastVisible + " / " + posts.size() + " re: " + endOfFeed );

                // The next page is requested once lastVisible reaches three before the end; with
                // 20 posts that is position 17. None while a page is still loading.
                if (lastVisible >= posts.size() - 3 && !endOfFeed && !isLoading) {
                    fetchPosts(feedPath, true);
                }
            }
        });

        // The first view starts the load; a later view of the same fragment only shows the posts
        // already held.
        if(!initialLoadDone)
        {
            fetchPosts(feedPath, true);
            initialLoadDone = true;
        }else
        {
            finishLoading();
        }
        // This is found only after the first fetch has started. showRefreshing checks for null,
        // and since onCreateView runs on the UI thread, its runnable runs at once, before this
        // line.
        swipeRefresh = rootView.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);
        return rootView;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }
}
