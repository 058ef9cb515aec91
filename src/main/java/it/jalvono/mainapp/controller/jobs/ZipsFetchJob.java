/*
 * Loads the zip codes for one city id in a high-priority job and posts them in an event. On
 * failure it posts an error event instead and never retries.
 */
package it.jalvono.mainapp.controller.jobs;

import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import it.jalvono.mainapp.controller.events.SessionExpiredEvent;
import it.jalvono.mainapp.controller.events.ZipsFetchedEvent;
import it.jalvono.mainapp.model.RSZips;
import it.jalvono.mainapp.network.RSClient;
import it.jalvono.mainapp.network.RSClientError;

import java.util.List;

public class ZipsFetchJob extends RSBaseJob {

    /**
     * Set once in the constructor and passed to the fetch on every run.
     */
    private int mCityId;

    public ZipsFetchJob(EventBus eventBus, int cityId) {
        super(eventBus, new Params(Priority.HIGH));
        mCityId = cityId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        List<RSZips.RSZip> zips = RSClient.getInstance().fetchZips(mCityId);
        mEventBus.post(new ZipsFetchedEvent(zips));
    }

    @Override
    protected void onCancel() {

    }

    /**
     * Fails on the first throwable, just like the profile update job: it posts the error and
     * returns false.
     */
    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        RSClientError error = getClientError(throwable);
        mEventBus.post(new ZipsFetchedEvent(error));
        if (error.isInvalidSession()) {
            mEventBus.post(new SessionExpiredEvent());
        }
        return false;
    }
}
