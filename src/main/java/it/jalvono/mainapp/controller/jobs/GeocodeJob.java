/*
 * Turns a free-text address into an Android Location through the client and posts it in a
 * GeocodedEvent. Errors are posted as a GeocodedEvent carrying the error, followed by a
 * SessionExpiredEvent when the session is invalid. The job is not retried.
 */
package it.jalvono.mainapp.controller.jobs;

import android.location.Location;

import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import it.jalvono.mainapp.controller.events.GeocodedEvent;
import it.jalvono.mainapp.controller.events.SessionExpiredEvent;
import it.jalvono.mainapp.network.RSClient;
import it.jalvono.mainapp.network.RSClientError;

public class GeocodeJob extends RSBaseJob {

    private String mAddress;

    public GeocodeJob(EventBus eventBus, String address) {
        super(eventBus, new Params(Priority.HIGH));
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
        // The Location is posted exactly as the client returns it, with no check in this job.
        Location location = RSClient.getInstance().geocode(mAddress);
        mEventBus.post(new GeocodedEvent(location));
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        RSClientError error = getClientError(throwable);
        mEventBus.post(new GeocodedEvent(error));
        if(error.isInvalidSession()) {
            mEventBus.post(new SessionExpiredEvent());
        }
        return false;
    }
}
