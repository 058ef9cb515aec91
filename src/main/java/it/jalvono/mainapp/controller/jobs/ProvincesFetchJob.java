/*
 * Loads the list of provinces through the shared RSClient off the caller's thread and announces
 * the result as a ProvinciesFetchedEvent. The job takes no query values. Success posts the list,
 * while any failure posts the same event type with an RSClientError and, for an invalid session, a
 * SessionExpiredEvent as well.
 */
package it.jalvono.mainapp.controller.jobs;

import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import it.jalvono.mainapp.controller.events.ProvinciesFetchedEvent;
import it.jalvono.mainapp.controller.events.SessionExpiredEvent;
import it.jalvono.mainapp.model.RSProvincies;
import it.jalvono.mainapp.network.RSClient;
import it.jalvono.mainapp.network.RSClientError;

import java.util.List;

public class ProvincesFetchJob extends RSBaseJob {

	public ProvincesFetchJob(EventBus eventBus) {
		super(eventBus, new Params(Priority.HIGH));
	}

	@Override
	public void onAdded() {

	}

	@Override
	public void onRun() throws Throwable {
		List<RSProvincies.RSProvince> provincies = RSClient.getInstance().fetchProvincies();
		mEventBus.post(new ProvinciesFetchedEvent(provincies));
	}

	@Override
	protected void onCancel() {

	}

	@Override
	protected boolean shouldReRunOnThrowable(Throwable throwable) {
		RSClientError clientError = getClientError(throwable);
		mEventBus.post(new ProvinciesFetchedEvent(clientError));
		if (clientError.isInvalidSession()) {
			mEventBus.post(new SessionExpiredEvent());
		}
		return false;
	}
}
