/*
 * Loads the store brand list through RSClient and posts it in a StoreBrandsFetchedEvent. Failures
 * are reported with the same event type carrying an RSClientError, and a SessionExpiredEvent
 * follows for an invalid session. The rerun check in shouldReRunOnThrowable reads getRetryLimit,
 * so changing that limit changes both how many runs happen and when the error is posted.
 */
package it.jalvono.mainapp.controller.jobs;

import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import it.jalvono.mainapp.controller.events.SessionExpiredEvent;
import it.jalvono.mainapp.controller.events.StoreBrandsFetchedEvent;
import it.jalvono.mainapp.model.RSStoreBrands;
import it.jalvono.mainapp.network.RSClient;
import it.jalvono.mainapp.network.RSClientError;

import java.util.List;

/**
 * Retries on failure. It runs at MID priority and allows up to two runs.
 */
public class StoreBrandsFetchJob extends RSBaseJob {

	public StoreBrandsFetchJob(EventBus eventBus) {
		super(eventBus, new Params(Priority.MID));
	}

	@Override
	public void onAdded() {

	}

	@Override
	protected void onCancel() {

	}

	@Override
	public void onRun() throws Throwable {
		List<RSStoreBrands.RSStoreBrand> storeBrands = RSClient.getInstance().fetchStoreBrands();
		mEventBus.post(new StoreBrandsFetchedEvent(storeBrands));
	}

	@Override
	protected boolean shouldReRunOnThrowable(Throwable throwable) {
		// Errors are only reported once the retries are used up
		boolean shouldRerun = getCurrentRunCount() < getRetryLimit();
		// A run count of 1 gives 1 < 2, so the job reruns with nothing posted. A count of 2 gives
		// false, so the error goes out and the job stops.
		if (!shouldRerun) {
			RSClientError clientError = getClientError(throwable);
			mEventBus.post(new StoreBrandsFetchedEvent(clientError));
			if (clientError.isInvalidSession())
				mEventBus.post(new SessionExpiredEvent());
		}
		return shouldRerun;
	}

	@Override
	protected int getRetryLimit() {
		return 2;
	}
}
