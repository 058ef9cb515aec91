/* Stand-in for the Google Maps Android API's BitmapDescriptor (not the real library). */
package com.google.android.gms.maps.model;

/**
 * An opaque marker image; nothing is drawn.
 */
public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
