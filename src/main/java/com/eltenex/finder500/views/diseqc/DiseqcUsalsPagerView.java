/*
 * Shows USALS rotor controls as pages of a ViewPager, at present one go-to-satellite page, and
 * keeps the antenna latitude and longitude in step with stored preferences and the device
 * location. Each page command passes through prepareCommand before it reaches the inherited
 * listener; a command whose second byte is 0x50 is rebuilt there as a USALS goto from the current
 * coordinates and satellite longitude. Coordinates from pages and from device fixes go through
 * updateUsalsLocation to the pages and to preferences. A satellite string given before the goto
 * page exists is kept and applied when that page is built.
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
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.eltenex.R;
import com.eltenex.finder500.base.Util;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.finder500.interfaces.DiseqcCommandListener;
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

public class DiseqcUsalsPagerView extends DiseqcBaseView implements View.OnClickListener{

    private static final PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();

    /**
     * Every page gets this listener, so each page command is handled by prepareCommand before it
     * reaches the outer listener.
     */
    private DiseqcCommandListener diseqcPagerListener = bytes -> listener.onCommandSelected(prepareCommand(bytes));

    private ViewPager viewPager;
    private float satLongitude;
    private float longitude;
    private float latitude;
    private FusedLocationProviderClient flpc;
    /**
     * Null until the pager builds the matching page, so callers check for null first.
     */
    DiseqcOneLineUsalsGotoView gotoView;
    DiseqcOneLineUsalsLocationView locationView;
    private LocationCallback mLocationCallback;
    /**
     * Holds a satellite position from setSatellite that arrives before the goto page exists.
     */
    private String storedSatellitePosition;

    public DiseqcUsalsPagerView(Context context) {
        super(context);

    }

    public DiseqcUsalsPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DiseqcUsalsPagerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSatLongitude(float satLongitude) {
        this.satLongitude = satLongitude;

    }

    @Override
    void init(final Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_diseqc_pager, this,true);
        viewPager = view.findViewById(R.id.container);

        // A stored pair of 0 and 0 is treated below as no location and leads to a device fix once
        // permission is granted.
        latitude = preferenceHelper.getUsalsLatitude();
        longitude = preferenceHelper.getUsalsLongitude();

        viewPager.setAdapter(new PagerAdapter() {

            // Each entry's layout id picks the page view type in instantiateItem, and the page
            // count and titles come from this array.
            OneLineViewEntity[] oneLineViews = new OneLineViewEntity[]{
                    new OneLineViewEntity("Go to Satellite","",R.layout.view_diseqc_one_line_usals_goto),
            };

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                DiseqcBaseView oneLineView;

                // Entries with no dedicated layout become send views that carry the entry's
                // command string.
                switch (oneLineViews[position].getViewId()){

                    case R.layout.view_diseqc_one_line_usals_goto:
                        oneLineView = new DiseqcOneLineUsalsGotoView(getContext());
                        gotoView = (DiseqcOneLineUsalsGotoView) oneLineView;
                        // Applies a position buffered by setSatellite. The goto view then reports
                        // satellite longitude and edited coordinates back through the two
                        // listeners.
                        if (storedSatellitePosition != null && !storedSatellitePosition.isEmpty())
                            gotoView.setSatellitePosition(storedSatellitePosition);
                        gotoView.setLocation(latitude,longitude);
                        gotoView.setSatLocationListener(satLongitude -> setSatLongitude(satLongitude));
                        gotoView.setUsalsLocationListener((la,lo) -> updateUsalsLocation(la,lo));
                        break;

                    case R.layout.view_diseqc_one_line_usals_location:
                        oneLineView = new DiseqcOneLineUsalsLocationView(getContext());
                        locationView = (DiseqcOneLineUsalsLocationView) oneLineView;
                        locationView.setUsalsLocationListener((la,lo) -> updateUsalsLocation(la,lo));

                        break;

                    default:
                        oneLineView = new DiseqcOneLineSendView(getContext());
                        oneLineView.setCommand(oneLineViews[position].getCommand());
                        break;
                }

                // The returned view is also the key object, and isViewFromObject compares it by
                // identity.
                oneLineView.setDiseqcCommandListener(diseqcPagerListener);
                container.addView(oneLineView);
                return oneLineView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object view) {
                container.removeView((View) view);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return oneLineViews[position].getName();
            }

            @Override
            public int getCount() {
                return oneLineViews.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });

        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted()
            {
                // A fix is fetched only when neither coordinate is set. Android O and later read
                // the last known location once; older versions subscribe to updates, which
                // onLocationChanged stops after the first result.
                if(latitude == 0F && longitude == 0F) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        getLastLocation();
                    else startLocationUpdates();
                }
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
     * A null command is returned unchanged, and a non-null one needs at least two bytes for the
     * check. Every other command passes through as given.
     */
    byte[] prepareCommand(byte[] command) {

        if (command != null && command[1] == (byte)0x50) {

            command = Util.makeUsalsGotoCommand(latitude, longitude, satLongitude);
        }

        return command;
    }

    /**
     * Resets satLongitude to 0 and does not parse the number here; the value reaches satLongitude
     * through the goto view's satellite listener or setSatLongitude. The text before the first
     * space is upper-cased and used only if it contains W or E, so "19.2e Sat" gives "19.2E". A
     * string with no space is ignored.
     */
    public void setSatellite(String satelliteString){

        satLongitude = 0.0F;

        String [] satInfo = satelliteString.split(" ",2);
        if (satInfo.length != 2) return;
        String pos = satInfo[0].toUpperCase();

        if (pos.contains("W") || pos.contains("E")) {

          if (gotoView == null) storedSatellitePosition = pos;
              else gotoView.setSatellitePosition(pos);

        }

    }

    @Override
    public void resetSelector() {

    }

    /**
     * Updates are delivered on the calling thread's Looper, and each result hands its latest
     * location to onLocationChanged.
     */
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
        flpc.requestLocationUpdates(mLocationRequest, mLocationCallback,
                Looper.myLooper());
    }

    /**
     * Makes a one-shot request: a null fix is ignored and a failure is only logged.
     */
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
     * Pushes the pair to any page already built. Each coordinate is written to preferences only
     * when it differs from the stored value.
     */
    public void updateUsalsLocation(float latitude, float longitude) {

        this.latitude = latitude;
        this.longitude = longitude;

        if(gotoView != null)
           gotoView.setLocation(latitude,longitude);

        if(locationView != null)
           locationView.setLocation(latitude,longitude);

        if(latitude != preferenceHelper.getUsalsLatitude())
            preferenceHelper.setUsalsLatitude(latitude);

        if(longitude != preferenceHelper.getUsalsLongitude())
           preferenceHelper.setUsalsLongitude(longitude);
    }

    public void onLocationChanged(Location location) {

        // Stops the update subscription at the first fix, also when a location set meanwhile
        // keeps the fix from being used.
        if(flpc != null)
            flpc.removeLocationUpdates(mLocationCallback);

        // With latitude 0 and longitude 12.5 the fix is dropped; it is applied only when both
        // values are 0.
        if(latitude != 0F) return;
        if (longitude != 0F) return;

        updateUsalsLocation((float)location.getLatitude(),(float)location.getLongitude());
    }
}
