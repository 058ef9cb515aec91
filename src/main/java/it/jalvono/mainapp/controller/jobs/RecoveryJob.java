/*
 * Sends a recovery request for one email address through RSClient and posts a RecoveryEvent with
 * the boolean the client returns. On failure the event carries an RSClientError instead, followed
 * by a SessionExpiredEvent when the error marks the session invalid, and the job is not retried.
 */
package it.jalvono.mainapp.controller.jobs;

import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import it.jalvono.mainapp.controller.events.RecoveryEvent;
import it.jalvono.mainapp.controller.events.SessionExpiredEvent;
import it.jalvono.mainapp.network.RSClient;
import it.jalvono.mainapp.network.RSClientError;

public class RecoveryJob extends RSBaseJob {

	String mEmail;

	public RecoveryJob(EventBus eventBus, String email) {
		super(eventBus, new Params(Priority.HIGH));
		mEmail = email;
	}

	@Override
	public void onAdded() {

	}

	@Override
	protected void onCancel() {

	}

	@Override
	public void onRun() throws Throwable {
		// The boolean goes into the event as is, and this job does not act on its value.
		boolean reset = RSClient.getInstance().recovery(mEmail);
		mEventBus.post(new RecoveryEvent(reset));
	}

	@Override
	protected boolean shouldReRunOnThrowable(Throwable throwable) {
		RSClientError clientError = getClientError(throwable);
		mEventBus.post(new RecoveryEvent(clientError));
		if (clientError.isInvalidSession()) {
			mEventBus.post(new SessionExpiredEvent());
		}
		return false;
	}
}
