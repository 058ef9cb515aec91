/*
 * Fetches categories for a market and area on the job queue and posts the result as a
 * CategoriesFetchedEvent. The queue calls onRun, and any throw from it goes to
 * shouldReRunOnThrowable. That method posts the same event type carrying the error, adds a
 * SessionExpiredEvent when the session is invalid, and stops any retry.
 */
package it.jalvono.mainapp.controller.jobs;

import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import it.jalvono.mainapp.controller.events.CategoriesFetchedEvent;
import it.jalvono.mainapp.controller.events.SessionExpiredEvent;
import it.jalvono.mainapp.model.RSCategories;
import it.jalvono.mainapp.network.RSClient;
import it.jalvono.mainapp.network.RSClientError;

import java.util.List;

public class CategoriesFetchJob extends RSBaseJob {

    private int mMarket;
    private int mAreaId;

    public CategoriesFetchJob(EventBus eventBus, int market, int areaId) {
        super(eventBus, new Params(Priority.HIGH));
        mMarket = market;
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
        List<RSCategories.RSCategory> categories = RSClient.getInstance().fetchCategories(mMarket, mAreaId);
        mEventBus.post(new CategoriesFetchedEvent(categories));
    }

    /**
     * Returning false makes the failure final, so the job is not run again. Listeners therefore
     * get one error-carrying CategoriesFetchedEvent for each failed fetch.
     */
    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        RSClientError error = getClientError(throwable);
        mEventBus.post(new CategoriesFetchedEvent(error));
        if(error.isInvalidSession()) {
            mEventBus.post(new SessionExpiredEvent());
        }
        return false;
    }
}
