/*
 * Receives incoming transactions for the client API and turns each one into a call on the
 * AdClientApi methods that a subclass implements. For every known code the handler reads the
 * arguments from the request parcel in a fixed order, invokes the matching method, writes the
 * no-exception marker into the reply and then the returned object. The sending side writes its
 * arguments in this same order. Any change to the read order here must be matched there, or every
 * later argument is read from the wrong position.
 */
package app.ads.client;

import android.os.Parcel;

import com.google.android.gms.internal.ads.a70;
import com.google.android.gms.internal.ads.bv;
import com.google.android.gms.internal.ads.h70;
import com.google.android.gms.internal.ads.hv;
import com.google.android.gms.internal.ads.ia0;
import com.google.android.gms.internal.ads.jz;
import com.google.android.gms.internal.ads.kz;
import com.google.android.gms.internal.ads.mz;
import com.google.android.gms.internal.ads.nj;
import com.google.android.gms.internal.ads.oj;
import com.google.android.gms.internal.ads.r30;
import com.google.android.gms.internal.ads.s30;
import com.google.android.gms.internal.ads.wd0;
import com.google.android.gms.internal.ads.za0;

import wrapper.WrappedObject;

public abstract class AdClientApiStub extends nj implements AdClientApi {
    public AdClientApiStub() {
        super("com.google.android.gms.ads.internal.client.IClientApi");
    }

