/*
 * Fetches leaflets for a market and area and posts the list as a LeafletsFetchedEvent. It follows
 * the category fetch, differing only in the client call and the event type. On failure,
 * shouldReRunOnThrowable posts the error in the same event type, adds a SessionExpiredEvent for an
 * invalid session, and returns false.
 */
package it.jalvono.mainapp.controller.jobs;

import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import it.jalvono.mainapp.controller.events.LeafletsFetchedEvent;
import it.jalvono.mainapp.controller.events.SessionExpiredEvent;
import it.jalvono.mainapp.model.RSLeaflets;
import it.jalvono.mainapp.network.RSClient;
import it.jalvono.mainapp.network.RSClientError;

import java.util.List;

public class LeafletsFetchJob extends RSBaseJob {

    private int mMarket;
    private int mAreaId;

    /**
     * Market and area are kept as given and passed to the client in that order when the job runs.
     */
    public LeafletsFetchJob(EventBus eventBus, int market, int areaId) {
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
        List<RSLeaflets.RSLeaflet> leaflets = RSClient.getInstance().fetchLeaflets(mMarket, mAreaId);
        mEventBus.post(new LeafletsFetchedEvent(leaflets));
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        RSClientError error = getClientError(throwable);
        mEventBus.post(new LeafletsFetchedEvent(error));
        if(error.isInvalidSession()) {
            mEventBus.post(new SessionExpiredEvent());
        }
        return false;
    }
}
