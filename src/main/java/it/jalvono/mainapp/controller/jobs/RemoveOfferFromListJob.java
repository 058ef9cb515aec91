/*
 * Removes one offer from one list through RSClient and reports it as a RemovedOfferFromListEvent.
 * On success the event holds the offer id, so listeners can find the entry to drop. On failure it
 * holds an RSClientError instead, and a SessionExpiredEvent follows when the session is invalid.
 * Failed jobs are not rerun.
 */
package it.jalvono.mainapp.controller.jobs;

import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import it.jalvono.mainapp.controller.events.RemovedOfferFromListEvent;
import it.jalvono.mainapp.controller.events.SessionExpiredEvent;
import it.jalvono.mainapp.network.RSClient;
import it.jalvono.mainapp.network.RSClientError;

public class RemoveOfferFromListJob extends RSBaseJob {

	private int mOfferOriginal;
	private int mListId;

	public RemoveOfferFromListJob(EventBus eventBus, int offerOriginal, int listId) {
		super(eventBus, new Params(Priority.HIGH));
		mOfferOriginal = offerOriginal;
		mListId = listId;
	}

	@Override
	public void onAdded() {

	}

	@Override
	public void onRun() throws Throwable {
		RSClient.getInstance().removeOfferFromList(mOfferOriginal, mListId);
		// Only the offer id travels in the event, and the list id is not included.
		mEventBus.post(new RemovedOfferFromListEvent(mOfferOriginal));
	}

	@Override
	protected void onCancel() {

	}

	@Override
	protected boolean shouldReRunOnThrowable(Throwable throwable) {
		RSClientError clientError = getClientError(throwable);
		mEventBus.post(new RemovedOfferFromListEvent(clientError));
		if (clientError.isInvalidSession())
			mEventBus.post(new SessionExpiredEvent());
		return false;
	}
}
