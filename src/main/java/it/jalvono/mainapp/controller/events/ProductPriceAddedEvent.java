/*
 * Signals that adding a price finished. Only a failure carries data, in the form of an
 * RSClientError.
 */
package it.jalvono.mainapp.controller.events;

import it.jalvono.mainapp.network.RSClientError;

public class ProductPriceAddedEvent extends RSBaseEvent {

    public ProductPriceAddedEvent(RSClientError error) {
        super(error);
    }

    public ProductPriceAddedEvent() {

    }
}
