/* Stand-in for the Google Maps Android API's UiSettings (not the real library). */
package com.google.android.gms.maps;

/**
 * Plain flags; nothing reacts to them.
 */
public final class UiSettings {

    private boolean mZoomGestures = true;
    private boolean mScrollGestures = true;

    public void setZoomGesturesEnabled(boolean enabled) {
        mZoomGestures = enabled;
    }

    public boolean isZoomGesturesEnabled() {
        return mZoomGestures;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        mScrollGestures = enabled;
    }

    public boolean isScrollGesturesEnabled() {
        return mScrollGestures;
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }
}
