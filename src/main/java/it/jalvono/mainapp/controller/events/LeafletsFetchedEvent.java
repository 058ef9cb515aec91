/*
 * Result of a leaflets fetch: the list of leaflets, or an RSClientError when the fetch failed.
 * Only one of the two is set and the other stays null.
 */
package it.jalvono.mainapp.controller.events;

import it.jalvono.mainapp.model.RSLeaflets;
import it.jalvono.mainapp.network.RSClientError;

import java.util.List;

public class LeafletsFetchedEvent extends RSBaseEvent {
    private List<RSLeaflets.RSLeaflet> mLeaflets;

    public LeafletsFetchedEvent(RSClientError error) {
        super(error);
    }

    public LeafletsFetchedEvent(List<RSLeaflets.RSLeaflet> leaflets) {
        mLeaflets = leaflets;
    }

    public List<RSLeaflets.RSLeaflet> getLeaflets() { return mLeaflets; }
}
