/* Stand-in for Google Analytics for Android's HitBuilders (not the real library). */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders of hit parameter maps for Tracker.send. Null values are left out.
 */
public class HitBuilders {

    public static class HitBuilder<T extends HitBuilder<T>> {

        private final Map<String, String> mParams = new HashMap<String, String>();

        HitBuilder(String type) {
            mParams.put("&t", type);
        }

        /**
         * Unlike the real Google Analytics HitBuilder, whose set(String, String) is public, this
         * stub makes set package-private, so other code can set parameters only through the named
         * setters.
         */
        @SuppressWarnings("unchecked")
        T set(String name, String value) {
            if (value != null) {
                mParams.put(name, value);
            }
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(mParams);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {

        public ScreenViewBuilder() {
            super("screenview");
        }

        public ScreenViewBuilder setCustomDimension(int index, String dimension) {
            return set("&cd" + index, dimension);
        }
    }

    public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {

        public AppViewBuilder() {
            super("screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {

        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }

        public EventBuilder setValue(long value) {
            return set("&ev", Long.toString(value));
        }
    }
}
