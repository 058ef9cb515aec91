/* Stand-in for the Google Maps Android API's MarkerOptions (not the real library). */
package com.google.android.gms.maps.model;

/**
 * What GoogleMap.addMarker makes a marker from. Markers are visible unless told otherwise.
 */
public final class MarkerOptions {

    LatLng position;
    boolean visible = true;

    /**
     * Nothing is drawn, so the icon is not kept.
     */
    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }
}
