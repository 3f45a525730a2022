package com.google.android.gms.maps.model;

/** Stand-in for the Google Maps SDK (not served here): the corners of the area on screen. */
public final class VisibleRegion {
    public final LatLng farLeft;
    public final LatLng nearRight;

    public VisibleRegion(LatLng farLeft, LatLng nearRight) {
        this.farLeft = farLeft;
        this.nearRight = nearRight;
    }
}
