/*
 * Sends an edited user profile to the server in a high-priority job and posts the profile the
 * server returns. Any failure is reported right away, with no retry.
 */
package it.jalvono.mainapp.controller.jobs;

import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import it.jalvono.mainapp.controller.events.SessionExpiredEvent;
import it.jalvono.mainapp.controller.events.UserProfileUpdatedEvent;
import it.jalvono.mainapp.model.RSUserProfile;
import it.jalvono.mainapp.network.RSClient;
import it.jalvono.mainapp.network.RSClientError;

public class UserProfileUpdateJob extends RSBaseJob {

    /**
     * Sent as is when the job runs; it is not copied here.
     */
    RSUserProfile mUserProfile;

    public UserProfileUpdateJob(EventBus eventBus, RSUserProfile userProfile) {
        super(eventBus, new Params(Priority.HIGH));
        mUserProfile = userProfile;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        RSUserProfile userProfile = RSClient.getInstance().updateUserProfile(mUserProfile);
        mEventBus.post(new UserProfileUpdatedEvent(userProfile));
    }

    @Override
    protected void onCancel() {

    }

    /**
     * Every throwable ends the job on its first failure: the error event is always posted, the
     * session-expired event follows only for an invalid session, and false stops any rerun.
     */
    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        RSClientError error = getClientError(throwable);
        mEventBus.post(new UserProfileUpdatedEvent(error));
        if (error.isInvalidSession()) {
            mEventBus.post(new SessionExpiredEvent());
        }
        return false;
    }
}
