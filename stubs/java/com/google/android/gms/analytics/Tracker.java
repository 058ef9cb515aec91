/* Stand-in for Google Analytics for Android's Tracker (not the real library). */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the current screen name and every sent hit in memory.
 */
public final class Tracker {

    private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();
    private String mScreenName;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    /**
     * Keeps a copy of the hit, with the current screen name under "&cd" when one is set.
     */
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        if (mScreenName != null) {
            hit.put("&cd", mScreenName);
        }
        mHits.add(hit);
    }

    /**
     * Test hook: the screen name set last.
     */
    public String getScreenName() {
        return mScreenName;
    }

    /**
     * Test hook: the hits sent so far, oldest first.
     */
    public synchronized List<Map<String, String>> getSentHits() {
        return new ArrayList<Map<String, String>>(mHits);
    }
}
