/*
 * Replaces only how the one extra fix is requested. Choosing the best last known fix is inherited
 * unchanged from LastLocationFinder.
 */
package com.calriria.lifepics.utils;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

/**
 * LastLocationFinder for platforms before Gingerbread, which have no single-update request: it
 * listens for updates from the network provider and stops after the first.
 */
public class LegacyLastLocationFinder extends LastLocationFinder {

    public LegacyLastLocationFinder(Context context) {
        super(context);
    }

    @Override
    protected void requestSingleUpdate() {
        // Zero minimum time and distance ask for updates at once. The shared listener removes
        // itself after the first one.
        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mSingleUpdateListener, Looper.getMainLooper());
    }
}
