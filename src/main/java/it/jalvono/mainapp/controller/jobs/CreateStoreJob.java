/*
 * Registers a store through the client from a brand, coordinates, city, zip and address, then
 * posts the returned store id in a StoreCreatedEvent. A throw instead yields a StoreCreatedEvent
 * carrying the error. When the session is invalid, a SessionExpiredEvent is posted after it.
 */
package it.jalvono.mainapp.controller.jobs;

import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import it.jalvono.mainapp.controller.events.SessionExpiredEvent;
import it.jalvono.mainapp.controller.events.StoreCreatedEvent;
import it.jalvono.mainapp.network.RSClient;
import it.jalvono.mainapp.network.RSClientError;

public class CreateStoreJob extends RSBaseJob {

    private int mStoreBrand;
    private double mLatitude;
    private double mLongitude;
    private int mCity;
    private String mZip;
    private String mAddress;

    public CreateStoreJob(EventBus eventBus, int storeBrand, double latitude, double longitude, int city, String zip, String address) {
        super(eventBus, new Params(Priority.HIGH));
        mStoreBrand = storeBrand;
        mLatitude = latitude;
        mLongitude = longitude;
        mCity = city;
        mZip = zip;
        mAddress = address;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel() {

    }

    @Override
    public void onRun() throws Throwable {
        int storeId = RSClient.getInstance().createStore(mStoreBrand, mLatitude, mLongitude, mCity, mZip, mAddress);
        mEventBus.post(new StoreCreatedEvent(storeId));
    }

    /**
     * Returning false ends the job after one attempt, so the queue never resends a failed create.
     * Resubmitting is up to whoever handles the error event, and it must call the create again
     * itself.
     */
    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        RSClientError error = getClientError(throwable);
        mEventBus.post(new StoreCreatedEvent(error));
        if(error.isInvalidSession()) {
            mEventBus.post(new SessionExpiredEvent());
        }
        return false;
    }
}
