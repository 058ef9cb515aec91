/*
 * Carries a geocoding result as an Android Location, or the RSClientError that ended the request.
 * The value not supplied stays null.
 */
package it.jalvono.mainapp.controller.events;

import android.location.Location;

import it.jalvono.mainapp.network.RSClientError;

public class GeocodedEvent extends RSBaseEvent {
    private Location mLocation;

    public GeocodedEvent(RSClientError error) {
        super(error);
    }

    public GeocodedEvent(Location location) {
        mLocation = location;
    }

    public Location getLocation() {
        return mLocation;
    }
}
