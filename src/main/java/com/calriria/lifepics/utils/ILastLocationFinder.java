package com.calriria.lifepics.utils;

import android.location.Location;
import android.location.LocationListener;

/**
 * Source of the last known location and of change notifications. After cancel() the instance must
 * not be used again.
 */
public interface ILastLocationFinder {

    /**
     * Returns the most accurate and timely previously detected location.
     *
     * @param minimumDistance Minimum distance before we require a location update.
     * @param minimumTime     Minimum time (in milliseconds) required between subsequent location
     *                        updates.
     */
    Location getLastBestLocation(int minimumDistance, long minimumTime);

    /**
     * Allows a location provider to notify listener that the location has changed
     */
    void setChangedLocationListener(LocationListener locationListener);

    /**
     * Cleans up any open networks or handles
     *
     * After cancelling no further interaction with this object is supported
     */
    void cancel();
}
