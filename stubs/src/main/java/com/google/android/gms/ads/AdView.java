// Stand-in for Google Mobile Ads (not served): a banner view that shows nothing and loads nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    /**
     * The size can be set again here; the real AdView throws IllegalStateException on a second
     * call.
     */
    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** No ad service here: the request is dropped and the banner stays empty. */
    public void loadAd(AdRequest request) {
    }
}
