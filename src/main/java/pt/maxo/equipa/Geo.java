/*
 * Gets a one-off device location on demand. start() registers GPS and network updates on the main
 * looper and seeds them with a recent last-known fix. A single static session `cur` keeps the best
 * reading. Updates stop at the first fix under 15 m, at the first update after 90 s, or by a 120 s
 * timer. take() only reads what the session has gathered. Every static method and the listener
 * callback lock on Geo.class, so `cur` and `best` are never changed concurrently.
 */
package pt.maxo.equipa;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Posicao pontual e cronometrada. Fecha os updates no primeiro fix preciso
 * ou ao fim de ~2 min. Sem permissao, take() devolve null.
 */
final class Geo implements LocationListener {

    /**
     * The live session, replaced on every start(). The delayed timer compares against it so that
     * an old timer cannot stop a newer session.
     */
    private static Geo cur;

    private final LocationManager locationManager;
    /**
     * Fixed when the session is built. onLocationChanged uses it for the 90 s cutoff.
     */
    private final long started = System.currentTimeMillis();
    /**
     * Best fix so far, chosen by take(Location). It stays null until the first fix, and it is kept
     * after off() so take() can still read it.
     */
    private Location best;

    private Geo(Context ctx) {
        locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
    }

    static boolean allowed(Context ctx) {
        return ctx.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED ||
                ctx.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED;
    }

    static synchronized void start(Context ctx) {
        // Removes any previous listener first, so at most one session is ever registered.
        stop();
        // Without permission `cur` is already null from stop(), so take() returns null.
        if (!allowed(ctx)) return;
        Geo g = new Geo(ctx.getApplicationContext());
        cur = g;
        // Each provider has its own try, so a SecurityException on GPS (coarse permission only)
        // still reaches the network provider.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (!g.locationManager.isProviderEnabled(provider)) continue;
                Location last = g.locationManager.getLastKnownLocation(provider);
                // Only a last-known fix younger than 120000 ms seeds `best`. For example, a 30 s
                // old fix is used and a 3 min old one is ignored.
                if (last != null && System.currentTimeMillis() - last.getTime() < 120000) g.take(last);
                // Asks for updates every 1000 ms with a 0 m minimum distance. Passing the main
                // looper makes onLocationChanged run on the UI thread.
                g.locationManager.requestLocationUpdates(provider, 1000, 0, g, Looper.getMainLooper());
            } catch (SecurityException e) {}
        }
        // Hard stop after 120 s. The 90 s check in onLocationChanged only runs when an update
        // arrives, so it cannot end a session that gets no fixes.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (Geo.class) {
                    // Skipped if start() or stop() has replaced the session, because that already
                    // called off() on g.
                    if (cur == g) g.off();
                }
            }
        }, 120000);
    }

    /** Ultima localizacao disponivel; null se nao houver. */
    static synchronized double[] take() {
        Geo g = cur;
        if (g == null || g.best == null) return null;
        Location b = g.best;
        // Returns latitude, longitude and accuracy in metres, with -1 when the fix has no
        // accuracy.
        return new double[]{b.getLatitude(), b.getLongitude(), b.hasAccuracy() ? b.getAccuracy() : -1};
    }

    static synchronized void stop() {
        // Clearing `cur` makes take() return null until the next start().
        if (cur != null) cur.off();
        cur = null;
    }

    private void off() {
        try {
            // Exceptions are ignored because off() can run more than once, for example after an
            // accurate fix and again from the timer.
            locationManager.removeUpdates(this);
        } catch (Exception e) {}
    }

    private void take(Location next) {
        // && binds tighter than ||. A fix replaces `best` if it is the first one, if it has
        // accuracy and is at least as accurate as `best` (or `best` has none), or if it is more
        // than 60 s newer. Example: best is 20 m at t=0. A 50 m fix at t=30 s is dropped, but the
        // same fix at t=70 s replaces it.
        if (best == null ||
                next.hasAccuracy() && (!best.hasAccuracy() || next.getAccuracy() <= best.getAccuracy()) ||
                next.getTime() - best.getTime() > 60000)
            best = next;
    }

    @Override
    public void onLocationChanged(Location location) {
        synchronized (Geo.class) {
            take(location);
            // A 12 m fix stops updates and a 15 m fix does not. Any update after 90 s also stops
            // them, whatever its accuracy.
            if (location.hasAccuracy() && location.getAccuracy() < 15 ||
                    System.currentTimeMillis() - started > 90000)
                off();
        }
    }

    /**
     * No-op provider callbacks; only fixes matter here.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}
}
