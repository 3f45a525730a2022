/*
 * Puts a strip of featured pages, fetched from the server each time the view is built, on top of
 * the inherited community feed. From onCreate it opens the community wizard for as long as the
 * hasShownCommunityWizard preference is false. reload refreshes both the strip and the feed, and
 * goBack asks the hosting bottom-navigation activity to pop this fragment.
 */
package pages;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.tortetor.R;
import com.tortetor.community.CommunityLaunchWizard;
import com.tortetor.community.FeatureView;
import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.TorteTor;

import org.json.JSONArray;
import org.json.JSONObject;

import app.network.ApiClient;
import app.page.edit.FeaturePage;
import brivovo.tortetor.ui.community.CommunityFragment;

/**
 * The Explore tab: the featured pages above the community feed. The first time it opens, the
 * community wizard is shown.
 */
public class ExploreFragment extends CommunityFragment {
    /**
     * Bound in onCreateView to a container inside the inherited layout; featured cards are added
     * to it.
     */
    private LinearLayout featuredPages;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This class only reads the flag, so the wizard opens on every creation until something
        // else sets it.
        if (!TorteTor.getBooleanPref("hasShownCommunityWizard", false))
            startActivity(new Intent(getActivity(), CommunityLaunchWizard.class));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent builds the layout, which must contain featuredPages for the lookup below.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        featuredPages = view.findViewById(R.id.featuredPages);
        loadFeatured();
        return view;
    }

    private void loadFeatured() {
        TorteTor.getRequest("/pages/featured", null, false, getActivity(), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(int status, JSONObject json) {
                // An answer that arrives after the view or the activity is gone is dropped.
                if (featuredPages == null || getActivity() == null) return;
                // Old cards are cleared first, so repeated loads don't stack duplicates.
                featuredPages.removeAllViews();
                JSONArray pages = json.optJSONArray("pages");
                // A response without a pages array leaves the strip empty.
                for (int i = 0; pages != null && i < pages.length(); i++) {
                    FeaturePage page = new FeaturePage(pages.optJSONObject(i));
                    page.save();
                    FeatureView featureView = new FeatureView(getActivity(), null);
                    featureView.setPage(page);
                    featuredPages.addView(featureView);
                }
            }

            // Errors are ignored, and the strip keeps whatever it showed before.
            @Override
            public void onError(String error, int status, JSONObject json) {
            }
        });
    }

    public void reload() {
        // With no view there is no strip or list to refresh.
        if (getView() == null) return;
        loadFeatured();
        onRefresh();
    }

    /**
     * The host must be a BottomNavigationActivity; any other host throws ClassCastException here.
     */
    public void goBack() {
        ((BottomNavigationActivity) getActivity()).popFragment();
    }
}
