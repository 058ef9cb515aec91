/*
 * Carries the signed-in RSUser, or the RSClientError of a failed sign-in. getUser() is null in the
 * error case.
 */
package it.jalvono.mainapp.controller.events;

import it.jalvono.mainapp.model.RSUser;
import it.jalvono.mainapp.network.RSClientError;

public class SigninEvent extends RSBaseEvent {
    private RSUser mUser;

    public SigninEvent(RSUser mUser) {
        this.mUser = mUser;
    }

    public SigninEvent(RSClientError error) {
        super(error);
    }

    public RSUser getUser() { return mUser; }
}
