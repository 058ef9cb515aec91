/*
 * Looks up a single store by id through RSClient and posts it in a SingleStoreFetchedEvent. A
 * failure posts that event with an RSClientError in place of a store and, when the error marks the
 * session invalid, a SessionExpiredEvent after it. Returning false from the failure handler keeps
 * the job from running again.
 */
package it.jalvono.mainapp.controller.jobs;

import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import it.jalvono.mainapp.controller.events.SessionExpiredEvent;
import it.jalvono.mainapp.controller.events.SingleStoreFetchedEvent;
import it.jalvono.mainapp.model.RSStores;
import it.jalvono.mainapp.network.RSClient;
import it.jalvono.mainapp.network.RSClientError;

public class SingleStoreFetchJob extends RSBaseJob {

	private int mStoreId;

	public SingleStoreFetchJob(EventBus eventBus, int storeId) {
		super(eventBus, new Params(Priority.HIGH));
		mStoreId = storeId;
	}

	@Override
	public void onAdded() {

	}

	@Override
	protected void onCancel() {

	}

	@Override
	public void onRun() throws Throwable {
		RSStores.RSStore store = RSClient.getInstance().fetchSingleStore(mStoreId);
		mEventBus.post(new SingleStoreFetchedEvent(store));
	}

	@Override
	protected boolean shouldReRunOnThrowable(Throwable throwable) {
		RSClientError clientError = getClientError(throwable);
		mEventBus.post(new SingleStoreFetchedEvent(clientError));
		if (clientError.isInvalidSession())
			mEventBus.post(new SessionExpiredEvent());
		return false;
	}
}
