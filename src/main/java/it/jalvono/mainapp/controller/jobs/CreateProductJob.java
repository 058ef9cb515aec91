/*
 * Sends a new product, built from the seven values captured at construction, to the client. On
 * success it posts a ProductCreatedEvent with no payload. Failures take the shared path: an
 * error-carrying ProductCreatedEvent, a SessionExpiredEvent when the session is invalid, and no
 * retry.
 */
package it.jalvono.mainapp.controller.jobs;

import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import it.jalvono.mainapp.controller.events.ProductCreatedEvent;
import it.jalvono.mainapp.controller.events.SessionExpiredEvent;
import it.jalvono.mainapp.network.RSClient;
import it.jalvono.mainapp.network.RSClientError;

public class CreateProductJob extends RSBaseJob {

    private String mEAN;
    private String mName;
    private double mPrice;
    private int mQuantity;
    private int mFormat;
    private String mImageUrl;
    private int mStore;

    /**
     * All values are stored as given, with no check here on the EAN, price or quantity. Whatever
     * is passed in is what reaches the client when onRun executes.
     */
    public CreateProductJob(EventBus eventBus, String EAN, String name, double price, int quantity, int format, String imageUrl, int store) {
        super(eventBus, new Params(Priority.HIGH));
        mEAN = EAN;
        mName = name;
        mPrice = price;
        mQuantity = quantity;
        mFormat = format;
        mImageUrl = imageUrl;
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
        RSClient.getInstance().createProduct(mEAN, mName, mPrice, mQuantity, mFormat, mImageUrl, mStore);
        mEventBus.post(new ProductCreatedEvent());
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        RSClientError error = getClientError(throwable);
        mEventBus.post(new ProductCreatedEvent(error));
        if(error.isInvalidSession()) {
            mEventBus.post(new SessionExpiredEvent());
        }
        return false;
    }
}
