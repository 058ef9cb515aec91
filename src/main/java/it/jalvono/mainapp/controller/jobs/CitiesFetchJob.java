/*
 * Loads the cities of one province at HIGH priority and posts them as a CitiesFetchedEvent. On any
 * throw, shouldReRunOnThrowable posts a CitiesFetchedEvent built from the error instead. It
 * follows that with a SessionExpiredEvent when the error marks an invalid session, and returns
 * false so the queue does not try again.
 */
package it.jalvono.mainapp.controller.jobs;

import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import it.jalvono.mainapp.controller.events.CitiesFetchedEvent;
import it.jalvono.mainapp.controller.events.SessionExpiredEvent;
import it.jalvono.mainapp.model.RSCities;
import it.jalvono.mainapp.network.RSClient;
import it.jalvono.mainapp.network.RSClientError;

import java.util.List;

public class CitiesFetchJob extends RSBaseJob {

    private int mProvinceId;

    public CitiesFetchJob(EventBus eventBus, int provinceId) {
        super(eventBus, new Params(Priority.HIGH));
        mProvinceId = provinceId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        List<RSCities.RSCity> cities = RSClient.getInstance().fetchCities(mProvinceId);
        mEventBus.post(new CitiesFetchedEvent(cities));
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        RSClientError error = getClientError(throwable);
        mEventBus.post(new CitiesFetchedEvent(error));
        // The result event is posted before this one, so listeners see the failed fetch first and
        // the expired session after it.
        if(error.isInvalidSession()) {
            mEventBus.post(new SessionExpiredEvent());
        }
        return false;
    }
}
