package com.eltenex.sateditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.eltenex.R;
import com.eltenex.finder500.MainActivity;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.helpers.XmlResourcesHelper;
import com.eltenex.sateditor.views.ScrollImageView;
import com.eltenex.standin.AppStart;
import com.eltenex.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadTest {
	private ActivityController<SateditActivity> editor;

	/** Start menu -> satellite editor -> options menu "load" -> the location screen it starts. */
	private LocationActivity openLocation() {
		AppStart.freshPreferences();
		PreferenceHelper.getInstance().setLastUpdateCheck(System.currentTimeMillis());
		MainActivity main = AppStart.launch();
		main.findViewById(R.id.sqbt_sat_setup).performClick();
		editor = Robolectric.buildActivity(SateditActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		assertTrue(shadowOf(editor.get()).clickMenuItem(R.id.load_from_lyngsat));
		return Robolectric.buildActivity(LocationActivity.class, shadowOf(editor.get()).getNextStartedActivity()).setup().get();
	}

	private static void grantLocation() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	private static void networkFix(Activity activity, double longitude) {
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(50);
		fix.setLongitude(longitude);
		shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static String position(Activity location) {
		return ((TextView) location.findViewById(R.id.tvPosition)).getText().toString();
	}

	@Test
	public void explore() throws Exception {
		StandInServer server = StandInServer.start();
		try {
			grantLocation();
			LocationActivity location = openLocation();
			AppStart.screenshot(location, new File("/tmp/download-loc0.png"));
			System.out.println("toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
			System.out.println("providers " + location.getSystemService(LocationManager.class).getAllProviders() + " listeners " + shadowOf(location.getSystemService(LocationManager.class)).getLocationRequests(LocationManager.NETWORK_PROVIDER));
			networkFix(location, 37.6);
			System.out.println("pos " + position(location));
			Button process = location.findViewById(R.id.btnProcess);
			for (int i = 0; i < 40 && !process.isEnabled(); i++) AppStart.run(100);
			System.out.println("enabled " + process.isEnabled());
			AppStart.screenshot(location, new File("/tmp/download-loc1.png"));
			process.performClick();
			assertTrue(location.isFinishing());
			shadowOf(editor.get()).receiveResult(shadowOf(editor.get()).getNextStartedActivity(), shadowOf(location).getResultCode(), shadowOf(location).getResultIntent());
			shadowOf(android.os.Looper.getMainLooper()).idle();
			System.out.println("result " + shadowOf(location).getResultCode() + " " + shadowOf(location).getResultIntent().getExtras() + " frags " + editor.get().getSupportFragmentManager().getFragments());
			DialogFragment select = (DialogFragment) editor.get().getSupportFragmentManager().findFragmentByTag("fragment_satellite_select");
			ListView list = select.getDialog().findViewById(R.id.listView);
			System.out.println("rows " + list.getAdapter().getCount() + " children " + list.getChildCount());
			for (int i = 0; i < list.getAdapter().getCount(); i++) System.out.println(" " + list.getAdapter().getItem(i));
			AppStart.screenshot(editor.get(), new File("/tmp/download-sel0.png"));
			File dshot = new File("/tmp/download-sel1.png");
			android.view.View root = select.getDialog().getWindow().getDecorView();
			System.out.println("dialog " + root.getWidth() + "x" + root.getHeight());
		} finally {
			server.stop();
		}
	}
}
