package it.jalvono.mainapp.controller.jobs;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import it.jalvono.mainapp.network.RSClientError;

/**
 * Holds the bus every job posts to and forces each subclass to implement all four queue callbacks.
 */
public abstract class RSBaseJob extends Job {

	protected EventBus mEventBus;

	/**
	 * These values are handed to Params. MID is used by the device-token, store-brand, formats and
	 * profile-metadata jobs, and HIGH by every other job here.
	 */
	protected static class Priority {
		public static int LOW = 0;
		public static int MID = 500;
		public static int HIGH = 1000;
	}

	public RSBaseJob(EventBus eventBus, Params params) {
		super(params);
		mEventBus = eventBus;
	}

	@Override
	public abstract void onAdded();

	@Override
	public abstract void onRun() throws Throwable;

	@Override
	protected abstract void onCancel();

	@Override
	protected abstract boolean shouldReRunOnThrowable(Throwable throwable);

	// Wraps any non-client throwable into an unexpected client error
	protected RSClientError getClientError(Throwable throwable) {
		RSClientError error;
		if (throwable instanceof RSClientError)
			error = (RSClientError) throwable;
		else
			error = RSClientError.unexpectedError(throwable);

		return error;
	}
}
