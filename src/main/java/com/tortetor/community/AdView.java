/*
 * Fills a native ad layout from a NativeAd. The constructor inflates the ad layout into this
 * FrameLayout, and bindViews registers each asset view with the NativeAdView by role. setAd then
 * reads those registered views back, shows, hides or fills each one from the ad's values, and
 * hands the ad to the NativeAdView last. The nativeAdView field is the shared state: setAd does
 * nothing until bindViews has set it.
 */
package com.tortetor.community;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import app.resources.DrawableIds;
import app.resources.ResourceIdTable;
import app.resources.LayoutIds;

public class AdView extends FrameLayout {
    /**
     * Root of the inflated ad layout, set by bindViews; setAd returns without changes while it is
     * null.
     */
    NativeAdView nativeAdView;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflate view.
        View nativeAdView = inflate(context, LayoutIds.adView, null);
        // With a null root, inflate does not attach the view, so addView attaches it here, and the
        // layout root's own layout params are replaced by this FrameLayout's defaults.
        addView(nativeAdView);
        // Binding must follow inflation, since every asset view is looked up by id inside the
        // inflated tree.
        bindViews(nativeAdView);
    }

    /**
     * Requires the given view to be a NativeAdView, or the cast throws ClassCastException. It must
     * also contain a view with the media id, because mediaView is used below without a null check.
     * A later call with another tree replaces the field. Ids missing from the layout register null
     * views, and setAd's per-field catch blocks absorb the resulting NullPointerException.
     */
    public void bindViews(View nativeAdView) {
        this.nativeAdView = (NativeAdView) nativeAdView;

        // Bind views
        this.nativeAdView.setBodyView(this.nativeAdView.findViewById(ResourceIdTable.adBody));
        this.nativeAdView.setIconView(this.nativeAdView.findViewById(ResourceIdTable.adIcon));
        this.nativeAdView.setAdvertiserView(this.nativeAdView.findViewById(ResourceIdTable.adAdvertiser));
        this.nativeAdView.setStarRatingView(this.nativeAdView.findViewById(ResourceIdTable.adStarRating));
        this.nativeAdView.setStoreView(this.nativeAdView.findViewById(ResourceIdTable.adStore));
        this.nativeAdView.setPriceView(this.nativeAdView.findViewById(ResourceIdTable.adPrice));
        this.nativeAdView.setCallToActionView(this.nativeAdView.findViewById(ResourceIdTable.adCallToAction));
        this.nativeAdView.setHeadlineView(this.nativeAdView.findViewById(ResourceIdTable.adHeadline));
        MediaView mediaView = this.nativeAdView.findViewById(ResourceIdTable.adMedia);
        this.nativeAdView.setMediaView(mediaView);

        // Let images added to the media view adjust their bounds.
        mediaView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                // Only ImageView children are changed; other children added to the media view are
                // left as they are.
                if (child instanceof ImageView) {
                    ((ImageView) child).setAdjustViewBounds(true);
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {

            }
        });
    }

    /**
     * Each asset is handled in its own try block, so a NullPointerException from a missing view in
     * one block skips just that field and the rest still run. Views whose value is null are set to
     * GONE and those with a value are set VISIBLE again, so reusing this view for a second ad does
     * not keep visibility left over from the first.
     */
    public void setAd(NativeAd nativeAd) {
        // Assure that the nativeAdView isn't null -- should have been inflated before the ad was set.
        // Also assure that the ad isn't null.
        if (nativeAdView == null) {
            return;
        }
        if (nativeAd == null) {
            return;
        }

        try {
            // Only null hides the body; an empty string counts as present and leaves the view
            // visible with no text.
            if (nativeAd.getBody() == null) {
                ((TextView) nativeAdView.getBodyView()).setVisibility(View.GONE);
            } else {
                ((TextView) nativeAdView.getBodyView()).setVisibility(View.VISIBLE);
                ((TextView) nativeAdView.getBodyView()).setText(nativeAd.getBody());
            }
        } catch (NullPointerException exception) { }

        try {
            if (nativeAd.getIcon() == null) {
                ((ImageView) nativeAdView.getIconView()).setVisibility(View.GONE);
            } else {
                ((ImageView) nativeAdView.getIconView()).setVisibility(View.VISIBLE);
                ((ImageView) nativeAdView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
                ((ImageView) nativeAdView.getIconView()).setImageTintList(null);
                ((ImageView) nativeAdView.getIconView()).setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        } catch (NullPointerException exception) { }

        try {
            if (nativeAd.getAdvertiser() == null) {
                // With no advertiser, the advertiser view falls back to the headline text.
                if (nativeAd.getHeadline() != null) {
                    ((TextView) nativeAdView.getAdvertiserView()).setVisibility(View.VISIBLE);
                    ((TextView) nativeAdView.getAdvertiserView()).setText(nativeAd.getHeadline());
                } else {
                    ((TextView) nativeAdView.getAdvertiserView()).setVisibility(View.GONE);
                }
            } else {
                ((TextView) nativeAdView.getAdvertiserView()).setVisibility(View.VISIBLE);
                ((TextView) nativeAdView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            }
        } catch (NullPointerException exception) { }

        try {
            View starRating = nativeAdView.getStarRatingView();
            if (nativeAd.getStarRating() == null) {
                starRating.setVisibility(View.GONE);
            } else {
                starRating.setVisibility(View.VISIBLE);
                // Unboxed only after the null check above, so this line cannot throw.
                double starRatingDouble = nativeAd.getStarRating();

                // Fill each star reached by the rating and hide the stars below half a point.
                ((ImageView) findViewById(ResourceIdTable.adStar1)).setImageDrawable(AppCompatResources.getDrawable(this.getContext(), starRatingDouble >= 1.0 ? DrawableIds.starFilled : DrawableIds.starEmpty));
                // Star n is filled when the rating is at least n and shown when it is at least n -
                // 0.5, so a star between the two is shown empty as a half point. For 3.7, stars 1
                // to 3 are filled. Star 4 is shown empty, since 3.7 is at least 3.5 but below 4.0.
                // Star 5 is hidden, since 3.7 is below 4.5. These stars are found from this
                // wrapper with findViewById, not through the star rating view.
                if (starRatingDouble < 0.5) {
                    findViewById(ResourceIdTable.adStar1).setVisibility(View.GONE);
                } else {
                    findViewById(ResourceIdTable.adStar1).setVisibility(View.VISIBLE);
                }
                ((ImageView) findViewById(ResourceIdTable.adStar2)).setImageDrawable(AppCompatResources.getDrawable(this.getContext(), starRatingDouble >= 2.0 ? DrawableIds.starFilled : DrawableIds.starEmpty));
                if (starRatingDouble < 1.5) {
                    findViewById(ResourceIdTable.adStar2).setVisibility(View.GONE);
                } else {
                    findViewById(ResourceIdTable.adStar2).setVisibility(View.VISIBLE);
                }
                ((ImageView) findViewById(ResourceIdTable.adStar3)).setImageDrawable(AppCompatResources.getDrawable(this.getContext(), starRatingDouble >= 3.0 ? DrawableIds.starFilled : DrawableIds.starEmpty));
                if (starRatingDouble < 2.5) {
                    findViewById(ResourceIdTable.adStar3).setVisibility(View.GONE);
                } else {
                    findViewById(ResourceIdTable.adStar3).setVisibility(View.VISIBLE);
                }
                ((ImageView) findViewById(ResourceIdTable.adStar4)).setImageDrawable(AppCompatResources.getDrawable(this.getContext(), starRatingDouble >= 4.0 ? DrawableIds.starFilled : DrawableIds.starEmpty));
                if (starRatingDouble < 3.5) {
                    findViewById(ResourceIdTable.adStar4).setVisibility(View.GONE);
                } else {
                    findViewById(ResourceIdTable.adStar4).setVisibility(View.VISIBLE);
                }
                ((ImageView) findViewById(ResourceIdTable.adStar5)).setImageDrawable(AppCompatResources.getDrawable(this.getContext(), starRatingDouble >= 5.0 ? DrawableIds.starFilled : DrawableIds.starEmpty));
                // A rating of 5.0 fills all five stars, while 0.4 hides all five even though the
                // star rating view itself stays visible.
                if (starRatingDouble < 4.5) {
                    findViewById(ResourceIdTable.adStar5).setVisibility(View.GONE);
                } else {
                    findViewById(ResourceIdTable.adStar5).setVisibility(View.VISIBLE);
                }
            }
        } catch (NullPointerException exception) { }

        try {
            if (nativeAd.getStore() == null) {
                ((TextView) nativeAdView.getStoreView()).setVisibility(View.GONE);
            } else {
                ((TextView) nativeAdView.getStoreView()).setVisibility(View.VISIBLE);
                ((TextView) nativeAdView.getStoreView()).setText(nativeAd.getStore());
            }
        } catch (NullPointerException exception) { }

        try {
            if (nativeAd.getPrice() == null) {
                ((TextView) nativeAdView.getPriceView()).setVisibility(View.GONE);
            } else {
                ((TextView) nativeAdView.getPriceView()).setVisibility(View.VISIBLE);
                ((TextView) nativeAdView.getPriceView()).setText(nativeAd.getPrice());
            }
        } catch (NullPointerException exception) { }

        try {
            // The cast needs the call-to-action view to be a Button or a subclass. Any other type
            // throws ClassCastException, which this catch does not absorb, unlike a
            // NullPointerException.
            if (nativeAd.getCallToAction() == null) {
                ((Button) nativeAdView.getCallToActionView()).setVisibility(View.GONE);
            } else {
                ((Button) nativeAdView.getCallToActionView()).setVisibility(View.VISIBLE);
                ((Button) nativeAdView.getCallToActionView()).setText(nativeAd.getCallToAction());
            }
        } catch (NullPointerException exception) { }

        // The headline text sits in a child of the headline view.
        try {
            View headline = nativeAdView.getHeadlineView();

            // A null headline hides the whole headline container, not just the inner text view.
            if (nativeAd.getHeadline() == null) {
                headline.setVisibility(View.GONE);
            } else {
                headline.setVisibility(View.VISIBLE);

                ((TextView) headline.findViewById(ResourceIdTable.adHeadlineText)).setText(nativeAd.getHeadline());
            }
        } catch (NullPointerException exception) { }

        // Runs last, after the asset views are filled, and even when some blocks above skipped a
        // field, so the ad is still handed to the view.
        nativeAdView.setNativeAd(nativeAd);
    }
}
