/*
 * Stand-in for the location helper (not served here): location updates from LocationManager.
 * i() tells whether a provider is on, g(seconds) sets the time between updates, h(callback)
 * starts them and k() stops them.
 */
package c.d.a.b;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

public class a_2 {
    private final LocationManager manager;
    private long intervalMillis;
    private LocationListener listener;

    public a_2(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean i() {
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public void g(int seconds) {
        intervalMillis = seconds * 1000L;
    }

    public void h(final b_2 callback) {
        String provider = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.b(location);
            }

            @Override
            public void onProviderDisabled(String provider) {
                callback.a(provider + " location is off");
            }
        };
        try {
            manager.requestLocationUpdates(provider, intervalMillis, 0, listener, Looper.getMainLooper());
        } catch (RuntimeException e) {
            callback.a(e.getMessage());
        }
    }

    public void k() {
        if (listener != null) {
            manager.removeUpdates(listener);
            listener = null;
        }
    }
}
