/*
 * Shows a map centred on the stored location with a marker there, and forwards the activity's
 * resume and pause to the MapView.
 */
package com.eltenex.openstreetmaps;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.eltenex.R;

import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

import java.io.File;
import java.util.Locale;

/**
 * OpenStreetMap map centred on the location the app keeps ("settings" latitude/longitude, stored
 * by LocationActivity), with a marker there. Tiles come from osmdroid's default OpenStreetMap
 * source; without a connection the map shows its empty grid.
 */
public class OsmapActivity extends Activity {
    private static final double ZOOM = 10.0;
    private MapView mapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // osmdroid keeps its files in the app's own storage; set before the map view is made.
        IConfigurationProvider configuration = Configuration.getInstance();
        // The package name is sent as the user agent, which tile servers ask clients to set.
        configuration.setUserAgentValue(getPackageName());
        configuration.setOsmdroidBasePath(new File(getFilesDir(), "osmdroid"));
        configuration.setOsmdroidTileCache(new File(getCacheDir(), "osmdroid"));
        // Inflating the layout creates the MapView, which is why the configuration above comes
        // first.
        setContentView(R.layout.activity_osmap);

        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
        // Stored as floats; when nothing is stored the map centres on 0, 0.
        GeoPoint location = new GeoPoint(settings.getFloat("latitude", 0), settings.getFloat("longitude", 0));

        mapView = findViewById(R.id.map);
        mapView.setMultiTouchControls(true);
        mapView.getController().setZoom(ZOOM);
        mapView.getController().setCenter(location);

        Marker marker = new Marker(mapView);
        marker.setPosition(location);
        // Anchored at the bottom centre, so the tip of the pin image sits on the location.
        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        // Locale.US keeps a dot as the decimal separator even after LocaleHelper changes the
        // default locale.
        marker.setTitle(String.format(Locale.US, "%.4f, %.4f", location.getLatitude(), location.getLongitude()));
        mapView.getOverlays().add(marker);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        // The map is paused before the activity's own pause handling.
        mapView.onPause();
        super.onPause();
    }
}
