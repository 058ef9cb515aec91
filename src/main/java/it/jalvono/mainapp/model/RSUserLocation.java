/*
 * Bundles an Android Location with an area id and an address string.
 */
package it.jalvono.mainapp.model;

import android.location.Location;

public class RSUserLocation {
    public Location location;
    public int areaId;
    public String locationAddress;
}
