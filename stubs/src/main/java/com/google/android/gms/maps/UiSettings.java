package com.google.android.gms.maps;

/** Stand-in for the Google Maps SDK (not served here): keeps the map's control switches. */
public final class UiSettings {
    /**
     * The compass starts off here, but the real map enables it by default.
     */
    boolean compassEnabled;
    boolean zoomControlsEnabled = true;
    boolean myLocationButtonEnabled = true;

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
