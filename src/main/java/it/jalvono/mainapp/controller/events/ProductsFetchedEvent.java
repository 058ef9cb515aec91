/*
 * Wraps a products fetch: the product list with a null error, or an RSClientError with a null
 * list.
 */
package it.jalvono.mainapp.controller.events;

import it.jalvono.mainapp.model.RSProducts;
import it.jalvono.mainapp.network.RSClientError;

import java.util.List;

public class ProductsFetchedEvent extends RSBaseEvent {
    private List<RSProducts.RSProduct> mProducts;

    public ProductsFetchedEvent(List<RSProducts.RSProduct> products) {
        mProducts = products;
    }

    public ProductsFetchedEvent(RSClientError error) {
        super(error);
    }

    public List<RSProducts.RSProduct> getProducts() { return mProducts; }
}
