/* Stand-in for the Google Maps Android API's Marker (not the real library). */
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A marker on a map, compared by identity. Changing or removing a marker that the map no longer
 * holds does nothing harmful.
 */
public final class Marker {

    private final List<Marker> mMapMarkers;
    private final LatLng mPosition;
    private boolean mVisible;

    /**
     * Used by GoogleMap.addMarker, which passes the list of markers it holds.
     */
    public Marker(List<Marker> mapMarkers, MarkerOptions options) {
        mMapMarkers = mapMarkers;
        mPosition = options.position;
        mVisible = options.visible;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    /**
     * Nothing is drawn, so the icon is not kept.
     */
    public void setIcon(BitmapDescriptor icon) {
    }

    public void remove() {
        mMapMarkers.remove(this);
    }
}
