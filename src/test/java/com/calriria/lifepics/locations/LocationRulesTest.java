/*
 * Each test builds its own inputs. The history test adds postal codes and reads the list back. The
 * finder test seeds a last known fix per provider, then counts registered update listeners to see
 * when a finder starts and stops listening.
 */
package com.calriria.lifepics.locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.calriria.lifepics.model.LifePicsPreferences;
import com.calriria.lifepics.utils.LastLocationFinder;
import com.calriria.lifepics.utils.LegacyLastLocationFinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules the pickup screen's searches rest on: the postal code history and the location
 * finders.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationRulesTest {

    @Test
    public void historyIsNewestFirstWithoutRepeatsAndKeepsTwenty() {
        LifePicsPreferences prefs = new LifePicsPreferences(RuntimeEnvironment.getApplication());
        prefs.addLocationEntryHistory("80202");
        prefs.addLocationEntryHistory("80206");
        // A repeated code adds no second entry and does not move the first one. Adding 80202,
        // 80206, 80202 leaves 80206 first, as it was the last new code.
        prefs.addLocationEntryHistory("80202");
        assertEquals("[80206, 80202]", prefs.getLocationEntryHistory().toString());

        // Adding 25 new codes makes 27 entries, newest first: 90124 down to 90100, then the two
        // older codes. Only the first 20 are kept, 90124 to 90105.
        for (int i = 0; i < 25; i++) {
            prefs.addLocationEntryHistory(String.valueOf(90100 + i));
        }
        List<String> history = prefs.getLocationEntryHistory();
        assertEquals(20, history.size());
        assertEquals("90124", history.get(0));
        assertEquals("90105", history.get(19));
    }

    @Test
    public void finderTakesTheMostAccurateRecentFixElseOneUpdate() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager manager = shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE));
        long now = System.currentTimeMillis();
        // Fifteen minutes before now, in milliseconds.
        long cutoff = now - 15 * 60 * 1000;
        // GPS is the most accurate fix at 5 but is one millisecond older than the cutoff. The
        // network fix (50) and the passive fix (80) are both current.
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 5, cutoff - 1));
        manager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 50, now));
        manager.setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix(LocationManager.PASSIVE_PROVIDER, 80, now));

        final List<Location> heard = new ArrayList<Location>();
        LastLocationFinder finder = new LastLocationFinder(app);
        finder.setChangedLocationListener(heard::add);

        // The GPS fix is the most accurate but older than the cutoff.
        assertEquals(LocationManager.NETWORK_PROVIDER, finder.getLastBestLocation(75, cutoff).getProvider());
        // A usable fix was found, so no update is requested.
        assertTrue(manager.getLocationUpdateListeners().isEmpty());

        // Nothing newer than now: one update reaches the listener, then the finder stops listening.
        assertNull(finder.getLastBestLocation(75, now));
        assertEquals(1, manager.getLocationUpdateListeners().size());
        // Two updates are sent, but the finder unregisters after the first, so only one reaches
        // the list.
        manager.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 30, now + 1));
        manager.simulateLocation(fix(LocationManager.GPS_PROVIDER, 30, now + 1));
        // Runs the posted callbacks so the listener is actually called.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, heard.size());
        assertTrue(manager.getLocationUpdateListeners().isEmpty());

        // The legacy finder listens to the network provider until cancelled.
        LegacyLastLocationFinder legacy = new LegacyLastLocationFinder(app);
        legacy.setChangedLocationListener(heard::add);
        // Returns null when no fix is newer than now + 2, and registers on the network provider
        // only.
        assertNull(legacy.getLastBestLocation(75, now + 2));
        assertEquals(1, manager.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        legacy.cancel();
        assertTrue(manager.getLocationUpdateListeners().isEmpty());
    }

    /**
     * All fixes share one position; only provider, accuracy and time vary between them.
     */
    private static Location fix(String provider, float accuracy, long time) {
        Location location = new Location(provider);
        location.setLatitude(39.7392);
        location.setLongitude(-104.9903);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }
}
