/*
 * Static wrapper over Google Analytics. initializeGA must run first to create the shared instance
 * and default tracker. Each overload without a tracker forwards to it, and the others take an
 * explicit tracker. It sends three kinds of hit: screen views carrying one custom dimension, app
 * views after setting the screen name, and events.
 */
package it.jalvono.mainapp.util;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GAUtil {

    private static GoogleAnalytics sGa;
    private static Tracker sDefaultTracker;

    public static void initializeGA(Context context, String GA_ID) {
        sGa = GoogleAnalytics.getInstance(context);
        sDefaultTracker = sGa.newTracker(GA_ID);
    }

    public static GoogleAnalytics getGaInstance() {
        return sGa;
    }

    /**
     * Before initializeGA the default tracker is null and this throws NullPointerException.
     */
    public static void set(int index, String value) {
        set(sDefaultTracker, index, value);
    }

    /**
     * The dimension is set on the builder, not the tracker, so it travels only with this one
     * screen-view hit.
     */
    public static void set(Tracker tracker, int index, String value) {
        tracker.send(
                new HitBuilders.ScreenViewBuilder()
                    .setCustomDimension(index, value)
                    .build()
        );
    }

    public static void sendScreenName(String screenName) {
        sendScreenName(sDefaultTracker, screenName);
    }

    /**
     * The name stays set on the tracker for later hits. A null name is still set, but no hit is
     * sent.
     */
    public static void sendScreenName(Tracker tracker, String screenName) {
        tracker.setScreenName(screenName);
        if (screenName != null) tracker.send(
            new HitBuilders.AppViewBuilder().build()
        );
    }

    public static void sendEvent(String category, String action, String label, Long value) {
        sendEvent(sDefaultTracker, category, action, label, value);
    }

    public static void sendEvent(Tracker tracker, String category, String action, String label, Long value) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
            .setCategory(category)
            .setAction(action)
            .setLabel(label);
        // The value is optional; null leaves it off the event.
        if (value != null) builder.setValue(value);

        tracker.send(builder.build());
    }
}
