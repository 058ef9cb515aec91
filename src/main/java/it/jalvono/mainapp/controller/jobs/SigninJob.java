/*
 * Logs a user in through RSClient with a username, password and provider, and posts the resulting
 * RSUser in a SigninEvent. A failure posts a SigninEvent carrying an RSClientError, plus a
 * SessionExpiredEvent when the error marks the session invalid, and the attempt is not retried.
 */
package it.jalvono.mainapp.controller.jobs;

import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import it.jalvono.mainapp.controller.events.SessionExpiredEvent;
import it.jalvono.mainapp.controller.events.SigninEvent;
import it.jalvono.mainapp.model.RSUser;
import it.jalvono.mainapp.network.RSClient;
import it.jalvono.mainapp.network.RSClientError;

public class SigninJob extends RSBaseJob {

	String mUsername;
	String mPassword;
	String mProvider;

	public SigninJob(EventBus eventBus, String username, String password, String provider) {
		super(eventBus, new Params(Priority.HIGH));
		mUsername = username;
		mPassword = password;
		mProvider = provider;
	}

	@Override
	public void onAdded() {

	}

	@Override
	protected void onCancel() {

	}

	@Override
	public void onRun() throws Throwable {
		RSUser user = RSClient.getInstance().signin(mUsername, mPassword, mProvider);
		mEventBus.post(new SigninEvent(user));
	}

	@Override
	protected boolean shouldReRunOnThrowable(Throwable throwable) {
		RSClientError clientError = getClientError(throwable);
		// The failure event goes out before the SessionExpiredEvent, so a listener waiting on
		// sign-in is posted the failure first.
		mEventBus.post(new SigninEvent(clientError));
		if (clientError.isInvalidSession())
			mEventBus.post(new SessionExpiredEvent());
		return false;
	}
}
