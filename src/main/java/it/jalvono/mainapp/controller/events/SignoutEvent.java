/*
 * Signals a sign-out. It carries no data and no error.
 */
package it.jalvono.mainapp.controller.events;

public class SignoutEvent extends RSBaseEvent {

    public SignoutEvent() {
        super();
    }

}
