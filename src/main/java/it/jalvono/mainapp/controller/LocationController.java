/*
 * Shared instance that asks the device's GPS and network providers for a position and reports
 * results through local broadcasts, not return values. A caller starts a request with
 * startUpdatePosition, which registers a fresh GeneralLocationListener and may arm its timeout
 * timer. The first fix, the timeout or stopUpdatePosition then removes the updates and cancels the
 * timer. Fixes go out as LOCATION_CHANGED with EXTRA_LOCATION, a timeout as LOCATION_CHANGED with
 * EXTRA_TIMEOUT, and provider on/off changes as LOCATION_PROVIDER_CHANGED. The LocationManager is
 * fetched once from ApplicationUtils.CURRENT, which must be set before the first getInstance()
 * call.
 */
package it.jalvono.mainapp.controller;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.iquii.android.utils.app.ApplicationUtils;

import java.util.Timer;
import java.util.TimerTask;

public class LocationController {
    public static final String LOCATION_PROVIDER_CHANGED = LocationController.class.getPackage()
            + ".broadcast.LOCATION_PROVIDER_CHANGED";
    public static final String EXTRA_LOCATION_PROVIDER = LocationController.class.getPackage()
            + ".extra.LOCATION_PROVIDER";
    public static final String EXTRA_LOCATION_PROVIDER_STATUS = LocationController.class.getPackage()
            + ".extra.LOCATION_PROVIDER_STATUS";
    public static final String LOCATION_CHANGED = LocationController.class.getPackage()
            + ".broadcast.LOCATION_CHANGED";
    public static final String EXTRA_LOCATION = LocationController.class.getPackage()
            + ".extra.LOCATION";
    public static final String EXTRA_TIMEOUT = LocationController.class.getPackage()
            + ".extra.TIMEOUT";
    public static final String LOCATION_MANAGER_SERVICE = LocationController.class.getPackage()
            + ".service.LOCATION_MANAGER_SERVICE";

    // Constant
                /* Default updates time and distance */
    private static final long DEFAULT_MIN_TIME = 1000 * 60 * 5; // milliseconds -> 5 minutes
    private static final float DEFAULT_MIN_DISTANCE = 1000; // meters -> 1 km

    private LocationManager mLocationManager = null;
    private Location mLocation;
    /**
     * The listener of the latest request. Each start replaces it and nothing clears it, so a stop
     * call on a request that has already finished does nothing.
     */
    private GeneralLocationListener mLocationListener;
    private static LocationController sInstance = null;

    /**
     * Synchronized so that concurrent first calls cannot build two instances.
     */
    public synchronized static LocationController getInstance() {
        if (sInstance == null)
            sInstance = new LocationController();

        return sInstance;
    }

    LocationController() {
        mLocationManager = (LocationManager) ApplicationUtils.CURRENT.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean isGPSEnabled() {
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Prefers the GPS provider's cached fix and falls back to the network provider's. Returns null
     * when neither has one. No new fix is requested.
     */
    public Location getLastKnownLocation() {
        Location l = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (l == null)
            l = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        return l;
    }

    /**
     * Uses the 300000 ms and 1000 m defaults, so the timeout is the only value the caller sets.
     */
    public void startUpdatePosition(long timeoutMillisecs) {
        startUpdatePosition(DEFAULT_MIN_TIME, DEFAULT_MIN_DISTANCE, timeoutMillisecs);
    }

    /**
     * One listener is registered with every provider present on the device, so the first fix from
     * either provider ends the request. A timeout of zero or less schedules nothing. A request
     * still running is stopped first, with its timeout.
     */
    public void startUpdatePosition(long minTime, float minDistance, long timeoutMillisecs) {
        // Cancels the previous listener's timer first, so its timeout cannot fire and broadcast
        // against the new request.
        stopUpdatePosition();
        mLocationListener = new GeneralLocationListener(timeoutMillisecs);
        // getProvider returns null when the device has no such provider. If neither provider
        // exists, only the timeout, when one is set, ends the request.
        if (mLocationManager.getProvider(LocationManager.GPS_PROVIDER) != null)
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, mLocationListener);
        if (mLocationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null)
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, mLocationListener);
    }

    /**
     * Ends the current request and cancels its timeout, so no timeout is broadcast afterwards.
     */
    public void stopUpdatePosition() {
        if (mLocationListener != null)
            mLocationListener.stopLocationUpdateAndTimer(false);
    }

    /**
     * Reached only from a listener's stopLocationUpdateAndTimer. It removes the updates of the
     * current listener.
     */
    private void stopUpdatePosition(boolean timeoutFired) {
        if (mLocationListener != null)
            mLocationManager.removeUpdates(mLocationListener);

        // A timeout reuses the LOCATION_CHANGED action with EXTRA_TIMEOUT set and no
        // EXTRA_LOCATION, so receivers must tell the two cases apart by their extras.
        if (timeoutFired) {
            Intent i = new Intent(LOCATION_CHANGED);
            i.putExtra(EXTRA_TIMEOUT, true);
            LocalBroadcastManager.getInstance(ApplicationUtils.CURRENT).sendBroadcast(i);
        }
    }

    private class GeneralLocationListener implements LocationListener {
        /**
         * Created for every listener, even when no timeout is scheduled. The first stop cancels it
         * and sets it to null.
         */
        protected Timer mTimerTimeout = new Timer();

        public GeneralLocationListener(long timeoutMillisecs) {
            if (timeoutMillisecs > 0) {
                mTimerTimeout.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer thread. Passing true makes the timeout broadcast go
                        // out.
                        stopLocationUpdateAndTimer(true);
                    }
                }, timeoutMillisecs);
            }
        }

        /**
         * Nulling the timer makes this run once: whichever comes first, fix, timeout or stop, stops
         * the updates, and the later one skips this block. Synchronized, as the timeout comes from
         * the Timer thread.
         */
        private synchronized void stopLocationUpdateAndTimer(boolean timeoutFired) {
            if (mTimerTimeout != null) {
                stopUpdatePosition(timeoutFired);
                // Cancelling from inside the timer's own task is allowed. purge then drops the
                // cancelled task from the timer's queue.
                mTimerTimeout.cancel();
                mTimerTimeout.purge();
                mTimerTimeout = null;
            }
        }

        @Override
        public void onLocationChanged(Location loc) {
            // Every fix calls this, but only the first one stops anything. A later fix delivered
            // before the removal takes effect is still stored and broadcast.
            stopLocationUpdateAndTimer(false);
            mLocation = loc;

            Intent i = new Intent(LOCATION_CHANGED);
            i.putExtra(EXTRA_LOCATION, mLocation);
            LocalBroadcastManager.getInstance(ApplicationUtils.CURRENT).sendBroadcast(i);
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Provider broadcasts do not touch the timer or the updates, so they keep coming as
            // long as the listener stays registered.
            Intent intent = new Intent(LOCATION_PROVIDER_CHANGED);
            intent.putExtra(EXTRA_LOCATION_PROVIDER, provider);
            intent.putExtra(EXTRA_LOCATION_PROVIDER_STATUS, false);
            LocalBroadcastManager.getInstance(ApplicationUtils.CURRENT).sendBroadcast(intent);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Intent intent = new Intent(LOCATION_PROVIDER_CHANGED);
            intent.putExtra(EXTRA_LOCATION_PROVIDER, provider);
            intent.putExtra(EXTRA_LOCATION_PROVIDER_STATUS, true);
            LocalBroadcastManager.getInstance(ApplicationUtils.CURRENT).sendBroadcast(intent);
        }

        /**
         * Status changes are ignored.
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }


}
