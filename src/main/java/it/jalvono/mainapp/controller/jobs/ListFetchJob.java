/*
 * Loads the detail of one list, scoped to an area, and posts it as a ListFetchedEvent. Any throw
 * becomes a ListFetchedEvent holding the error, then a SessionExpiredEvent if the session is
 * invalid. Returning false means the job gets one attempt only.
 */
package it.jalvono.mainapp.controller.jobs;

import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import it.jalvono.mainapp.controller.events.ListFetchedEvent;
import it.jalvono.mainapp.controller.events.SessionExpiredEvent;
import it.jalvono.mainapp.model.RSListDetail;
import it.jalvono.mainapp.network.RSClient;
import it.jalvono.mainapp.network.RSClientError;

public class ListFetchJob extends RSBaseJob {

    private int mListId;
    private int mAreaId;

    public ListFetchJob(EventBus eventBus, int listId, int areaId) {
        super(eventBus, new Params(Priority.HIGH));
        mListId = listId;
        mAreaId = areaId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // In the client call the list id comes first and the area id second, matching the
        // constructor order.
        RSListDetail rsListDetail = RSClient.getInstance().fetchList(mListId, mAreaId);
        mEventBus.post(new ListFetchedEvent(rsListDetail));
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        RSClientError error = getClientError(throwable);
        mEventBus.post(new ListFetchedEvent(error));
        if(error.isInvalidSession()) {
            mEventBus.post(new SessionExpiredEvent());
        }
        return false;
    }
}
