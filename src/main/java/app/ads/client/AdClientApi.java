/*
 * Declares binder-callable factory methods that each take one or more WrappedObject handles plus
 * optional arguments and return an ad-related object or interface. AdClientApiStub maps incoming
 * transaction codes onto these methods, so each parameter list here matches the order in which the
 * stub reads that call's arguments.
 */
package app.ads.client;

import android.os.IInterface;

import com.google.android.gms.internal.ads.a70;
import com.google.android.gms.internal.ads.bv;
import com.google.android.gms.internal.ads.h70;
import com.google.android.gms.internal.ads.hv;
import com.google.android.gms.internal.ads.ia0;
import com.google.android.gms.internal.ads.kz;
import com.google.android.gms.internal.ads.mz;
import com.google.android.gms.internal.ads.s30;
import com.google.android.gms.internal.ads.wd0;
import com.google.android.gms.internal.ads.za0;

import wrapper.WrappedObject;

public interface AdClientApi extends IInterface {
    AdManager createSearchAdManager(WrappedObject wrapper, AdRequest adRequest, String string, s30 remote, int n);

    AdManager createInterstitialAdManager(WrappedObject wrapper, AdRequest adRequest, String string, s30 remote, int n);
    bv createAdOverlayView(WrappedObject wrapper, WrappedObject secondWrapper);

    wd0 createAppOpenAdManager(WrappedObject wrapper, s30 remote, int n);

    /**
     * Unlike the other AdManager factories this one receives no s30 argument, and the stub reads
     * the int straight after the string.
     */
    AdManager createBannerAdWithoutSize(WrappedObject wrapper, AdRequest adRequest, String string, int n);

    h70 getVersionInfo(WrappedObject wrapper);

    AdManager createBannerAdManager(WrappedObject wrapper, AdRequest adRequest, String string, s30 remote, int n);
    za0 createAdInspector(WrappedObject wrapper, String string, s30 remote, int n);
    AdSearch createAdSearch(WrappedObject wrapper, int n);
    InAppPurchase createInAppPurchase(WrappedObject wrapper, s30 remote, int n);
    hv createNativeAdOverlay(WrappedObject wrapper, WrappedObject secondWrapper, WrappedObject thirdWrapper);
    ia0 createRewardedAdManager(WrappedObject wrapper, s30 remote, int n);
    a70 createVideoAd(WrappedObject wrapper, s30 remote, int n);
    /**
     * The only factory with a kz argument, which the stub reads after the int.
     */
    mz createNativeAd(WrappedObject wrapper, s30 remote, int n, kz nativeRemote);
    AdLoader createAdLoader(WrappedObject wrapper, String string, s30 remote, int n);
}
