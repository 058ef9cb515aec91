/*
 * Delivers a fetched RSUserProfile, or the RSClientError of a failed fetch. The profile stays null
 * when the error constructor is used.
 */
package it.jalvono.mainapp.controller.events;

import it.jalvono.mainapp.model.RSUserProfile;
import it.jalvono.mainapp.network.RSClientError;

public class UserProfileFetchedEvent extends RSBaseEvent {
    private RSUserProfile mProfile;
    public UserProfileFetchedEvent(RSUserProfile userProfile) {
        mProfile = userProfile;
    }
    public UserProfileFetchedEvent(RSClientError error) {
        super(error);
    }
    public RSUserProfile getUserProfile() { return mProfile; }
}
