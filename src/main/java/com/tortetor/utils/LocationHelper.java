/*
 * Keeps location state for the whole process in two static fields: the last fix received and the
 * one listener currently registered. startUpdates first cancels any earlier request, then
 * registers one listener with every enabled provider. The first fix from any provider is cached,
 * all registrations are removed, and the caller is told. lastLocation prefers the cached fix and
 * otherwise scans the fixes the providers have stored. Everything goes through the application
 * context from TorteTor.getAppInstance.
 */
package com.tortetor.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;

/**
 * The device's location, read from the host's LocationManager: the last known fix and one-shot
 * updates for the screens that centre on the user.
 */
public final class LocationHelper {
    /**
     * Callbacks for one startUpdates call: onLocationUpdated or onLocationFailed, followed by
     * onLocationUpdatesStopped once a fix or a failure is known.
     */
    public interface LocationListener {
        void onLocationUpdated(float latitude, float longitude);

        void onLocationFailed(float latitude, float longitude, String country, String region, String city, String postalCode);

        void onLocationUpdatesStopped();
    }

    private static Location lastLocation;
    /**
     * Only one request is kept at a time; a new startUpdates drops the old listener without
     * telling its caller.
     */
    private static android.location.LocationListener updates;

    private LocationHelper() {
    }

    public static boolean hasPermission(Context context) {
        // Either fine or coarse permission counts; a null context counts as no permission.
        return context != null
                && (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /** The newest fix this helper got, else the newest one the device keeps; null when there is none. */
    public static LatLng lastLocation() {
        Location location = lastLocation;
        // Stored fixes are looked up only when nothing is cached here, and only with permission.
        if (location == null && hasPermission(TorteTor.getAppInstance())) {
            LocationManager manager = locationManager();
            for (String provider : manager.getProviders(true)) {
                Location known = manager.getLastKnownLocation(provider);
                // Picks the newest stored fix across all providers, by its timestamp.
                if (known != null && (location == null || known.getTime() > location.getTime())) {
                    location = known;
                }
            }
        }
        return location == null ? null : new LatLng(location.getLatitude(), location.getLongitude());
    }

    /** Waits for one fix on the enabled providers, hands it to the listener, then stops. */
    public static void startUpdates(LocationListener listener) {
        stopUpdates();
        LocationManager manager = locationManager();
        // With no permission or no enabled provider, the listener fails at once, with zero
        // coordinates and no address details.
        if (!hasPermission(TorteTor.getAppInstance()) || manager.getProviders(true).isEmpty()) {
            listener.onLocationFailed(0f, 0f, null, null, null, null);
            listener.onLocationUpdatesStopped();
            return;
        }
        // The same listener object is registered with every provider, so one removeUpdates call in
        // stopUpdates cancels all of them.
        updates = location -> {
            lastLocation = location;
            // Removing the registrations before the callbacks lets a listener start a new request
            // from inside them without that request being cancelled.
            stopUpdates();
            listener.onLocationUpdated((float) location.getLatitude(), (float) location.getLongitude());
            listener.onLocationUpdatesStopped();
        };
        for (String provider : manager.getProviders(true)) {
            // A zero minimum time and distance ask for the first fix as soon as a provider has
            // one; callbacks arrive on the main thread.
            manager.requestLocationUpdates(provider, 0L, 0f, updates, Looper.getMainLooper());
        }
    }

    /** Stops the updates and forgets the location (at logout). */
    public static void clear() {
        stopUpdates();
        lastLocation = null;
    }

    private static void stopUpdates() {
        if (updates != null) {
            locationManager().removeUpdates(updates);
            updates = null;
        }
    }

    private static LocationManager locationManager() {
        return (LocationManager) TorteTor.getAppInstance().getSystemService(Context.LOCATION_SERVICE);
    }
}
