/*
 * Creates a list with the given name through the client and posts the id it returns in a
 * CreatedNewListEvent. A throw from the call becomes the same event type carrying the error, plus
 * a SessionExpiredEvent when the session is invalid. Returning false keeps the create from being
 * sent a second time.
 */
package it.jalvono.mainapp.controller.jobs;

import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import it.jalvono.mainapp.controller.events.CreatedNewListEvent;
import it.jalvono.mainapp.controller.events.SessionExpiredEvent;
import it.jalvono.mainapp.network.RSClient;
import it.jalvono.mainapp.network.RSClientError;

public class CreateNewListJob extends RSBaseJob {

    private String mListName;

    public CreateNewListJob(EventBus eventBus, String listName) {
        super(eventBus, new Params(Priority.HIGH));
        mListName = listName;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        int listId = RSClient.getInstance().createNewList(mListName);
        mEventBus.post(new CreatedNewListEvent(listId));
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        RSClientError error = getClientError(throwable);
        mEventBus.post(new CreatedNewListEvent(error));
        if(error.isInvalidSession()) {
            mEventBus.post(new SessionExpiredEvent());
        }
        return false;
    }
}
