/* Stand-in for the Google Maps Android API's LatLngBounds (not the real library). */
package com.google.android.gms.maps.model;

/**
 * A latitude range and a longitude range; the latter wraps across 180 when west is above east.
 */
public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        // There is no check that south lies below north; the real class throws
        // IllegalArgumentException then.
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng point) {
        double west = southwest.longitude;
        double east = northeast.longitude;
        boolean inLng = west <= east
                ? point.longitude >= west && point.longitude <= east
                : point.longitude >= west || point.longitude <= east;
        return inLng && point.latitude >= southwest.latitude && point.latitude <= northeast.latitude;
    }
}
