/*
 * Fetches four lists of profile choices (jobs, animals, children, fidelities) from the shared
 * client in one background job and posts them together in a single event. Failures are retried
 * silently until the retry limit is reached. Only then is an error event posted, plus a
 * session-expired event when the error says so.
 */
package it.jalvono.mainapp.controller.jobs;

import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import it.jalvono.mainapp.controller.events.SessionExpiredEvent;
import it.jalvono.mainapp.controller.events.UserProfileMetadataFetchedEvent;
import it.jalvono.mainapp.model.RSAnimals;
import it.jalvono.mainapp.model.RSChildrens;
import it.jalvono.mainapp.model.RSFidelities;
import it.jalvono.mainapp.model.RSJobs;
import it.jalvono.mainapp.network.RSClient;
import it.jalvono.mainapp.network.RSClientError;

import java.util.List;

public class UserProfileMetadataFetchJob extends RSBaseJob {

    public UserProfileMetadataFetchJob(EventBus eventBus) {
        super(eventBus, new Params(Priority.MID));
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // The four fetches run one after another. If any one throws, no event is posted and the
        // lists already fetched are dropped, so a rerun fetches all four again.
        List<RSJobs.RSJob> jobs = RSClient.getInstance().fetchJobs();
        List<RSAnimals.RSAnimal> animals = RSClient.getInstance().fetchAnimals();
        List<RSChildrens.RSChildren> childrens = RSClient.getInstance().fetchChildrens();
        List<RSFidelities.RSFidelity> fidelities = RSClient.getInstance().fetchFidelities();

        mEventBus.post(new UserProfileMetadataFetchedEvent(jobs, animals, childrens, fidelities));
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        boolean shouldRerun = true;

        // Before the limit, this returns true without posting anything, so listeners hear nothing
        // about early failures. With a limit of 2, the error event goes out only once the run
        // count reaches 2.
        if (getCurrentRunCount() >= getRetryLimit()) {
            RSClientError error = getClientError(throwable);
            mEventBus.post(new UserProfileMetadataFetchedEvent(error));
            if (error.isInvalidSession()) {
                mEventBus.post(new SessionExpiredEvent());
            }
            shouldRerun = false;
        }

        return shouldRerun;
    }

    @Override
    protected int getRetryLimit() {
        // The retry check above compares the run count against this value.
        return 2;
    }
}
