package com.google.android.gms.maps.model;

/** Stand-in for the Google Maps SDK (not served here). */
public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    /**
     * This works before any map exists, but the real factory throws until Maps is initialized.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
