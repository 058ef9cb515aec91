/* Stand-in for the Google Maps Android API's UiSettings (not the real library). */
package com.google.android.gms.maps;

/**
 * Nothing is drawn, so no setting changes anything.
 */
public final class UiSettings {

    public void setZoomGesturesEnabled(boolean enabled) {
    }

    public void setScrollGesturesEnabled(boolean enabled) {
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
