/*
 * A binder-capable interface whose one call, notifyEvent, takes no arguments.
 */
package app.ads.client;

import android.os.IInterface;

public interface ClientCallback extends IInterface {
    void notifyEvent();
}
