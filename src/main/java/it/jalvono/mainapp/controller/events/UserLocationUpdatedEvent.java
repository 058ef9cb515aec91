/*
 * Reports an update of the user's location as an RSUserLocation, or the RSClientError if it
 * failed. getUserLocation() is null in the error case.
 */
package it.jalvono.mainapp.controller.events;

import it.jalvono.mainapp.model.RSUserLocation;
import it.jalvono.mainapp.network.RSClientError;

public class UserLocationUpdatedEvent extends RSBaseEvent {
    private RSUserLocation mUserLocation;

    public UserLocationUpdatedEvent(RSUserLocation userLocation) {
        mUserLocation = userLocation;
    }

    public UserLocationUpdatedEvent(RSClientError error) {
        super(error);
    }

    public RSUserLocation getUserLocation() {
        return mUserLocation;
    }

}
