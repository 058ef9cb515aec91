/*
 * Base of the events. It holds the optional RSClientError, which is null when a subclass uses the
 * no-argument constructor.
 */
package it.jalvono.mainapp.controller.events;

import it.jalvono.mainapp.network.RSClientError;

public abstract class RSBaseEvent {
    private RSClientError mError;

    public RSBaseEvent() { }

    public RSBaseEvent(RSClientError error) { mError = error; }

    public RSClientError getError() { return mError;}
}
