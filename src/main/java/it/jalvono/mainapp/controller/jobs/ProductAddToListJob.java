/*
 * Adds a product to a list through the client and posts the id the client returns in a
 * ProductAddedToListEvent. Failures post the same event with the error, then a SessionExpiredEvent
 * for an invalid session, and stop retries.
 */
package it.jalvono.mainapp.controller.jobs;

import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import it.jalvono.mainapp.controller.events.ProductAddedToListEvent;
import it.jalvono.mainapp.controller.events.SessionExpiredEvent;
import it.jalvono.mainapp.network.RSClient;
import it.jalvono.mainapp.network.RSClientError;

public class ProductAddToListJob extends RSBaseJob {

    private int mProductId;
    private int mListId;

    public ProductAddToListJob(EventBus eventBus, int productId, int listId) {
        super(eventBus, new Params(Priority.HIGH));
        mProductId = productId;
        mListId = listId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel() {

    }

    @Override
    public void onRun() throws Throwable {

        // The posted id is the client's return value, not mListId. Listeners get whatever id the
        // client reports rather than the one passed in.
        int listId = RSClient.getInstance().addProductToList(mProductId, mListId);
        mEventBus.post(new ProductAddedToListEvent(listId));
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        RSClientError error = getClientError(throwable);
        mEventBus.post(new ProductAddedToListEvent(error));
        if(error.isInvalidSession()) {
            mEventBus.post(new SessionExpiredEvent());
        }
        return false;
    }
}
