/*
 * Carries the RSStoreBrand list of a store-brands fetch, or the RSClientError of a failed one. The
 * error is null for a list-built event, and the list is null for an error-built one.
 */
package it.jalvono.mainapp.controller.events;

import it.jalvono.mainapp.model.RSStoreBrands;
import it.jalvono.mainapp.network.RSClientError;

import java.util.List;

public class StoreBrandsFetchedEvent extends RSBaseEvent {
    private List<RSStoreBrands.RSStoreBrand> mStoreBrands;

    public StoreBrandsFetchedEvent(List<RSStoreBrands.RSStoreBrand> storeBrands) {
        mStoreBrands = storeBrands;
    }

    public StoreBrandsFetchedEvent(RSClientError error) {
        super(error);
    }

    public List<RSStoreBrands.RSStoreBrand> getStoreBrands() { return mStoreBrands; }
}
