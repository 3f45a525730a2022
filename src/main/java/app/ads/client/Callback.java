/*
 * A callback with one call, onNotify, that takes no arguments and returns nothing.
 */
package app.ads.client;

public interface Callback {
    void onNotify();
}
