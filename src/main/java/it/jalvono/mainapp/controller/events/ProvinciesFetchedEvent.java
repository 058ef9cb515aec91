/*
 * Carries either the RSProvince list of a fetch or its RSClientError. The constructor used decides
 * which one is set and leaves the other null.
 */
package it.jalvono.mainapp.controller.events;

import it.jalvono.mainapp.model.RSProvincies;
import it.jalvono.mainapp.network.RSClientError;

import java.util.List;

public class ProvinciesFetchedEvent extends RSBaseEvent {
    private List<RSProvincies.RSProvince> mProvincies;

    public ProvinciesFetchedEvent(RSClientError error) {
        super(error);
    }

    public ProvinciesFetchedEvent(List<RSProvincies.RSProvince> provincies) {
        mProvincies = provincies;
    }

    public List<RSProvincies.RSProvince> getProvincies() { return mProvincies; }
}
