// Stand-in for Google Play services' com.google.android.gms.location.SettingsClient
// (play-services-location): the check succeeds when the platform LocationManager has an enabled
// provider.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;

public class SettingsClient {
    private final LocationManager locationManager;

    SettingsClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Void> checkLocationSettings(LocationSettingsRequest request) {
        if (locationManager != null && !FusedLocationProviderClient.providers(locationManager).isEmpty())
            return Task.forResult(null);
        // A plain Exception here, where the library fails with an ApiException, often a
        // ResolvableApiException.
        return Task.forException(new Exception("Location settings are not satisfied"));
    }
}
