/* Stand-in for Google Analytics for Android's Tracker (not the real library). */
package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Sends nothing: the analytics service is not reached here.
 */
public final class Tracker {

    Tracker() {
    }

    /**
     * The name is not kept for later hits, unlike the real tracker.
     */
    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> params) {
    }
}
