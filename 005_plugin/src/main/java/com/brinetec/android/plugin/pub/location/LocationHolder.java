/*
 * Keeps one shared latitude and longitude pair for the whole process; the public fields read 0.0
 * until something writes them.
 */
package com.brinetec.android.plugin.pub.location;

/**
 * The last fix that OrgLocationService broadcast, for the page's getLbsInfo.
 */
public class LocationHolder {
    private static final LocationHolder instance = new LocationHolder();

    public double latitude;
    public double longitude;

    public static LocationHolder getInstance() {
        return instance;
    }
}
