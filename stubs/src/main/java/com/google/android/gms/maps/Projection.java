package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Stand-in for the Google Maps SDK (not served here): the area a camera shows on a view of the
 * given size, in Web Mercator with a world 256 dp wide at zoom 0.
 */
public final class Projection {
    private final CameraPosition camera;
    private final float widthDp;
    private final float heightDp;

    Projection(CameraPosition camera, float widthDp, float heightDp) {
        this.camera = camera;
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    /**
     * Tilt and bearing are ignored here, so the region is always an upright rectangle; the real
     * projection turns and tilts it with the camera.
     */
    public VisibleRegion getVisibleRegion() {
        double world = 256 * Math.pow(2, camera.zoom);
        double x = (camera.target.longitude + 180) / 360 * world;
        double sin = Math.sin(Math.toRadians(camera.target.latitude));
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
        return new VisibleRegion(
                toLatLng(x - widthDp / 2, y - heightDp / 2, world),
                toLatLng(x + widthDp / 2, y + heightDp / 2, world));
    }

    private static LatLng toLatLng(double x, double y, double world) {
        double y0 = Math.max(0, Math.min(world, y));
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y0 / world))));
        // the corners' longitudes lie in [-180, 180): east of the date line comes west of it
        return new LatLng(latitude, ((x / world * 360) % 360 + 360) % 360 - 180);
    }
}
