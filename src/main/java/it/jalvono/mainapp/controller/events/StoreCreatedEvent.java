/*
 * Reports a created store by its id, or an error.
 */
package it.jalvono.mainapp.controller.events;

import it.jalvono.mainapp.network.RSClientError;

public class StoreCreatedEvent extends RSBaseEvent {
    /**
     * Stays 0 when the event is built from an error, since no default is set.
     */
    private int mStoreId;

    public StoreCreatedEvent(int storeId) {
        mStoreId = storeId;
    }

    public StoreCreatedEvent(RSClientError error) {
        super(error);
    }

    public int getStoreId() { return mStoreId; }

}
