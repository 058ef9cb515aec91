/*
 * Gathers a product's details and its user prices for an area with two client calls, then posts
 * both lists in one ProductFetchedEvent. If either call throws, shouldReRunOnThrowable posts the
 * event with the error. For an invalid session it also posts a SessionExpiredEvent, and the job is
 * not retried.
 */
package it.jalvono.mainapp.controller.jobs;

import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import it.jalvono.mainapp.controller.events.ProductFetchedEvent;
import it.jalvono.mainapp.controller.events.SessionExpiredEvent;
import it.jalvono.mainapp.model.RSProductDetails;
import it.jalvono.mainapp.model.RSProductUserPrices;
import it.jalvono.mainapp.network.RSClient;
import it.jalvono.mainapp.network.RSClientError;

import java.util.List;

public class ProductFetchJob extends RSBaseJob {

    private int mProductId;
    private int mAreaId;

    public ProductFetchJob(EventBus eventBus, int productId, int areaId) {
        super(eventBus, new Params(Priority.HIGH));
        mProductId = productId;
        mAreaId = areaId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel() {

    }

    @Override
    public void onRun() throws Throwable {

        // The two calls run one after the other. If the prices call throws, the details already
        // fetched are dropped and only the error event is posted.
        List<RSProductDetails.RSProductDetail> productDetails = RSClient.getInstance().fetchProduct(mProductId, mAreaId);
        List<RSProductUserPrices.RSProductUserPrice> usersPrice = RSClient.getInstance().fetchUserPrices(mProductId, mAreaId);
        mEventBus.post(new ProductFetchedEvent(productDetails, usersPrice));
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        RSClientError error = getClientError(throwable);
        mEventBus.post(new ProductFetchedEvent(error));
        if(error.isInvalidSession()) {
            mEventBus.post(new SessionExpiredEvent());
        }
        return false;
    }
}
