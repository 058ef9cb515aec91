/*
 * Registers the device identifier with the backend through RSClient at MID priority. Unlike its
 * sibling jobs, it posts no event on success or on failure, and a failure is not retried.
 */
package it.jalvono.mainapp.controller.jobs;

import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import it.jalvono.mainapp.network.RSClient;

public class RegisterDeviceTokenJob extends RSBaseJob {

	private String mDeviceId;

	public RegisterDeviceTokenJob(EventBus eventBus, String deviceId) {
		super(eventBus, new Params(Priority.MID));
		mDeviceId = deviceId;
	}

	@Override
	public void onAdded() {

	}

	@Override
	protected void onCancel() {

	}

	@Override
	public void onRun() throws Throwable {
		RSClient.getInstance().registerTokenDevice(mDeviceId);
	}

	@Override
	protected boolean shouldReRunOnThrowable(Throwable throwable) {
		return false;
	}
}
