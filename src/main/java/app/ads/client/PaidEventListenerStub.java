/*
 * Receiving side of the paid-event listener. asInterface turns a binder into a PaidEventListener,
 * and D6 sends codes 1 and 2 to the onPaidEvent and isPaid methods that a subclass implements.
 */
package app.ads.client;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.internal.ads.nj;
import com.google.android.gms.internal.ads.oj;

public abstract class PaidEventListenerStub extends nj implements PaidEventListener {
    public static PaidEventListener asInterface(IBinder iBinder) {
        // A null binder maps to null. A local PaidEventListener is returned as it is, and any
        // other binder is wrapped in a PaidEventListenerProxy.
        if (iBinder == null) {
            return null;
        }
        IInterface iInterface = iBinder.queryLocalInterface("com.google.android.gms.ads.internal.client.IOnPaidEventListener");
        if (iInterface instanceof PaidEventListener) {
            return (PaidEventListener)iInterface;
        }
        return new PaidEventListenerProxy(iBinder);
    }

    public PaidEventListenerStub() {
        super("com.google.android.gms.ads.internal.client.IOnPaidEventListener");
    }

    @Override
    protected final boolean D6(int code, Parcel parcel, Parcel reply, int flags) {
        if (code != 1) {
            if (code != 2) {
                return false;
            }
            boolean paid = this.isPaid();
            reply.writeNoException();
            // The boolean is written as an int, 1 for true and 0 for false, which
            // PaidEventListenerProxy.isPaid reads back from the reply.
            reply.writeInt(paid ? 1 : 0);
        } else {
            AdValue adValue = (AdValue)oj.a(parcel, AdValue.CREATOR);
            oj.c(parcel);
            this.onPaidEvent(adValue);
            reply.writeNoException();
        }
        return true;
    }
}
