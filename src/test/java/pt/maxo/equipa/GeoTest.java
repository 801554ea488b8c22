/*
 * Tests Geo's static start/take/stop against Robolectric's shadow LocationManager. start seeds a
 * fix from the last known location and requests updates, take returns {latitude, longitude,
 * accuracy} or null, and later fixes replace the held one by accuracy and age. setUp enables GPS
 * and calls Geo.stop, because Geo keeps its state in statics across tests. The tests pin down the
 * rules: a seed 3 min old is ignored and one 30 s old is used; a fix without accuracy is dropped;
 * a fix replaces the held one when it is more accurate or over 60 s newer; and a fix under 15 m
 * ends updates.
 */
package pt.maxo.equipa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/** Geo on Robolectric's LocationManager. */
@RunWith(RobolectricTestRunner.class)
public class GeoTest {

    /** As on a device: the GPS provider refuses a caller without the fine permission. */
    @Implements(LocationManager.class)
    public static class FineForGps extends ShadowLocationManager {
        @Implementation protected void requestLocationUpdates(String provider, long time, float distance, LocationListener l, Looper looper) {
            if (LocationManager.GPS_PROVIDER.equals(provider) && RuntimeEnvironment.getApplication()
                    .checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                throw new SecurityException("gps needs ACCESS_FINE_LOCATION");
            super.requestLocationUpdates(provider, time, distance, l, looper);
        }
    }

    Application app;
    LocationManager lm;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Geo's state is static, so it is stopped here or one test's fix would leak into the next.
        Geo.stop();
    }

    /**
     * The longitude is always -9.0. An acc of 0 leaves the accuracy unset, so hasAccuracy is
     * false. A negative ageMs dates the fix in the future: -61000 puts it 61 s ahead, which makes
     * it newer than earlier fixes without any waiting.
     */
    static Location fix(double lat, float acc, long ageMs) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat); l.setLongitude(-9.0);
        if (acc > 0) l.setAccuracy(acc);
        l.setTime(System.currentTimeMillis() - ageMs);
        return l;
    }

    /** Delivers a fix a second after the last (Geo asks for updates every 1000 ms). */
    void send(Location l) {
        // Moving the clock on 1100 ms puts each delivery past the 1000 ms update interval. Idling
        // after simulateLocation runs the listener callbacks posted to the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Without either location permission, take gives null even though a last known fix exists.
     */
    @Test public void withoutPermissionTakeGivesNull() {
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(38.7, 10, 1000));
        Geo.start(app);
        assertNull(Geo.take());
    }

    /**
     * Trace of the held fix: latitude 2 at 30 m. Fix 5 replaces it by accuracy (20 < 30). Fix 6 at
     * 50 m replaces it by age (61 s newer). Fix 7 at 12 m is kept and stops updates, so fix 8 at 5
     * m never arrives and take stays at 7.
     */
    @Test public void startSeedsFromARecentFixKeepsTheBestAndStopsUnder15m() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(1, 30, 180000));
        Geo.start(app);
        assertNull(Geo.take());                                  // 3 min old: not used
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(2, 30, 30000));
        Geo.start(app);
        assertArrayEquals(new double[]{2, -9, 30}, Geo.take(), 1e-6);
        send(fix(3, 40, 0));                                     // less accurate, 30 s newer: dropped
        assertArrayEquals(new double[]{2, -9, 30}, Geo.take(), 1e-6);
        send(fix(4, 0, 0));                                      // no accuracy: dropped
        assertArrayEquals(new double[]{2, -9, 30}, Geo.take(), 1e-6);
        send(fix(5, 20, 0));                                     // more accurate: kept
        assertArrayEquals(new double[]{5, -9, 20}, Geo.take(), 1e-6);
        send(fix(6, 50, -61000));                                // over 60 s newer: kept
        assertArrayEquals(new double[]{6, -9, 50}, Geo.take(), 1e-6);
        send(fix(7, 12, -62000));                                // under 15 m: kept, and updates stop
        send(fix(8, 5, -63000));
        assertArrayEquals(new double[]{7, -9, 12}, Geo.take(), 1e-6);
    }

    @Test @Config(shadows = FineForGps.class)
    public void withCoarsePermissionOnlyTheNetworkProviderStillServes() {
        // With only the coarse permission the GPS request throws. take still returns the network
        // fix, so that exception must not stop Geo from using the network provider.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(38.7, 40, 1000));
        Geo.start(app);
        assertArrayEquals(new double[]{38.7, -9, 40}, Geo.take(), 1e-6);
    }
}
