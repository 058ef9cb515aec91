/*
 * Reports removing an offer from a list, by the offer id, or an error.
 */
package it.jalvono.mainapp.controller.events;

import it.jalvono.mainapp.network.RSClientError;

public class RemovedOfferFromListEvent extends RSBaseEvent {
    /**
     * Stays 0 when the event is built from an error, since no default is set.
     */
    private int mOfferOriginal;

    public RemovedOfferFromListEvent(RSClientError error) {
        super(error);
    }

    public RemovedOfferFromListEvent(int offerId) {
        mOfferOriginal = offerId;
    }

    public int getOfferOriginal() { return mOfferOriginal; }
}
