/*
 * Fetches a single leaflet by id through RSClient and posts it in a SingleLeafletFetchedEvent. On
 * any failure the same event type carries an RSClientError, which the base class builds from
 * throwables that are not client errors. A SessionExpiredEvent follows when that error marks the
 * session invalid, and because the failure handler returns false the job is not rerun.
 */
package it.jalvono.mainapp.controller.jobs;

import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import it.jalvono.mainapp.controller.events.SessionExpiredEvent;
import it.jalvono.mainapp.controller.events.SingleLeafletFetchedEvent;
import it.jalvono.mainapp.model.RSLeaflets;
import it.jalvono.mainapp.network.RSClient;
import it.jalvono.mainapp.network.RSClientError;

public class SingleLeafletFetchJob extends RSBaseJob {

	private int mLeafletId;

	public SingleLeafletFetchJob(EventBus eventBus, int leafletId) {
		super(eventBus, new Params(Priority.HIGH));
		mLeafletId = leafletId;
	}

	@Override
	public void onAdded() {

	}

	@Override
	protected void onCancel() {

	}

	@Override
	public void onRun() throws Throwable {
		RSLeaflets.RSLeaflet leaflet = RSClient.getInstance().fetchSingleLeaflet(mLeafletId);
		mEventBus.post(new SingleLeafletFetchedEvent(leaflet));
	}

	@Override
	protected boolean shouldReRunOnThrowable(Throwable throwable) {
		RSClientError clientError = getClientError(throwable);
		mEventBus.post(new SingleLeafletFetchedEvent(clientError));
		if (clientError.isInvalidSession()) {
			mEventBus.post(new SessionExpiredEvent());
		}
		return false;
	}
}
