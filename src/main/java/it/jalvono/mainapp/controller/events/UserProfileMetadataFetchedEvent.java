/*
 * Carries the result of one fetch of four metadata lists to event-bus listeners. On success it
 * holds all four lists; on failure it holds a client error, which is handed to the base class. On
 * the error path every list getter returns null, so listeners must check the error state before
 * reading the lists.
 */
package it.jalvono.mainapp.controller.events;

import it.jalvono.mainapp.model.RSAnimals;
import it.jalvono.mainapp.model.RSChildrens;
import it.jalvono.mainapp.model.RSFidelities;
import it.jalvono.mainapp.model.RSJobs;
import it.jalvono.mainapp.network.RSClientError;

import java.util.List;

public class UserProfileMetadataFetchedEvent extends RSBaseEvent {

    private List<RSJobs.RSJob> mJobs;
    private List<RSAnimals.RSAnimal> mAnimals;
    private List<RSChildrens.RSChildren> mChildrens;
    private List<RSFidelities.RSFidelity> mFidelities;

    /**
     * Keeps the four list references exactly as given, with no copy, so a null argument stays
     * null.
     */
    public UserProfileMetadataFetchedEvent(List<RSJobs.RSJob> jobs, List<RSAnimals.RSAnimal> animals, List<RSChildrens.RSChildren> childrens, List<RSFidelities.RSFidelity> fidelities) {
        mJobs = jobs;
        mAnimals = animals;
        mChildrens = childrens;
        mFidelities = fidelities;
    }

    public UserProfileMetadataFetchedEvent(RSClientError error) {
        super(error);
    }

    public List<RSJobs.RSJob> getJobs() {
        return mJobs;
    }

    public List<RSAnimals.RSAnimal> getAnimals() {
        return mAnimals;
    }

    public List<RSChildrens.RSChildren> getChildrens() {
        return mChildrens;
    }

    public List<RSFidelities.RSFidelity> getFidelities() {
        return mFidelities;
    }
}
