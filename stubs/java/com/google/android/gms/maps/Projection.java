/* Stand-in for the Google Maps Android API's Projection (not the real library). */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Web-Mercator view of a camera position on a map view of the given pixel size, with a world
 * 256 dp wide at zoom 0. Tilt and bearing are ignored.
 */
public final class Projection {

    private final VisibleRegion mVisibleRegion;

    Projection(CameraPosition camera, int width, int height, float density) {
        double world = 256 * density * Math.pow(2, camera.zoom);
        double x = (camera.target.longitude + 180) / 360 * world;
        double sin = Math.sin(Math.toRadians(camera.target.latitude));
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
        double west = -180;
        double east = 180;
        if (width < world) {
            west = wrap((x - width / 2.0) / world * 360 - 180);
            east = wrap((x + width / 2.0) / world * 360 - 180);
        }
        mVisibleRegion = new VisibleRegion(new LatLngBounds(
                new LatLng(latitude((y + height / 2.0) / world), west),
                new LatLng(latitude((y - height / 2.0) / world), east)));
    }

    public VisibleRegion getVisibleRegion() {
        return mVisibleRegion;
    }

    private static double wrap(double longitude) {
        return ((longitude + 180) % 360 + 360) % 360 - 180;
    }

    private static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
