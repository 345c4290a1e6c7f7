/*
 * Picks the most accurate fix that is newer than a given time, from the last known locations of
 * all providers. When there is none, it asks the location service for one more fix. That request
 * is made only when a changed-location listener has been set. The reply arrives on the main looper
 * at mSingleUpdateListener, which removes itself and passes the fix on. requestSingleUpdate is the
 * one step subclasses replace, and cancel removes the same listener, so it ends either kind of
 * request.
 */
package com.calriria.lifepics.utils;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Finds the best last known fix over every provider. When none is recent enough it asks for a
 * single update, which reaches the changed-location listener.
 */
public class LastLocationFinder implements ILastLocationFinder {

    protected LocationManager mLocationManager;
    protected LocationListener mLocationListener;

    /**
     * Forwards the single update to the changed-location listener, then stops listening.
     */
    protected LocationListener mSingleUpdateListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Removing the listener first also stops a continuous request after this one fix.
            cancel();
            if (mLocationListener != null) {
                mLocationListener.onLocationChanged(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LastLocationFinder(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Returns the most accurate fix taken after minimumTime (a time in milliseconds since the
     * epoch), or null after asking for a single update when there is none.
     */
    @Override
    public Location getLastBestLocation(int minimumDistance, long minimumTime) {
        Location bestLocation = null;

        // Example: a network fix with accuracy 50 and a GPS fix with accuracy 10, both newer than
        // minimumTime, give the GPS fix. A fix taken exactly at minimumTime is skipped, because
        // the test is strict.
        for (String iProvider : mLocationManager.getAllProviders()) {
            Location location = mLocationManager.getLastKnownLocation(iProvider);
            if (location != null && location.getTime() > minimumTime
                    && (bestLocation == null || location.getAccuracy() < bestLocation.getAccuracy())) {
                bestLocation = location;
            }
        }

        // Without a listener nobody could receive the update, so none is requested and the caller
        // just gets null.
        if (bestLocation == null && mLocationListener != null) {
            requestSingleUpdate();
        }

        return bestLocation;
    }

    protected void requestSingleUpdate() {
        Criteria criteria = new Criteria();
        // Only coarse accuracy is asked for, so any provider that meets it may answer.
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        mLocationManager.requestSingleUpdate(criteria, mSingleUpdateListener, Looper.getMainLooper());
    }

    @Override
    public void setChangedLocationListener(LocationListener locationListener) {
        mLocationListener = locationListener;
    }

    @Override
    public void cancel() {
        mLocationManager.removeUpdates(mSingleUpdateListener);
    }
}
