/*
 * Carries the product found for an EAN together with that EAN, or the error of a failed lookup.
 */
package it.jalvono.mainapp.controller.events;

import it.jalvono.mainapp.model.RSProducts;
import it.jalvono.mainapp.network.RSClientError;

public class ProductEANFetchedEvent extends RSBaseEvent{
    private RSProducts.RSProduct mProduct;
    private String mEAN;

    public ProductEANFetchedEvent(RSProducts.RSProduct product, String EAN) {
        mProduct = product;
        // Both values stay null when the event is built from an error.
        mEAN = EAN;
    }

    public ProductEANFetchedEvent(RSClientError error) {
        super(error);
    }

    public RSProducts.RSProduct getProduct() { return  mProduct; }

    public String getEAN() { return mEAN; }
}
