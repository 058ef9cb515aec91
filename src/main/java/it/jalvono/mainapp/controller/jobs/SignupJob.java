/*
 * Creates an account through RSClient from a username, password, first name and last name, and
 * posts the returned RSUser. It reuses SigninEvent rather than a signup-specific event, so
 * listeners handle a new account the same way as a login. Failures post a SigninEvent with an
 * RSClientError and, for an invalid session, a SessionExpiredEvent, with no retry.
 */
package it.jalvono.mainapp.controller.jobs;

import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import it.jalvono.mainapp.controller.events.SessionExpiredEvent;
import it.jalvono.mainapp.controller.events.SigninEvent;
import it.jalvono.mainapp.model.RSUser;
import it.jalvono.mainapp.network.RSClient;
import it.jalvono.mainapp.network.RSClientError;

public class SignupJob extends RSBaseJob {

	String mUsername;
	String mPassword;
	String mFirstname;
	String mLastname;

	public SignupJob(EventBus eventBus, String username, String password, String firstname, String lastname) {
		super(eventBus, new Params(Priority.HIGH));
		mUsername = username;
		mPassword = password;
		mFirstname = firstname;
		mLastname = lastname;
	}

	@Override
	public void onAdded() {

	}

	@Override
	protected void onCancel() {

	}

	@Override
	public void onRun() throws Throwable {
		RSUser user = RSClient.getInstance().signup(mUsername, mPassword, mFirstname, mLastname);
		mEventBus.post(new SigninEvent(user));
	}

	@Override
	protected boolean shouldReRunOnThrowable(Throwable throwable) {
		RSClientError clientError = getClientError(throwable);
		mEventBus.post(new SigninEvent(clientError));
		if (clientError.isInvalidSession())
			mEventBus.post(new SessionExpiredEvent());
		return false;
	}
}
