// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderClient
// (play-services-location): hands on to the platform LocationManager, using every enabled
// provider except "passive".
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();
    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    static List<String> providers(LocationManager locationManager) {
        List<String> providers = new ArrayList<>(locationManager.getProviders(true));
        providers.remove(LocationManager.PASSIVE_PROVIDER);
        return providers;
    }

    /**
     * The newest last known location of the enabled providers; null when there is none.
     */
    public Task<Location> getLastLocation() {
        try {
            Location last = null;
            for (String provider : providers(locationManager)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime()))
                    last = location;
            }
            return Task.forResult(last);
        } catch (SecurityException e) {
            return Task.forException(e);
        }
    }

    /**
     * Only the fastest interval is used, as the minimum time between fixes with no minimum
     * distance; priority and interval are ignored. A null looper means the main looper here, while
     * the library then uses the calling thread's looper.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        LocationListener listener = location ->
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        try {
            for (String provider : providers(locationManager))
                locationManager.requestLocationUpdates(provider, request.getFastestInterval(), 0, listener,
                        looper != null ? looper : Looper.getMainLooper());
        } catch (SecurityException e) {
            return Task.forException(e);
        }
        listeners.put(callback, listener);
        return Task.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) locationManager.removeUpdates(listener);
        return Task.forResult(null);
    }
}
