/*
 * Carries the fetched RSStore list, or the error of the failed call. Only one constructor runs, so
 * the other value stays null.
 */
package it.jalvono.mainapp.controller.events;

import it.jalvono.mainapp.model.RSStores;
import it.jalvono.mainapp.network.RSClientError;

import java.util.List;

public class StoresFetchedEvent extends RSBaseEvent {
    private List<RSStores.RSStore> mStores;

    public StoresFetchedEvent(RSClientError error) {
        super(error);
    }

    public StoresFetchedEvent(List<RSStores.RSStore> stores) {
        mStores = stores;
    }

    public List<RSStores.RSStore> getStores() { return mStores; }
}
