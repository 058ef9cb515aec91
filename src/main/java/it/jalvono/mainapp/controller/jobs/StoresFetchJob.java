/*
 * Fetches stores for a market through RSClient, using a store id and a latitude/longitude pair,
 * and posts the list in a StoresFetchedEvent. On failure it posts the same event type with an
 * RSClientError and, for an invalid session, a SessionExpiredEvent, and it is not rerun.
 */
package it.jalvono.mainapp.controller.jobs;

import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import it.jalvono.mainapp.controller.events.SessionExpiredEvent;
import it.jalvono.mainapp.controller.events.StoresFetchedEvent;
import it.jalvono.mainapp.model.RSStores;
import it.jalvono.mainapp.network.RSClient;
import it.jalvono.mainapp.network.RSClientError;

import java.util.List;

public class StoresFetchJob extends RSBaseJob {

	private int mMarket;
	private int mStore;
	/**
	 * The coordinates are kept as doubles and passed to fetchStores unconverted, after the market
	 * and store ids.
	 */
	private double mLatitude;
	private double mLongitude;

	public StoresFetchJob(EventBus eventBus, int market, int store, double latitude, double longitude) {
		super(eventBus, new Params(Priority.HIGH));

		mMarket = market;
		mStore = store;
		mLatitude = latitude;
		mLongitude = longitude;
	}

	@Override
	public void onAdded() {

	}

	@Override
	public void onRun() throws Throwable {
		List<RSStores.RSStore> stores = RSClient.getInstance().fetchStores(mMarket, mStore, mLatitude, mLongitude);
		mEventBus.post(new StoresFetchedEvent(stores));
	}

	@Override
	protected void onCancel() {

	}

	@Override
	protected boolean shouldReRunOnThrowable(Throwable throwable) {
		RSClientError clientError = getClientError(throwable);
		mEventBus.post(new StoresFetchedEvent(clientError));
		if (clientError.isInvalidSession())
			mEventBus.post(new SessionExpiredEvent());
		return false;
	}
}
