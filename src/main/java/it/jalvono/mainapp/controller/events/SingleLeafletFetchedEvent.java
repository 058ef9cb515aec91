/*
 * Delivers one leaflet from a fetch, or the RSClientError of the failed call. getLeaflet() returns
 * null when the error constructor was used.
 */
package it.jalvono.mainapp.controller.events;

import it.jalvono.mainapp.model.RSLeaflets;
import it.jalvono.mainapp.network.RSClientError;

public class SingleLeafletFetchedEvent extends RSBaseEvent {
    private RSLeaflets.RSLeaflet mLeaflet;

    public SingleLeafletFetchedEvent(RSClientError error) {
        super(error);
    }

    public SingleLeafletFetchedEvent(RSLeaflets.RSLeaflet leaflet) {
        mLeaflet = leaflet;
    }

    public RSLeaflets.RSLeaflet getLeaflet() {
        return mLeaflet;
    }
}
