/*
 * Obtains a location and returns it to the activity that started this one. onCreate installs a
 * LocationFragment and asks for location permission through TedPermission; once it is granted,
 * detectGpsCoordinates subscribes to the network provider, stores fixes in mLocation, pushes them
 * to the fragment and then unsubscribes. mLocation is shared with the fragment through
 * getLocation. It is reloaded from the "settings" preferences on every resume and saved back on
 * every pause, so the last position survives between launches. returnResult finishes the screen,
 * passing a location and a satSections string back as RESULT_OK extras.
 */
package com.eltenex.sateditor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.eltenex.R;
import com.eltenex.sateditor.fragments.LocationFragment;
import com.eltenex.sateditor.interfaces.LocationEventListener;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.util.List;

public class LocationActivity extends FragmentActivity implements LocationEventListener {
    private static final String TAG = LocationActivity.class.getSimpleName();

    /**
     * Request code used only when a location callback finds neither permission granted.
     */
    private  static final int PERMISSIONS_REQUEST_LOCATION = 1;


    private Context mContext;
    private Location mLocation;
    private LocationFragment frgLocation;
    private SharedPreferences mSettings;
    private LocationListener locationListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);

        mContext = this;
        // This preferences file holds the last latitude and longitude written in onPause.
        mSettings = getSharedPreferences("settings", MODE_PRIVATE);

        // The fragment is created only on a first launch. After recreation frgLocation is the one
        // restored from the saved state, so GPS fixes still reach it.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            frgLocation = new LocationFragment();
            ft.replace(R.id.fragment_container, frgLocation, "frg_location");
            ft.commit();
        } else {
            frgLocation = (LocationFragment) getSupportFragmentManager().findFragmentByTag("frg_location");
        }


        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                detectGpsCoordinates();
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
                Log.d(TAG, "Permission Denied\n" + deniedPermissions.toString());
            }
        };

        // Location updates start only from onPermissionGranted; a denial just logs the list and
        // leaves mLocation at the stored position.
        TedPermission.with(this)
                .setPermissionListener(permissionlistener)
                .setPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
                .setPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
                .check();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences.Editor editor = mSettings.edit();
        // Coordinates are stored as floats, which keep about seven significant digits, so
        // 50.4501234 is saved as roughly 50.45012.
        editor.putFloat("latitude", (float) mLocation.getLatitude());
        editor.putFloat("longitude", (float) mLocation.getLongitude());
        editor.apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new Location replaces whatever fix was held, so after any pause the position comes
        // only from the saved floats; on a first run both default to 0.
        mLocation = new Location("network");
        mLocation.setLatitude(mSettings.getFloat("latitude", 0));
        mLocation.setLongitude(mSettings.getFloat("longitude", 0));
    }

    /**
     * Updates still asked for when the screen goes (no fix yet) are stopped with it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (locationListener != null)
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
    }

    /**
     * Exposes mLocation through LocationEventListener; the object returned changes on every resume
     * and on each location update.
     */
    @Override
    public Location getLocation() {
        return mLocation;
    }

    /**
     * Finishes with RESULT_OK; SateditActivity reads the location and satSections extras back in
     * onActivityResult.
     */
    @Override
    public void returnResult(Location location, String satSections) {
        Intent intent = new Intent();
        intent.putExtra("location", location);
        intent.putExtra("satSections", satSections);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }


    private void detectGpsCoordinates() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                mLocation = location;
                // With no fragment the fix is only stored, and the listener stays subscribed.
                if(frgLocation == null) return;
                frgLocation.setLocation(mLocation);
                // Unsubscribing after a fix happens only when one of the two location permissions
                // is granted; otherwise permission is requested and updates continue.
                if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions((Activity) mContext, new String[]{android.Manifest.permission_group.LOCATION}, PERMISSIONS_REQUEST_LOCATION);
                    return;
                }
                locationManager.removeUpdates(this);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                Toast.makeText(getApplication(), R.string.prov_status_changed, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onProviderEnabled(String provider) {
                Toast.makeText(getApplication(), R.string.prov_enabled, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onProviderDisabled(String provider) {
                Toast.makeText(getApplication(), R.string.prov_disabled, Toast.LENGTH_LONG).show();

                // A disabled provider unsubscribes the listener under the same permission rule as
                // a new fix.
                if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions((Activity) mContext, new String[]{android.Manifest.permission_group.LOCATION}, PERMISSIONS_REQUEST_LOCATION);
                    return;
                }
                if (locationManager != null) {
                    locationManager.removeUpdates(this);
                }
            }
        };
        // Only the network provider is used, and a minimum time and distance of 0 ask for updates
        // as often as it delivers them. Without that provider a toast is shown, nothing is
        // requested, and mLocation keeps the saved position.
        if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        } else {
            Toast.makeText(getApplication(), R.string.prov_error_netw, Toast.LENGTH_LONG).show();
        }
    }
}
