package it.jalvono.mainapp.controller.jobs;

import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import it.jalvono.mainapp.controller.events.FormatsFetchedEvent;
import it.jalvono.mainapp.controller.events.SessionExpiredEvent;
import it.jalvono.mainapp.model.RSFormats;
import it.jalvono.mainapp.network.RSClient;
import it.jalvono.mainapp.network.RSClientError;

import java.util.List;

public class FormatsFetchJob extends RSBaseJob {

    public FormatsFetchJob(EventBus eventBus) {
        // MID priority, lower than the HIGH used by most jobs here.
        super(eventBus, new Params(Priority.MID));
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel() {

    }

    @Override
    public void onRun() throws Throwable {

        List<RSFormats.RSFormat> formats = RSClient.getInstance().fetchFormats();
        mEventBus.post(new FormatsFetchedEvent(formats));
    }

    /**
     * The queue asks shouldReRunOnThrowable only while the run count is below this limit, so the
     * second and last run is asked too.
     */
    @Override
    protected int getRetryLimit() {
        return 3;
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // The first failure retries and nothing is posted. Listeners hear of the second one.
        if(getCurrentRunCount() < getRetryLimit() - 1) {
            return true;
        }

        // Retries are exhausted at this point, so the error event is final.
        RSClientError error = getClientError(throwable);
        mEventBus.post(new FormatsFetchedEvent(error));
        if(error.isInvalidSession()) {
            mEventBus.post(new SessionExpiredEvent());
        }
        return false;
    }
}
