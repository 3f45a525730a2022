/*
 * Implements AdListener by turning each callback into a V0 call with a fixed code and a parcel
 * from a(), adding the error code or the AdMetadata where the callback has one. The codes are:
 * loaded 1, failed 2, opened 3, closed 4, clicked 5, left application 6, impression 7, metadata 8
 * and swipe click 9. The receiving side must use the same numbering.
 */
package app.ads.client;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.internal.ads.mj;
import com.google.android.gms.internal.ads.oj;

public final class AdListenerProxy
        extends mj
        implements AdListener {

    AdListenerProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.internal.client.IAdListener");
    }


    @Override
    public final void onAdFailedToLoad(int errorCode) {
        Parcel parcel = this.a();
        parcel.writeInt(errorCode);
        this.V0(2, parcel);
    }


    @Override
    public final void onAdLeftApplication() {
        this.V0(6, this.a());
    }


    @Override
    public final void onAdLoaded() {
        this.V0(1, this.a());
    }


    @Override
    public final void onAdOpened() {
        this.V0(3, this.a());
    }


    @Override
    public final void onAdClosed() {
        this.V0(4, this.a());
    }


    @Override
    public final void onAdImpression() {
        this.V0(7, this.a());
    }


    @Override
    public final void onAdClicked() {
        this.V0(5, this.a());
    }


    @Override
    public final void onAdSwipeGestureClicked() {
        this.V0(9, this.a());
    }


    @Override
    public final void onAdMetadataChanged(AdMetadata adMetadata) {
        Parcel parcel = this.a();
        oj.d(parcel, adMetadata);
        this.V0(8, parcel);
    }
}
