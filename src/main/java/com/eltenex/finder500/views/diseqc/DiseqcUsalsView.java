/*
 * Shows one USALS panel: the antenna location and the satellite longitude appear as button labels,
 * with dialogs to edit them, a GPS button and a goto button. The goto button sends a command built
 * from the current values. Antenna coordinates are loaded from preferences and written back
 * through updateUsalsLocation. Satellite longitude comes from a satellite string, the satellite
 * dialog or setSatLongitude, and each refreshes its label. Device location is read only after the
 * permission callback sets permissionsGranted: automatically when no coordinates are stored,
 * otherwise from the GPS button.
 */
package com.eltenex.finder500.views.diseqc;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.eltenex.R;
import com.eltenex.finder500.base.Util;
import com.eltenex.finder500.dialogs.LocationDialogFragment;
import com.eltenex.finder500.dialogs.SatLocationDialogFragment;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.interfaces.Constants;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.util.List;
import java.util.Locale;

public class DiseqcUsalsView extends DiseqcBaseView implements View.OnClickListener{

    private static final PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();

    /**
     * Degrees, negative for west and positive for east, as parsed by setSatellite and shown by
     * showSatellite.
     */
    private float satLongitude;
    private float longitude;
    private float latitude;
    private Button btnEditUsals;
    private Button btnEditSatPosition;
    // No initializer: init() runs inside the super constructor and may already have set it.
    private boolean permissionsGranted;
    private FusedLocationProviderClient flpc;
    private LocationCallback mLocationCallback;

    public DiseqcUsalsView(Context context) {
        super(context);

    }

