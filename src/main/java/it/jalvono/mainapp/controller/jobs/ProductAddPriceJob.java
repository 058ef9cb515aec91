/*
 * Records a price for a product at a store through the client. On success it posts a
 * ProductPriceAddedEvent that carries nothing. On a throw it posts that event with the error
 * instead, plus a SessionExpiredEvent when the session is invalid.
 */
package it.jalvono.mainapp.controller.jobs;

import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import it.jalvono.mainapp.controller.events.ProductPriceAddedEvent;
import it.jalvono.mainapp.controller.events.SessionExpiredEvent;
import it.jalvono.mainapp.network.RSClient;
import it.jalvono.mainapp.network.RSClientError;

public class ProductAddPriceJob extends RSBaseJob {

    private int mProduct;
    private double mPrice;
    private int mStore;

    public ProductAddPriceJob(EventBus eventBus, int product, double price, int store) {
        super(eventBus, new Params(Priority.HIGH));
        mProduct = product;
        mPrice = price;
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
        RSClient.getInstance().addProductPrice(mProduct, mPrice, mStore);
        mEventBus.post(new ProductPriceAddedEvent());
    }

    /**
     * Returning false means the queue does not repeat a failed price submission, so this job never
     * sends the same price twice.
     */
    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        RSClientError error = getClientError(throwable);
        mEventBus.post(new ProductPriceAddedEvent(error));
        if(error.isInvalidSession()) {
            mEventBus.post(new SessionExpiredEvent());
        }
        return false;
    }
}
