/* Stand-in for the Google Maps Android API's VisibleRegion (not the real library). */
package com.google.android.gms.maps.model;

/**
 * The area the map view shows.
 */
public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
