/*
 * Looks up a product by its EAN code and posts it in a ProductEANFetchedEvent together with the
 * EAN that was searched. On a throw it posts the event with only the error, plus a
 * SessionExpiredEvent when the session is invalid. It does not retry.
 */
package it.jalvono.mainapp.controller.jobs;

import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import it.jalvono.mainapp.controller.events.ProductEANFetchedEvent;
import it.jalvono.mainapp.controller.events.SessionExpiredEvent;
import it.jalvono.mainapp.model.RSProducts;
import it.jalvono.mainapp.network.RSClient;
import it.jalvono.mainapp.network.RSClientError;

public class ProductEANFetchJob extends RSBaseJob {

    private String mEAN;

    public ProductEANFetchJob(EventBus eventBus, String EAN) {
        super(eventBus, new Params(Priority.HIGH));
        mEAN = EAN;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel() {

    }

    @Override
    public void onRun() throws Throwable {
        RSProducts.RSProduct product = RSClient.getInstance().fetchProduct(mEAN);
        mEventBus.post(new ProductEANFetchedEvent(product, mEAN));
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        RSClientError error = getClientError(throwable);
        // The error event is built without mEAN, so listeners cannot tell from it which code
        // failed to resolve.
        mEventBus.post(new ProductEANFetchedEvent(error));
        if(error.isInvalidSession()) {
            mEventBus.post(new SessionExpiredEvent());
        }
        return false;
    }
}
