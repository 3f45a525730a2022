package com.google.android.gms.maps.model;

/** Stand-in for the Google Maps SDK (not served here): a marker image, by resource. */
public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
