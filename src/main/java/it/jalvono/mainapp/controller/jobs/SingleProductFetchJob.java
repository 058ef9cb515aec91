/*
 * Fetches one product by id through RSClient, scoped to an area id, and posts it in a
 * SingleProductFetchedEvent. Failures post the same event type with an RSClientError, followed by
 * a SessionExpiredEvent for an invalid session, and are not retried.
 */
package it.jalvono.mainapp.controller.jobs;

import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import it.jalvono.mainapp.controller.events.SessionExpiredEvent;
import it.jalvono.mainapp.controller.events.SingleProductFetchedEvent;
import it.jalvono.mainapp.model.RSProducts;
import it.jalvono.mainapp.network.RSClient;
import it.jalvono.mainapp.network.RSClientError;

public class SingleProductFetchJob extends RSBaseJob {

	private int mProductId;
	private int mAreaId;

	public SingleProductFetchJob(EventBus eventBus, int productId, int areaId) {
		super(eventBus, new Params(Priority.HIGH));
		mProductId = productId;
		mAreaId = areaId;
	}

	@Override
	public void onAdded() {

	}

	@Override
	protected void onCancel() {

	}

	@Override
	public void onRun() throws Throwable {
		RSProducts.RSProduct product = RSClient.getInstance().fetchSingleProduct(mProductId, mAreaId);
		mEventBus.post(new SingleProductFetchedEvent(product));
	}

	@Override
	protected boolean shouldReRunOnThrowable(Throwable throwable) {
		// The base class wraps throwables that are not RSClientError as unexpected errors, so
		// listeners receive an RSClientError either way.
		RSClientError clientError = getClientError(throwable);
		mEventBus.post(new SingleProductFetchedEvent(clientError));
		if (clientError.isInvalidSession())
			mEventBus.post(new SessionExpiredEvent());
		return false;
	}
}
