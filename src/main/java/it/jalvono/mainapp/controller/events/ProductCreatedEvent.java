/*
 * Signals a product creation. Success carries nothing; failure carries an RSClientError.
 */
package it.jalvono.mainapp.controller.events;

import it.jalvono.mainapp.network.RSClientError;

public class ProductCreatedEvent extends RSBaseEvent {

    public ProductCreatedEvent() {

    }

    public ProductCreatedEvent(RSClientError error) {
        super(error);
    }

}
