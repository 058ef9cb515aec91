/*
 * Reports a recovery request. The reset field holds the result and stays false when the event is
 * built from an error.
 */
package it.jalvono.mainapp.controller.events;

import it.jalvono.mainapp.network.RSClientError;

public class RecoveryEvent extends RSBaseEvent {

    public RecoveryEvent(boolean resetResult) {
        reset = resetResult;
    }

    public RecoveryEvent(RSClientError error) {
        super(error);
    }

    /**
     * The initializer runs before the constructor body, so the value passed in is not overwritten.
     */
    public boolean reset = false;

}
