/*
 * Holds one fetched RSStore, or the error of a failed fetch. getStore() is null whenever
 * getError() is set.
 */
package it.jalvono.mainapp.controller.events;

import it.jalvono.mainapp.model.RSStores;
import it.jalvono.mainapp.network.RSClientError;

public class SingleStoreFetchedEvent extends RSBaseEvent {
    private RSStores.RSStore mStore;

    public SingleStoreFetchedEvent(RSStores.RSStore store) {
        mStore = store;
    }

    public SingleStoreFetchedEvent(RSClientError error) {
        super(error);
    }

    public RSStores.RSStore getStore() { return mStore; }

}
