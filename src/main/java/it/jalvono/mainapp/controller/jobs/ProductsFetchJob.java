/*
 * Fetches one page of products from the shared RSClient on the job queue and reports the outcome
 * on the EventBus. The constructor captures every query value, onRun passes them unchanged and in
 * the same order to fetchProducts and posts the list in a ProductsFetchedEvent, and a failure
 * posts the same event type carrying an RSClientError instead.
 */
package it.jalvono.mainapp.controller.jobs;

import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import it.jalvono.mainapp.controller.events.ProductsFetchedEvent;
import it.jalvono.mainapp.controller.events.SessionExpiredEvent;
import it.jalvono.mainapp.model.RSProducts;
import it.jalvono.mainapp.network.RSClient;
import it.jalvono.mainapp.network.RSClientError;

import java.util.List;

public class ProductsFetchJob extends RSBaseJob {

	private int mMarket;
	private int mCategory;
	/**
	 * The paging values mStart and mLimit are forwarded unchanged, and nothing here checks their
	 * range or sign.
	 */
	private int mStart;
	private int mLimit;
	private int mAreaId;
	private String mFilter;
	private int mLeaflet;
	private int mStore;

	public ProductsFetchJob(EventBus eventBus, int market, int category, int start, int limit, int areaId, String filter, int leaflet, int store) {
		super(eventBus, new Params(Priority.HIGH));
		mMarket = market;
		mCategory = category;
		mStart = start;
		mLimit = limit;
		mAreaId = areaId;
		mFilter = filter;
		mLeaflet = leaflet;
		mStore = store;
	}

	@Override
	public void onAdded() {

	}

	@Override
	protected void onCancel() {

	}

	@Override
	public void onRun() throws Throwable {
		List<RSProducts.RSProduct> products = RSClient.getInstance().fetchProducts(mMarket, mCategory, mStart, mLimit, mAreaId, mFilter, mLeaflet, mStore);
		mEventBus.post(new ProductsFetchedEvent(products));
	}

	@Override
	protected boolean shouldReRunOnThrowable(Throwable throwable) {
		RSClientError clientError = getClientError(throwable);
		mEventBus.post(new ProductsFetchedEvent(clientError));
		if (clientError.isInvalidSession())
			mEventBus.post(new SessionExpiredEvent());
		// Returning false means the queue does not rerun a failed fetch.
		return false;
	}
}
