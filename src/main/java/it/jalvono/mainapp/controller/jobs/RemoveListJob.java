/*
 * Deletes one list by id through RSClient and signals completion with a RemovedListEvent. On
 * success the event carries no payload, so listeners cannot tell from the event alone which list
 * was removed. A failure posts the event with an RSClientError and, for an invalid session, also a
 * SessionExpiredEvent.
 */
package it.jalvono.mainapp.controller.jobs;

import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import it.jalvono.mainapp.controller.events.RemovedListEvent;
import it.jalvono.mainapp.controller.events.SessionExpiredEvent;
import it.jalvono.mainapp.network.RSClient;
import it.jalvono.mainapp.network.RSClientError;

public class RemoveListJob extends RSBaseJob {

	private int mListId;

	public RemoveListJob(EventBus eventBus, int listId) {
		super(eventBus, new Params(Priority.HIGH));
		mListId = listId;
	}

	@Override
	public void onAdded() {

	}

	@Override
	public void onRun() throws Throwable {
		RSClient.getInstance().removeList(mListId);
		mEventBus.post(new RemovedListEvent());
	}

	@Override
	protected void onCancel() {

	}

	@Override
	protected boolean shouldReRunOnThrowable(Throwable throwable) {
		RSClientError clientError = getClientError(throwable);
		mEventBus.post(new RemovedListEvent(clientError));
		if (clientError.isInvalidSession())
			mEventBus.post(new SessionExpiredEvent());
		return false;
	}
}
