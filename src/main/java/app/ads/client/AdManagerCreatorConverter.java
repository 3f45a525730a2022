/*
 * Converts a raw IBinder into an IAdManagerCreator handle. It returns the local interface when
 * that is already an AdManagerCreatorProxy and otherwise wraps the binder in a new proxy.
 */
package app.ads.client;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.ads.hf0;

public final class AdManagerCreatorConverter
        implements hf0 {

    public static final AdManagerCreatorConverter INSTANCE = new AdManagerCreatorConverter();
    private AdManagerCreatorConverter() {
    }

    @Override
    public final Object a(Object object) {
        // A null input yields null, and any non-null input must be an IBinder or the cast throws.
        if (object == null) {
            return null;
        }
        IInterface iInterface = ((IBinder)object).queryLocalInterface("com.google.android.gms.ads.internal.client.IAdManagerCreator");
        return iInterface instanceof AdManagerCreatorProxy ? iInterface : new AdManagerCreatorProxy((IBinder)object);
    }
}
