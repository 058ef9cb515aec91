/*
 * Signals an expired session. It carries no data and no error.
 */
package it.jalvono.mainapp.controller.events;

public class SessionExpiredEvent extends RSBaseEvent {

    public SessionExpiredEvent() {
        super();
    }

}
