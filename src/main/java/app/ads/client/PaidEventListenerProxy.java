/*
 * Sends paid-event listener calls over a binder. onPaidEvent uses code 1 with the AdValue, and
 * isPaid uses code 2 through C and reads a boolean from the reply.
 */
package app.ads.client;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.internal.ads.mj;
import com.google.android.gms.internal.ads.oj;

public final class PaidEventListenerProxy
        extends mj
        implements PaidEventListener {

    PaidEventListenerProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.internal.client.IOnPaidEventListener");
    }

    @Override
    public final boolean isPaid() {
        Parcel parcel = this.C(2, this.a());
        boolean paid = oj.g(parcel);
        // The reply parcel is recycled only after the boolean has been read out of it.
        parcel.recycle();
        return paid;
    }

    @Override
    public final void onPaidEvent(AdValue adValue) {
        Parcel parcel = this.a();
        oj.d(parcel, adValue);
        this.V0(1, parcel);
    }
}