    public DiseqcUsalsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DiseqcUsalsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The coordinates are read before the labels are set. showLocation must follow the
     * btnEditUsals lookup because it writes into that button. The satellite label is not written
     * here, only by later setSatLongitude calls.
     */
    @Override
    void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_diseqc_usals, this, true);

        satLongitude = 0F;
        latitude = preferenceHelper.getUsalsLatitude();
        longitude = preferenceHelper.getUsalsLongitude();

        // Writing back the values just read leaves the preferences unchanged, since each write
        // happens only when the value differs.
        updateUsalsLocation(latitude,longitude);
        btnEditUsals = view.findViewById(R.id.btnEditUsals);
        // The lambda passes the field values at click time, not the ones read during init.
        btnEditUsals.setOnClickListener(v -> editAntennaLocation(latitude,longitude));
        showLocation();

        btnEditSatPosition = view.findViewById(R.id.btnEditSatPosition);
        btnEditSatPosition.setOnClickListener(v -> editSatelliteLocation(satLongitude));

        View btnGotoSatellite = view.findViewById(R.id.btnGoto);
        btnGotoSatellite.setOnClickListener(v -> gotoSatellite());

        View btnGPS = view.findViewById(R.id.btnGps);
        btnGPS.setOnClickListener(v -> startGps());

        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted()
            {
                // A 0 and 0 pair counts as no stored location and triggers an immediate fix;
                // otherwise the GPS button requests one when pressed.
                permissionsGranted = true;
                if(latitude == 0F && longitude == 0F)
                    startGps();
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {

            }

        };

        TedPermission.with(getContext())
                .setPermissionListener(permissionlistener)
                .setDeniedMessage("If you reject permission, you can`t determine the coordinates")
                .setPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
                .setPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
                .setPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
                .check();

    }

    /**
     * Does nothing until permission is granted. Android O and later read the last known location
     * once; older versions subscribe to updates, which onLocationChanged stops.
     */
    private void startGps() {

        if (permissionsGranted) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                getLastLocation();
            else startLocationUpdates();
        }
    }

    @Override
    public void resetSelector() {

    }

    /**
     * Sends the goto command that Util.makeUsalsGotoCommand builds, as the pager's
     * prepareCommand does.
     */
    private void gotoSatellite() {

        byte[] command = Util.makeUsalsGotoCommand(latitude, longitude, satLongitude);

        // Without a listener the built command is dropped.
        if (listener != null)
            listener.onCommandSelected(command);

    }

    /**
     * Resets satLongitude to 0, then parses the upper-cased text before the first space: "19.2e
     * Sat" gives 19.2 and "30.0W Sat" gives -30.0. W is checked first, and only W letters are
     * removed. With no W or E, or no space, the longitude stays 0 and the label is not refreshed.
     * A remainder that is not a number makes Float.parseFloat throw NumberFormatException.
     */
    public void setSatellite(String satelliteString){

        satLongitude = 0.0F;

        String [] satInfo = satelliteString.split(" ",2);
        if (satInfo.length != 2) return;
        String pos = satInfo[0].toUpperCase();

        int sign = 0;

        if(pos.contains("W")){
            sign = -1;
            pos = pos.replace("W","");
        } else if(pos.contains("E")){
            pos = pos.replace("E","");
            sign = 1;
        }
        if (Math.abs(sign) == 1) {
            float longitude = Float.parseFloat(pos);
            setSatLongitude(sign * longitude);
        }
    }

    public void showSatellite(){

        // Formats one decimal and a hemisphere letter, so -30.0 shows as "30.0W" and zero shows as
        // "0.0E".
        String position = String.format(Locale.US, "%.1f%s", Math.abs(satLongitude),(satLongitude < 0 ? "W" : "E"));
        btnEditSatPosition.setText(position);
    }

    /**
     * Needs init to have run, since showSatellite writes into btnEditSatPosition.
     */
    public void setSatLongitude(float satLongitude) {
        this.satLongitude = satLongitude;
        showSatellite();
    }

    protected void startLocationUpdates() {

        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        mLocationRequest.setInterval(Constants.LOCATION_UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(Constants.LOCATION_FASTEST_INTERVAL);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);

        LocationSettingsRequest locationSettingsRequest = builder.build();

        SettingsClient settingsClient = LocationServices.getSettingsClient(getContext());
        settingsClient.checkLocationSettings(locationSettingsRequest);

        flpc = LocationServices.getFusedLocationProviderClient(getContext());

        mLocationCallback = new LocationCallback(){
            @Override
            public void onLocationResult(LocationResult locationResult) {

                onLocationChanged(locationResult.getLastLocation());
            }
        };
        // Updates are delivered on the calling thread's Looper.
        flpc.requestLocationUpdates(mLocationRequest, mLocationCallback,
                Looper.myLooper());
    }

    public void getLastLocation() {

        FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getContext());

        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(location -> {
                    // Got last known location. In some rare situations this can be null.
                    if (location != null) {
                        onLocationChanged(location);
                    }
                })
                .addOnFailureListener(e -> {
                    Log.d("MapDemoActivity", "Error trying to get last GPS location");
                    e.printStackTrace();
                });
    }

    /**
     * Each fix overwrites the current coordinates, including ones set by hand, and refreshes the
     * label. The update subscription, if any, is then stopped.
     */
    public void onLocationChanged(Location location) {

        updateUsalsLocation((float)(location.getLatitude()),(float)(location.getLongitude()));
        showLocation();

        if(flpc != null)
            flpc.removeLocationUpdates(mLocationCallback);
    }

    /**
     * Stores the pair and writes each coordinate to preferences only when it differs. It does not
     * refresh the label, so callers follow it with showLocation.
     */
    public void updateUsalsLocation(float latitude, float longitude) {

        this.latitude = latitude;
        this.longitude = longitude;

        if(latitude != preferenceHelper.getUsalsLatitude())
            preferenceHelper.setUsalsLatitude(latitude);

        if(longitude != preferenceHelper.getUsalsLongitude())
            preferenceHelper.setUsalsLongitude(longitude);
    }

    private void showLocation() {

        // Latitude 48.2 and longitude -3.5 give "Location: 48.2N 3.5W". The default locale in the
        // outer format only joins strings.
        String sLatitude = String.format(Locale.US, "%.1f%s", Math.abs(latitude),(latitude < 0 ? "S" : "N"));
        String sLongitude = String.format(Locale.US, "%.1f%s", Math.abs(longitude),(longitude < 0 ? "W" : "E"));

        btnEditUsals.setText(String.format(Locale.getDefault(), "%s: %s %s", "Location", sLatitude , sLongitude));
    }

    /**
     * The host context must be a FragmentActivity, or the cast throws ClassCastException. When the
     * dialog is confirmed, the new pair is stored, persisted and shown.
     */
    private void editAntennaLocation(float latitude, float longitude) {

        FragmentManager fragmentManager = ((FragmentActivity) getContext()).getSupportFragmentManager();
        LocationDialogFragment fragment = LocationDialogFragment.newInstance(latitude, longitude);
        fragment.setLocationDialogListener((newLatitude, newLongitude) -> {

            DiseqcUsalsView.this.updateUsalsLocation(newLatitude,newLongitude);

            showLocation();
        });
        fragment.show(fragmentManager,"diseqc");
    }

    /**
     * Has the same FragmentActivity requirement. The chosen degrees go through setSatLongitude,
     * which also updates the label.
     */
    private void editSatelliteLocation(float currentSat) {

        FragmentManager fragmentManager = ((FragmentActivity) getContext()).getSupportFragmentManager();

        SatLocationDialogFragment fragment = SatLocationDialogFragment.newInstance(currentSat);

        fragment.setSatLocationDialogListener(locationDegrees -> DiseqcUsalsView.this.setSatLongitude(locationDegrees));

        fragment.show(fragmentManager,"satLocation");
    }
}
