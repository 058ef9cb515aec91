/*
 * Fetches the user profile through RSClient, with no arguments of its own, and posts it in a
 * UserProfileFetchedEvent. A failure posts that event with an RSClientError instead, then a
 * SessionExpiredEvent if the error marks the session invalid. Because the failure handler returns
 * false, the job does not run again.
 */
package it.jalvono.mainapp.controller.jobs;

import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import it.jalvono.mainapp.controller.events.SessionExpiredEvent;
import it.jalvono.mainapp.controller.events.UserProfileFetchedEvent;
import it.jalvono.mainapp.model.RSUserProfile;
import it.jalvono.mainapp.network.RSClient;
import it.jalvono.mainapp.network.RSClientError;

public class UserProfileFetchJob extends RSBaseJob {

	public UserProfileFetchJob(EventBus eventBus) {
		super(eventBus, new Params(Priority.HIGH));
	}

	@Override
	public void onAdded() {

	}

	@Override
	protected void onCancel() {

	}

	@Override
	public void onRun() throws Throwable {
		RSUserProfile profile = RSClient.getInstance().fetchUserProfile();
		mEventBus.post(new UserProfileFetchedEvent(profile));
	}

	@Override
	protected boolean shouldReRunOnThrowable(Throwable throwable) {
		RSClientError clientError = getClientError(throwable);
		mEventBus.post(new UserProfileFetchedEvent(clientError));
		if (clientError.isInvalidSession()) {
			mEventBus.post(new SessionExpiredEvent());
		}
		return false;
	}
}
