/* Stand-in for Google Analytics for Android's GoogleAnalytics (not the real library). */
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Makes trackers that send nothing.
 */
public final class GoogleAnalytics {

    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public Tracker newTracker(String trackingId) {
        // The tracking id is not kept.
        return new Tracker();
    }
}
