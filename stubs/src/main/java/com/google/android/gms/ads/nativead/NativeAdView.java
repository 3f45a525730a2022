// Stand-in for Google Mobile Ads (not served): holds the asset views of a native ad; it reports
// no impressions or clicks anywhere.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    private View bodyView, iconView, advertiserView, starRatingView, storeView, priceView, callToActionView, headlineView;
    private MediaView mediaView;
    private NativeAd nativeAd;

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBodyView(View view) { bodyView = view; }
    public View getBodyView() { return bodyView; }
    public void setIconView(View view) { iconView = view; }
    public View getIconView() { return iconView; }
    public void setAdvertiserView(View view) { advertiserView = view; }
    public View getAdvertiserView() { return advertiserView; }
    public void setStarRatingView(View view) { starRatingView = view; }
    public View getStarRatingView() { return starRatingView; }
    public void setStoreView(View view) { storeView = view; }
    public View getStoreView() { return storeView; }
    public void setPriceView(View view) { priceView = view; }
    public View getPriceView() { return priceView; }
    public void setCallToActionView(View view) { callToActionView = view; }
    public View getCallToActionView() { return callToActionView; }
    public void setHeadlineView(View view) { headlineView = view; }
    public View getHeadlineView() { return headlineView; }
    public void setMediaView(MediaView view) { mediaView = view; }
    public void setNativeAd(NativeAd ad) { nativeAd = ad; }
}
