/*
 * Updates the user's location on the backend through RSClient from either device coordinates or an
 * address string, and posts the RSUserLocation the client returns in a UserLocationUpdatedEvent.
 * Each constructor fills exactly one of the two inputs, and onRun picks the RSClient overload
 * according to which one is set. Failures post the event with an RSClientError, plus a
 * SessionExpiredEvent for an invalid session.
 */
package it.jalvono.mainapp.controller.jobs;

import android.location.Location;

import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import it.jalvono.mainapp.controller.events.SessionExpiredEvent;
import it.jalvono.mainapp.controller.events.UserLocationUpdatedEvent;
import it.jalvono.mainapp.model.RSUserLocation;
import it.jalvono.mainapp.network.RSClient;
import it.jalvono.mainapp.network.RSClientError;

public class UpdateUserLocationJob extends RSBaseJob {

	private Location mLocation;
	private String mAddress;

	public UpdateUserLocationJob(EventBus eventBus, Location location) {
		super(eventBus, new Params(Priority.HIGH));
		mLocation = location;
	}

	public UpdateUserLocationJob(EventBus eventBus, String address) {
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
		// Uses the coordinates when given, the address otherwise
		RSUserLocation userLocation;
		// A job built with a null Location also takes the address branch, where mAddress is null
		// as well.
		if (mLocation != null)
			userLocation = RSClient.getInstance().updateUserLocation(mLocation);
		else
			userLocation = RSClient.getInstance().updateUserLocation(mAddress);

		mEventBus.post(new UserLocationUpdatedEvent(userLocation));
	}

	@Override
	protected boolean shouldReRunOnThrowable(Throwable throwable) {
		RSClientError clientError = getClientError(throwable);
		mEventBus.post(new UserLocationUpdatedEvent(clientError));
		if (clientError.isInvalidSession())
			mEventBus.post(new SessionExpiredEvent());
		return false;
	}
}