    /**
     * Returns true once a code from 1 to 17 is handled and false for any other code. In every case
     * oj.c runs after the last argument is read and before the implementation is called. The reply
     * always carries the no-exception marker first and the result second, and the result may be
     * null.
     */
    @Override
    protected final boolean D6(int code, Parcel parcel, Parcel reply, int flags) {
        switch (code) {
            // Code 1 reads a handle, an AdRequest, a string, an s30 from a second binder and an
            // int, in that order, and passes them to createBannerAdManager.
            case 1: {
                WrappedObject wrapper = WrappedObject.Converter.fromBinder(parcel.readStrongBinder());
                AdRequest adRequest = (AdRequest) oj.a(parcel, AdRequest.CREATOR);
                String string = parcel.readString();
                s30 remote = r30.E6(parcel.readStrongBinder());
                int intValue = parcel.readInt();
                oj.c(parcel);
                AdManager adManager = this.createBannerAdManager(wrapper, adRequest, string, remote, intValue);
                reply.writeNoException();
                oj.f(reply, adManager);
                return true;
            }
            // Code 2 reads exactly the same argument sequence as code 1 but routes it to
            // createInterstitialAdManager.
            case 2: {
                WrappedObject wrapper = WrappedObject.Converter.fromBinder(parcel.readStrongBinder());
                AdRequest adRequest = (AdRequest) oj.a(parcel, AdRequest.CREATOR);
                String string = parcel.readString();
                s30 remote = r30.E6(parcel.readStrongBinder());
                int intValue = parcel.readInt();
                oj.c(parcel);
                AdManager adManager = this.createInterstitialAdManager(wrapper, adRequest, string, remote, intValue);
                reply.writeNoException();
                oj.f(reply, adManager);
                return true;
            }
            // Code 3 has no AdRequest: the handle, string, s30 binder and int go to
            // createAdLoader.
            case 3: {
                WrappedObject wrapper = WrappedObject.Converter.fromBinder(parcel.readStrongBinder());
                String string = parcel.readString();
                s30 remote = r30.E6(parcel.readStrongBinder());
                int intValue = parcel.readInt();
                oj.c(parcel);
                AdLoader adLoader = this.createAdLoader(wrapper, string, remote, intValue);
                reply.writeNoException();
                oj.f(reply, adLoader);
                return true;
            }
            // Code 4 reads and discards one binder argument, calls no implementation method and
            // always replies with null.
            case 4: {
                WrappedObject.Converter.fromBinder(parcel.readStrongBinder());
                oj.c(parcel);
                reply.writeNoException();
                oj.f(reply, null);
                return true;
            }
            // Code 5 reads two binder handles in order, and swapping the reads would swap the
            // arguments of createAdOverlayView.
            case 5: {
                WrappedObject wrapper = WrappedObject.Converter.fromBinder(parcel.readStrongBinder());
                WrappedObject secondWrapper = WrappedObject.Converter.fromBinder(parcel.readStrongBinder());
                oj.c(parcel);
                bv overlayView = this.createAdOverlayView(wrapper, secondWrapper);
                reply.writeNoException();
                oj.f(reply, overlayView);
                return true;
            }
            // Code 6 passes a handle, an s30 binder and an int to createRewardedAdManager, and
            // codes 14, 15 and 17 share the same three-argument shape.
            case 6: {
                WrappedObject wrapper = WrappedObject.Converter.fromBinder(parcel.readStrongBinder());
                s30 remote = r30.E6(parcel.readStrongBinder());
                int intValue = parcel.readInt();
                oj.c(parcel);
                ia0 rewardedAdManager = this.createRewardedAdManager(wrapper, remote, intValue);
                reply.writeNoException();
                oj.f(reply, rewardedAdManager);
                return true;
            }
            // Code 7 behaves like code 4: one binder is read and discarded, and the reply carries
            // null.
            case 7: {
                WrappedObject.Converter.fromBinder(parcel.readStrongBinder());
                oj.c(parcel);
                reply.writeNoException();
                oj.f(reply, null);
                return true;
            }
            // Code 8 needs only the handle and replies with whatever getVersionInfo returns.
            case 8: {
                WrappedObject wrapper = WrappedObject.Converter.fromBinder(parcel.readStrongBinder());
                oj.c(parcel);
                h70 versionInfo = this.getVersionInfo(wrapper);
                reply.writeNoException();
                oj.f(reply, versionInfo);
                return true;
            }
            // Code 9 reads the handle and then an int, with no s30 binder, before calling
            // createAdSearch.
            case 9: {
                WrappedObject wrapper = WrappedObject.Converter.fromBinder(parcel.readStrongBinder());
                int intValue = parcel.readInt();
                oj.c(parcel);
                AdSearch adSearch = this.createAdSearch(wrapper, intValue);
                reply.writeNoException();
                oj.f(reply, adSearch);
                return true;
            }
            // Code 10 mirrors code 1 without the s30 binder, so the int follows the string
            // directly.
            case 10: {
                WrappedObject wrapper = WrappedObject.Converter.fromBinder(parcel.readStrongBinder());
                AdRequest adRequest = (AdRequest) oj.a(parcel, AdRequest.CREATOR);
                String string = parcel.readString();
                int intValue = parcel.readInt();
                oj.c(parcel);
                AdManager adManager = this.createBannerAdWithoutSize(wrapper, adRequest, string, intValue);
                reply.writeNoException();
                oj.f(reply, adManager);
                return true;
            }
            // Code 11 reads three handles in order for createNativeAdOverlay.
            case 11: {
                WrappedObject wrapper = WrappedObject.Converter.fromBinder(parcel.readStrongBinder());
                WrappedObject secondWrapper = WrappedObject.Converter.fromBinder(parcel.readStrongBinder());
                WrappedObject thirdWrapper = WrappedObject.Converter.fromBinder(parcel.readStrongBinder());
                oj.c(parcel);
                hv nativeAdOverlay = this.createNativeAdOverlay(wrapper, secondWrapper, thirdWrapper);
                reply.writeNoException();
                oj.f(reply, nativeAdOverlay);
                return true;
            }
            // Code 12 uses the same argument order as code 3 but calls createAdInspector.
            case 12: {
                WrappedObject wrapper = WrappedObject.Converter.fromBinder(parcel.readStrongBinder());
                String string = parcel.readString();
                s30 remote = r30.E6(parcel.readStrongBinder());
                int intValue = parcel.readInt();
                oj.c(parcel);
                za0 adInspector = this.createAdInspector(wrapper, string, remote, intValue);
                reply.writeNoException();
                oj.f(reply, adInspector);
                return true;
            }
            // Code 13 repeats the code 1 argument order for createSearchAdManager.
            case 13: {
                WrappedObject wrapper = WrappedObject.Converter.fromBinder(parcel.readStrongBinder());
                AdRequest adRequest = (AdRequest) oj.a(parcel, AdRequest.CREATOR);
                String string = parcel.readString();
                s30 remote = r30.E6(parcel.readStrongBinder());
                int intValue = parcel.readInt();
                oj.c(parcel);
                AdManager adManager = this.createSearchAdManager(wrapper, adRequest, string, remote, intValue);
                reply.writeNoException();
                oj.f(reply, adManager);
                return true;
            }
            // Code 14 builds the app-open manager from a handle, an s30 binder and an int.
            case 14: {
                WrappedObject wrapper = WrappedObject.Converter.fromBinder(parcel.readStrongBinder());
                s30 remote = r30.E6(parcel.readStrongBinder());
                int intValue = parcel.readInt();
                oj.c(parcel);
                wd0 appOpenAdManager = this.createAppOpenAdManager(wrapper, remote, intValue);
                reply.writeNoException();
                oj.f(reply, appOpenAdManager);
                return true;
            }
            // Code 15 passes the same three arguments to createVideoAd.
            case 15: {
                WrappedObject wrapper = WrappedObject.Converter.fromBinder(parcel.readStrongBinder());
                s30 remote = r30.E6(parcel.readStrongBinder());
                int intValue = parcel.readInt();
                oj.c(parcel);
                a70 videoAd = this.createVideoAd(wrapper, remote, intValue);
                reply.writeNoException();
                oj.f(reply, videoAd);
                return true;
            }
            // Code 16 is the only case with a fourth argument: after the int it reads a kz from
            // another binder, and that value is passed last to createNativeAd.
            case 16: {
                WrappedObject wrapper = WrappedObject.Converter.fromBinder(parcel.readStrongBinder());
                s30 remote = r30.E6(parcel.readStrongBinder());
                int intValue = parcel.readInt();
                kz nativeRemote = jz.E6(parcel.readStrongBinder());
                oj.c(parcel);
                mz nativeAd = this.createNativeAd(wrapper, remote, intValue, nativeRemote);
                reply.writeNoException();
                oj.f(reply, nativeAd);
                return true;
            }
            // Code 17 hands the handle, the s30 binder and the int to createInAppPurchase.
            case 17: {
                WrappedObject wrapper = WrappedObject.Converter.fromBinder(parcel.readStrongBinder());
                s30 remote = r30.E6(parcel.readStrongBinder());
                int intValue = parcel.readInt();
                oj.c(parcel);
                InAppPurchase inAppPurchase = this.createInAppPurchase(wrapper, remote, intValue);
                reply.writeNoException();
                oj.f(reply, inAppPurchase);
                return true;
            }
            // Unknown codes return false without reading the request or writing a reply.
            default:
                return false;
        }
    }
}
