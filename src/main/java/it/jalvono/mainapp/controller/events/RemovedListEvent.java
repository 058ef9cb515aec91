/*
 * Signals a list removal. Only a failure carries data, in the form of an RSClientError.
 */
package it.jalvono.mainapp.controller.events;

import it.jalvono.mainapp.network.RSClientError;

public class RemovedListEvent extends RSBaseEvent {
    public RemovedListEvent(RSClientError error) {
        super(error);
    }

    public RemovedListEvent() {

    }


}
