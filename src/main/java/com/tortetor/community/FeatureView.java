/*
 * Renders one FeaturePage as a tappable card with a title, a location subtitle, a follow toggle
 * and a banner image fetched asynchronously. setPage is the entry point. For a non-null page it
 * refreshes the follow icon on every call, but redraws text and starts a banner load only when the
 * page id differs from lastPageId. Banner callbacks compare the id captured at request time with
 * the current page field and change views only on the UI thread. Card taps push a detail fragment
 * and follow taps flip the page's follow state; both do nothing until a page is set.
 */
package com.tortetor.community;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import app.page.edit.FeaturePage;
import app.page.edit.LocationDetailFragment;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ResourceIdTable;

import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.TorteTor;

public class FeatureView extends FrameLayout {
    public TextView titleView;
    public TextView subtitleView;
    public View cardView;
    public ImageView bannerView;
    public ImageButton followButton;
    public ProgressBar loadingBar;
    public ImageView placeholderView;
    /**
     * Page currently bound; while it is null, both click handlers return without doing anything.
     */
    private FeaturePage page;
    /**
     * Id of the page whose title, subtitle and banner were last drawn. It lets setPage skip that
     * work when the same page is bound again, and it is kept when a null page is set.
     */
    private String lastPageId;

    public FeatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates with a null parent and adds the result as this frame's child, so that bindViews
        // can find the views beneath it.
        addView(View.inflate(context, LayoutIds.featureViewLayout, null));
        this.bindViews();
    }

    private void onCardClick(View v) {
        openPageDetail();
    }

    private void onFollowClick(View v) {
        toggleFollow();
    }

    public void bindViews() {
        this.titleView = findViewById(ResourceIdTable.featureTitle);
        this.subtitleView = findViewById(ResourceIdTable.featureSubtitle);
        this.cardView = findViewById(ResourceIdTable.featureCard);
        this.bannerView = findViewById(ResourceIdTable.featureBanner);
        this.loadingBar = findViewById(ResourceIdTable.featureLoading);
        this.placeholderView = findViewById(ResourceIdTable.featurePlaceholder);
        this.cardView.setOnClickListener(this::onCardClick);
        this.followButton = findViewById(ResourceIdTable.featureFollowButton);
        this.followButton.setOnClickListener(this::onFollowClick);
    }

    /**
     * Precondition: the view's context must be a BottomNavigationActivity, or the cast throws
     * ClassCastException. The detail fragment receives the page id and is pushed with the page
     * name.
     */
    public void openPageDetail() {
        if (this.page == null) {
            return;
        }
        LocationDetailFragment fragment = new LocationDetailFragment();
        fragment.setTargetId(this.page.id);
        ((BottomNavigationActivity)this.getContext()).pushFragment(fragment, true, this.page.name, true);
    }

    /**
     * Reads this.page without a null check, so it relies on toggleFollow having already returned
     * for a null page.
     */
    private void updateFollowIcon() {
        if (this.page.following) {
            this.followButton.setImageDrawable(AppCompatResources.getDrawable(this.getContext(), DrawableIds.iconFollowed));
        }
        else {
            this.followButton.setImageDrawable(AppCompatResources.getDrawable(this.getContext(), DrawableIds.iconUnfollowed));
        }
    }

    public void toggleFollow() {
        if (this.page == null) {
            return;
        }
        // The follow flag is flipped on the page object first. The icon is then redrawn from that
        // flag on the UI thread, which requires the context to be an Activity.
        this.page.toggleFollowing();
        ((Activity)this.getContext()).runOnUiThread(this::updateFollowIcon);
    }

    /**
     * A null page clears the binding but leaves the previously drawn content on screen.
     */
    public void setPage(FeaturePage page) {
        this.page = page;
        if (this.page == null) {
            return;
        }
        if (this.page.following) {
            this.followButton.setImageDrawable(AppCompatResources.getDrawable(this.getContext(), DrawableIds.iconFollowed));
        }
        else {
            this.followButton.setImageDrawable(AppCompatResources.getDrawable(this.getContext(), DrawableIds.iconUnfollowed));
        }
        // Same id as last time: text and banner are left as they are, so binding the same page
        // again does not restart a banner load.
        if (this.page.id.equals(this.lastPageId)) {
            return;
        }
        this.lastPageId = this.page.id;
        this.bannerView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (this.page.name != null) {
            this.titleView.setText(this.page.name);
        }
        // Subtitle fallback order: city with country, then state with country, then country with
        // neighborhood, then country alone, then neighborhood alone; with none of these the
        // subtitle is hidden. Example: city "Salem" and country "US" give "Salem, US".
        this.subtitleView.setVisibility(View.VISIBLE);
        if (this.page.city != null && this.page.country != null) {
            this.subtitleView.setText(String.format("%1$s, %2$s", this.page.city, this.page.country));
        }
        else if (this.page.state != null && this.page.country != null) {
            this.subtitleView.setText(String.format("%1$s, %2$s", this.page.state, this.page.country));
        }
        else if (this.page.neighborhood != null && this.page.country != null) {
            this.subtitleView.setText(String.format("%1$s, %2$s", this.page.country, this.page.neighborhood));
        }
        else if (this.page.country != null) {
            this.subtitleView.setText(this.page.country);
        }
        else if (this.page.neighborhood != null) {
            this.subtitleView.setText(this.page.neighborhood);
        }
        else {
            this.subtitleView.setVisibility(View.GONE);
        }
        // Banner source choice: a banner not yet loaded comes from the id-based page path.
        // Otherwise an explicit bannerUrl wins, and otherwise a page with a banner uses the
        // id-based path again.
        if (this.page.hasBanner && !this.page.bannerLoaded) {
            this.setVisibility(View.VISIBLE);
            this.bannerView.setVisibility(View.GONE);
            this.loadingBar.setVisibility(View.VISIBLE);
            this.placeholderView.setVisibility(View.GONE);
            this.loadingBar.animate();
            // Captured so that each callback can tell whether its result still belongs to the page
            // that was bound when the request was made.
            final String pageId = this.page.id;
            TorteTor.loadImageAsync("/page/" + this.page.id + "/banner", new TorteTor.BitmapCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onError(int status) {
                    // Ignore results for a page that is no longer shown
                    if (!pageId.equals(page.id)) {
                        return;
                    }
                    ((Activity)getContext()).runOnUiThread(this::showPlaceholder);
                }

                @Override
                public void onBitmap(Bitmap data) {
                    if (!pageId.equals(page.id)) {
                        return;
                    }
                    ((Activity)getContext()).runOnUiThread(() -> this.showBanner(data));
                }

                // Hides the spinner and shows the placeholder image in place of the banner.
                private void showPlaceholder() {
                    bannerView.setVisibility(View.GONE);
                    loadingBar.setVisibility(View.GONE);
                    placeholderView.setVisibility(View.VISIBLE);
                }

                // Shows the fetched bitmap. The placeholder was already hidden when the load
                // started.
                private void showBanner(Bitmap bitmap) {
                    bannerView.setVisibility(View.VISIBLE);
                    loadingBar.setVisibility(View.GONE);
                    bannerView.setImageBitmap(bitmap);
                }
            });
        }
        else if (this.page.bannerUrl != null) {
            this.setVisibility(View.VISIBLE);
            this.bannerView.setVisibility(View.GONE);
            this.loadingBar.setVisibility(View.VISIBLE);
            this.placeholderView.setVisibility(View.GONE);
            this.loadingBar.animate();
            final String pageId = this.page.id;
            TorteTor.loadImageAsync(this.page.bannerUrl, new TorteTor.BitmapCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onError(int status) {
                    // page here is the outer field, read when the callback runs, so a setPage call
                    // for another page made in the meantime causes this result to be dropped.
                    if (!pageId.equals(page.id)) {
                        return;
                    }
                    ((Activity)getContext()).runOnUiThread(this::showPlaceholder);
                }

                @Override
                public void onBitmap(Bitmap data) {
                    if (!pageId.equals(page.id)) {
                        return;
                    }
                    ((Activity)getContext()).runOnUiThread(() -> this.showBanner(data));
                }

                private void showPlaceholder() {
                    bannerView.setVisibility(View.GONE);
                    loadingBar.setVisibility(View.GONE);
                    placeholderView.setVisibility(View.VISIBLE);
                }

                private void showBanner(Bitmap bitmap) {
                    bannerView.setVisibility(View.VISIBLE);
                    loadingBar.setVisibility(View.GONE);
                    bannerView.setImageBitmap(bitmap);
                }
            });
        }
        else if (this.page.hasBanner) {
            this.setVisibility(View.VISIBLE);
            this.bannerView.setVisibility(View.GONE);
            this.loadingBar.setVisibility(View.VISIBLE);
            this.placeholderView.setVisibility(View.GONE);
            this.loadingBar.animate();
            final String pageId = this.page.id;
            TorteTor.loadImageAsync("/page/" + this.page.id + "/banner", new TorteTor.BitmapCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onError(int status) {
                    if (!pageId.equals(page.id)) {
                        return;
                    }
                    ((Activity)getContext()).runOnUiThread(this::showPlaceholder);
                }

                @Override
                public void onBitmap(Bitmap data) {
                    if (!pageId.equals(page.id)) {
                        return;
                    }
                    ((Activity)getContext()).runOnUiThread(() -> this.showBanner(data));
                }

                private void showPlaceholder() {
                    bannerView.setVisibility(View.GONE);
                    loadingBar.setVisibility(View.GONE);
                    placeholderView.setVisibility(View.VISIBLE);
                }

                private void showBanner(Bitmap bitmap) {
                    bannerView.setVisibility(View.VISIBLE);
                    loadingBar.setVisibility(View.GONE);
                    bannerView.setImageBitmap(bitmap);
                }
            });
        }
        else {
            // No banner source at all: the whole card is collapsed, title included, not just the
            // image.
            this.setVisibility(View.GONE);
        }
    }
}
