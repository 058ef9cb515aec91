/*
 * Carries one RSProduct from a fetch, or an RSClientError. Each constructor sets only its own
 * value, so the other getter returns null.
 */
package it.jalvono.mainapp.controller.events;

import it.jalvono.mainapp.model.RSProducts;
import it.jalvono.mainapp.network.RSClientError;

public class SingleProductFetchedEvent extends RSBaseEvent {
    private RSProducts.RSProduct mProduct;

    public SingleProductFetchedEvent(RSProducts.RSProduct product) {
        mProduct = product;
    }

    public SingleProductFetchedEvent(RSClientError error) {
        super(error);
    }

    public RSProducts.RSProduct getProduct() { return mProduct; }

}
