package com.google.android.gms.maps.model;

import java.util.List;

/** Stand-in for the Google Maps SDK (not served here): a marker kept by its map. */
public final class Marker {
    private final List<Marker> map;
    private final LatLng position;
    private final float alpha;
    private BitmapDescriptor icon;
    private Object tag;

    public Marker(MarkerOptions options, List<Marker> map) {
        this.map = map;
        this.position = options.position;
        this.alpha = options.alpha;
        this.icon = options.icon;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void remove() {
        map.remove(this);
    }
}
