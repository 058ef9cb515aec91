/*
 * Reports a profile update in one of two ways. The error constructor passes the failure to the
 * base class. The other keeps the returned profile, which stays null on the error path.
 */
package it.jalvono.mainapp.controller.events;

import it.jalvono.mainapp.model.RSUserProfile;
import it.jalvono.mainapp.network.RSClientError;

public class UserProfileUpdatedEvent extends RSBaseEvent {

    RSUserProfile mUserProfile;

    public UserProfileUpdatedEvent(RSClientError error) {
        super(error);
    }

    public UserProfileUpdatedEvent(RSUserProfile userProfile) {
        mUserProfile = userProfile;
    }

    public RSUserProfile getUserProfile() {
        return mUserProfile;
    }
}
