/*
 * Opens the map pointer from the start menu with a location already stored, then checks that the
 * map centres on that location and puts its first marker there. The intent carries no extras, so
 * the map activity must take the location from the settings preferences alone.
 */
package com.eltenex.openstreetmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.eltenex.R;
import com.eltenex.finder500.MainActivity;
import com.eltenex.standin.AppStart;
import com.eltenex.standin.StandInMeter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OsmapTest {

	@After
	public void leave() {
		AppStart.close();
	}

	@Test
	public void mapPointerOpensTheMapOnTheStoredLocation() {
		// Stored before launch, as in the other start menu tests.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putLong("last_update_check", System.currentTimeMillis()).commit();
		// what LocationActivity stores
		RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
				.putFloat("latitude", 55.75f).putFloat("longitude", 37.62f).commit();
		StandInMeter.pair();
		MainActivity main = AppStart.launch();
		main.findViewById(R.id.sqbt_map_pointer).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(OsmapActivity.class.getName(), intent.getComponent().getClassName());
		// With no extras, the location can only come from the preferences written above.
		assertNull(intent.getExtras());

		OsmapActivity map = Robolectric.buildActivity(OsmapActivity.class, intent).setup().get();
		// Idling the main looper lets the map finish its setup before the centre is read.
		shadowOf(Looper.getMainLooper()).idle();
		MapView view = map.findViewById(R.id.map);
		// The values are stored as floats, so the check allows 1e-3: 37.62f reads back as about
		// 37.619999.
		assertEquals(55.75, view.getMapCenter().getLatitude(), 1e-3);
		assertEquals(37.62, view.getMapCenter().getLongitude(), 1e-3);
		// The marker is expected as the first overlay.
		Marker marker = (Marker) view.getOverlays().get(0);
		assertEquals(55.75, marker.getPosition().getLatitude(), 1e-4);
		assertEquals(37.62, marker.getPosition().getLongitude(), 1e-4);
	}
}
