/* Stand-in for Google Analytics for Android's GoogleAnalytics (not the real library). */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes trackers that keep their hits in memory; nothing is sent anywhere. One tracker per
 * tracking id, so a test can reach the app's tracker by asking for the same id.
 */
public final class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private final Map<String, Tracker> mTrackers = new HashMap<String, Tracker>();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public synchronized Tracker newTracker(String trackingId) {
        Tracker tracker = mTrackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker();
            mTrackers.put(trackingId, tracker);
        }
        return tracker;
    }
}
