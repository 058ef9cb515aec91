/*
 * Holds either the fetched city list or the error that replaced it. Each constructor fills one
 * value and leaves the other null.
 */
package it.jalvono.mainapp.controller.events;

import it.jalvono.mainapp.model.RSCities;
import it.jalvono.mainapp.network.RSClientError;

import java.util.List;

public class CitiesFetchedEvent extends RSBaseEvent {
    private List<RSCities.RSCity> mCities;

    public CitiesFetchedEvent(RSClientError error) {
        super(error);
    }

    public CitiesFetchedEvent(List<RSCities.RSCity> cities) {
        mCities = cities;
    }

    public List<RSCities.RSCity> getCities() { return mCities; }
}
