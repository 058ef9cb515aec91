/*
 * Fetches lists from the client with no arguments and posts them in a ListsFetchedEvent. The job
 * holds no state of its own beyond the event bus handed to the base class. On any throw it posts a
 * ListsFetchedEvent with the error and adds a SessionExpiredEvent for an invalid session. It then
 * returns false, so the job is not rerun.
 */
package it.jalvono.mainapp.controller.jobs;

import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import it.jalvono.mainapp.controller.events.ListsFetchedEvent;
import it.jalvono.mainapp.controller.events.SessionExpiredEvent;
import it.jalvono.mainapp.model.RSLists;
import it.jalvono.mainapp.network.RSClient;
import it.jalvono.mainapp.network.RSClientError;

import java.util.List;

public class ListsFetchJob extends RSBaseJob {

    public ListsFetchJob(EventBus eventBus) {
        super(eventBus, new Params(Priority.HIGH));
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        List<RSLists.RSList> lists = RSClient.getInstance().fetchLists();
        mEventBus.post(new ListsFetchedEvent(lists));
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        RSClientError error = getClientError(throwable);
        mEventBus.post(new ListsFetchedEvent(error));
        if(error.isInvalidSession()) {
            mEventBus.post(new SessionExpiredEvent());
        }
        return false;
    }
}
