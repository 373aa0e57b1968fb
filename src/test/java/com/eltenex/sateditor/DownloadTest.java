/*
 * Drives the satellite-list download from the start menu to the editor's satellite tab. Each test
 * launches the app, opens SateditActivity, follows its load menu item into LocationActivity, waits
 * for the list served by StandInServer and hands the location screen's result back to the editor
 * itself through receiveResult. The helpers must be called in order: openLocation sets the editor,
 * locationIntent and locationScreen fields that process and download read, and download needs the
 * selection dialog that process opened. The last two tests call JsonSatParser directly, to check
 * the 70-degree reach and that repeated list requests share one request queue.
 */
package com.eltenex.sateditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.android.volley.NetworkDispatcher;
import com.eltenex.R;
import com.eltenex.base.BaseBand;
import com.eltenex.base.Satellite;
import com.eltenex.finder500.MainActivity;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.helpers.XmlResourcesHelper;
import com.eltenex.parsers.JsonSatParser;
import com.eltenex.standin.AppStart;
import com.eltenex.standin.StandInServer;

import org.junit.Rule;
import org.junit.After;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Issue 8: the satellite list download, from the started app through the satellite editor's
 * "load" menu, the location screen and the selection dialog, with the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadTest {

	/**
	 * Runs after every test, passed or failed, so the app started through AppStart is closed
	 * before the next test starts another.
	 */
	@After
	public void leave() {
		AppStart.close();
	}
	/**
	 * Gives failedTransponderListsLeaveTheEditorUsable a directory to serve from; JUnit deletes it
	 * after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Created by the first openLocation of a test and reused by later calls, so a second load
	 * returns to the same editor and its current satellite list.
	 */
	private ActivityController<SateditActivity> editor;
	/**
	 * The intent that started the current location screen; receiveResult needs it to pair the
	 * result with the editor's request.
	 */
	private Intent locationIntent;
	/**
	 * Replaced on every openLocation; kept so a test can recreate or destroy the latest location
	 * screen.
	 */
	private ActivityController<LocationActivity> locationScreen;

	/** Start menu -> satellite editor -> options menu "load" -> the location screen it starts. */
	private LocationActivity openLocation() {
		// Only the first call starts the app with fresh preferences; later calls reopen the
		// location screen from the existing editor.
		if (editor == null) {
			AppStart.freshPreferences();
			PreferenceHelper.getInstance().setLastUpdateCheck(System.currentTimeMillis());
			MainActivity main = AppStart.launch();
			main.findViewById(R.id.sqbt_sat_setup).performClick();
			editor = Robolectric.buildActivity(SateditActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		}
		// clickMenuItem returns false when the menu has no such item, so a missing load entry
		// fails here instead of as a null intent below.
		assertTrue(shadowOf(editor.get()).clickMenuItem(R.id.load_from_lyngsat));
		locationIntent = shadowOf(editor.get()).getNextStartedActivity();
		locationScreen = Robolectric.buildActivity(LocationActivity.class, locationIntent).setup();
		return locationScreen.get();
	}

	/** Waits for the satellite list, presses Process and hands the result to the editor: the selection dialog's list. */
	private ListView process(LocationActivity location) throws InterruptedException {
		// Process stays disabled until the satellite list has arrived; this polls every 100 ms for
		// at most 40 rounds, about 4 s, and then clicks whatever the button's state.
		for (int i = 0; i < 40 && !location.findViewById(R.id.btnProcess).isEnabled(); i++)
			AppStart.run(100);
		location.findViewById(R.id.btnProcess).performClick();
		// The result goes from the location screen to the editor only through this call; without
		// it the editor never opens the selection dialog.
		shadowOf(editor.get()).receiveResult(locationIntent, shadowOf(location).getResultCode(), shadowOf(location).getResultIntent());
		// Runs the main looper's pending tasks so the dialog fragment the editor shows from the
		// result is attached before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		return selectDialog().getDialog().findViewById(R.id.listView);
	}

	private DialogFragment selectDialog() {
		// Returns null until process has delivered a result and the editor has shown the dialog
		// under this tag.
		return (DialogFragment) editor.get().getSupportFragmentManager().findFragmentByTag("fragment_satellite_select");
	}

	/** Checks the rows with these names, presses Next and waits for the downloads. */
	private void download(ListView list, String... names) throws InterruptedException {
		// Index i serves both as adapter position and as child index, which holds only while the
		// list is scrolled to the top; only rows laid out on screen can be checked, and names not
		// in the list are skipped without failing.
		for (int i = 0; i < list.getChildCount(); i++)
			if (Arrays.asList(names).contains(((BaseBand) list.getItemAtPosition(i)).getName()))
				list.getChildAt(i).findViewById(R.id.selected).performClick();
		selectDialog().getDialog().findViewById(R.id.buttonNext).performClick();
		// Waits while the editor's progress dialog pd is showing, polling every 100 ms for at most
		// 30 rounds, about 3 s.
		for (int i = 0; i < 30 && editor.get().pd.isShowing(); i++)
			AppStart.run(100);
	}

	/**
	 * Unlike download, reads every adapter item, not only the rows on screen; each item's toString
	 * gives its position, then its name.
	 */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(list.getAdapter().getItem(i).toString());
		return rows;
	}

	/** The satellite tab's groups as "name (transponders)". */
	private List<String> satelliteTab() {
		// Group rows of elvMain, each a BaseBand whose child count is its number of transponders.
		ExpandableListAdapter adapter = ((ExpandableListView) editor.get().findViewById(R.id.elvMain)).getExpandableListAdapter();
		List<String> groups = new ArrayList<>();
		for (int i = 0; i < adapter.getGroupCount(); i++)
			groups.add(((BaseBand) adapter.getGroup(i)).getName() + " (" + adapter.getChildrenCount(i) + ")");
		return groups;
	}

	private static String shownLongitude(Activity location) {
		return ((TextView) location.findViewById(R.id.tvPosition)).getText().toString();
	}

	@Test
	public void networkLocationThenTwoCheckedSatellitesArriveWithTransponders() throws Exception {
		// The server must be stopped in finally, so the next test can listen on the same port even
		// after a failed assertion.
		StandInServer server = StandInServer.start();
		try {
			LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
			// Location, the network provider and the coarse permission are all switched on so the
			// location screen can register for network updates.
			shadowOf(locationManager).setLocationEnabled(true);
			shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
			LocationActivity location = openLocation();

			Location fix = new Location(LocationManager.NETWORK_PROVIDER);
			fix.setLatitude(55.7);
			fix.setLongitude(37.6);
			shadowOf(locationManager).simulateLocation(fix);
			shadowOf(Looper.getMainLooper()).idle();
			// The longitude is shown in whole degrees without rounding up: 37.6 becomes 37E.
			assertEquals("37E", shownLongitude(location));

			// Within 70 degrees of 37E: all but BSAT 110 (110.5E) and Galaxy 97W.
			ListView list = process(location);
			// Rows are ordered from east to west, 75.0E down to 30.0W, each as position then name.
			assertEquals(Arrays.asList("75.0E ABS 75", "36.0E Express 36", "19.2E Astra 19.2", "13.0E Hot Bird 13",
					"5.0W Eutelsat 5W", "30.0W Hispasat 30W"), rows(list));

			download(list, "Express 36", "Hot Bird 13");
			// The progress dialog closes only after both checked lists have arrived.
			assertFalse(editor.get().pd.isShowing());
			// Express 36's 3675 MHz transponder goes to its C-band satellite.
			assertEquals(Arrays.asList("Express 36 (2)", "C-Express 36 (1)", "Hot Bird 13 (4)"), satelliteTab());
			// Three satellite groups hold 2 + 1 + 4 = 7 transponders.
			assertEquals("Satellites: 3  Transponders: 7", ((TextView) editor.get().findViewById(R.id.tvInfo)).getText().toString());

			// The satellites file is checked after pause: the 13.0E satellite is saved with
			// position 130, tenths of a degree, and the 3675 MHz transponder with frequency
			// 3675000, kHz.
			editor.pause();
			String saved = new String(Files.readAllBytes(Paths.get(XmlResourcesHelper.getInstance().getXmlFilename("satellites.xml"))));
			// Passing the file content as the message shows what was saved when the check fails.
			assertTrue(saved, saved.contains("<sat name=\"Hot Bird 13\" position=\"130\">")
					&& saved.contains("<transponder frequency=\"3675000\" symbol_rate=\"29720000\" polarization=\"3\" system=\"0\" />"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void locationScreenRecreatedOrLeftBeforeAFixKeepsNoUpdatesRunning() throws Exception {
		LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		openLocation();
		// Recreating destroys the first screen and builds a second; exactly one registered
		// listener means the destroyed screen removed its own.
		locationScreen.recreate();
		assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLongitude(37.6);
		shadowOf(locationManager).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("37E", shownLongitude(locationScreen.get()));
		// The first fix ends the updates: no listener stays registered after it.
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

		openLocation();
		// Leaving before any fix must also remove the listener the screen registered.
		locationScreen.pause().stop().destroy();
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void dragOnTheMapPicksTheLongitudeOfTheList() throws Exception {
		StandInServer server = StandInServer.start();
		try {
			// No location permission: the longitude comes from the map only.
			LocationActivity location = openLocation();
			View map = location.findViewById(R.id.sivWorldmap);
			// With no fix and no drag, the longitude starts at 0E.
			assertEquals("0E", shownLongitude(location));
			// The map is scaled to the view's height and is twice as wide (360 degrees): dragging it
			// left by half the height, and a pixel, moves the line 90 degrees east.
			long now = SystemClock.uptimeMillis();
			// For a view 400 px high the map is 800 px wide, 2.22 px per degree, so the move of
			// 201 px to the left is just over 90 degrees.
			map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 100, 0));
			map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 200 - map.getHeight() / 2f - 1, 100, 0));
			assertEquals("90E", shownLongitude(location));

			// From 90E the reach spans 20E to 160E: 110.5E, 75.0E and 36.0E are offered, while
			// 19.2E falls just outside.
			assertEquals(Arrays.asList("110.5E BSAT 110", "75.0E ABS 75", "36.0E Express 36"), rows(process(location)));
		} finally {
			server.stop();
		}
	}

	@Test
	public void listServerDownLeavesProcessOffAndTheEditorAsItWas() throws Exception {
		// No server is started here, so the list request finds nothing to answer it.
		LocationActivity location = openLocation();
		List<String> before = satelliteTab();
		// One second of app time lets the failed request finish; Process must still be disabled
		// afterwards.
		AppStart.run(1000);
		assertFalse(location.findViewById(R.id.btnProcess).isEnabled());

		// Back ends the location screen with RESULT_CANCELED, which is then handed to the editor
		// like any other result.
		location.onBackPressed();
		shadowOf(editor.get()).receiveResult(locationIntent, shadowOf(location).getResultCode(), shadowOf(location).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(location).getResultCode());
		assertEquals(before, satelliteTab());
		// The tab had more than one satellite, so finding it unchanged shows that the cancelled
		// load removed nothing.
		assertTrue(before.size() > 1);
	}

	@Test
	public void failedTransponderListsLeaveTheEditorUsable() throws Exception {
		// Builds a directory shaped like the served tree: one transponder list copied from the
		// served data and a satellite list whose second entry links to a file that does not exist.
		Path satellites = folder.getRoot().toPath().resolve("manual_500/satellites");
		Files.createDirectories(satellites);
		Path served = Paths.get("stubs/data/manual_500/satellites");
		Files.copy(served.resolve("hotbird13.json"), satellites.resolve("hotbird13.json"));
		Files.write(satellites.resolve("satellites.json"), ("{\"satellites\":[{\"pos\":\"13.0E\",\"name\":\"Hot Bird 13\",\"link\":\"hotbird13\"},"
				+ "{\"pos\":\"10.0E\",\"name\":\"Lost 10E\",\"link\":\"lost10\"}]}").getBytes());
		// Serves the temporary directory on the same fixed port that StandInServer.start uses.
		StandInServer server = new StandInServer(folder.getRoot().toPath(), null).listen(StandInServer.PORT);
		try {
			// One list missing (404): the other arrives and the progress ends.
			download(process(openLocation()), "Hot Bird 13", "Lost 10E");
			assertFalse(editor.get().pd.isShowing());
			// Only the 13.0E satellite arrives, with its 4 transponders; the missing list adds no
			// group.
			assertEquals(Arrays.asList("Hot Bird 13 (4)"), satelliteTab());

			// A second load lists each satellite once, unchecked; when every list fails, the
			// progress stays until Back cancels it, and the editor is left with no satellites.
			ListView list = process(openLocation());
			// Both satellites appear once each, even though the first was already loaded by the
			// earlier download.
			assertEquals(Arrays.asList("13.0E Hot Bird 13", "10.0E Lost 10E"), rows(list));
			download(list, "Lost 10E");
			assertTrue(editor.get().pd.isShowing());
			// Cancels the progress dialog directly, as the Back key would.
			editor.get().pd.onBackPressed();
			assertFalse(editor.get().pd.isShowing());
			// The editor now holds no satellite groups at all.
			assertEquals(new ArrayList<String>(), satelliteTab());
			// The load item still works after the cancel, so the editor is not left blocked by the
			// failed download.
			assertTrue(shadowOf(editor.get()).clickMenuItem(R.id.load_from_lyngsat));
		} finally {
			server.stop();
		}
	}

	@Test
	public void withinReachIsSeventyDegreesEitherWayAcrossTheDateLine() {
		AppStart.freshPreferences();
		// The loader longitude -170 stands for 170W, the centre of the reach checked below.
		PreferenceHelper.getInstance().setLoaderLongitude(-170f);
		List<String> offered = new ArrayList<>();
		JsonSatParser parser = new JsonSatParser(RuntimeEnvironment.getApplication());
		parser.setParserListener(new JsonSatParser.ParserListener() {
			@Override
			public void onParsingComplete(List<BaseBand> bands) {
				for (BaseBand band : bands) offered.add(band.toString());
			}

			@Override
			public void onErrorResponse() {
			}
		});
		// Distance wraps across 180: 175E is only 15 degrees from 170W yet is dropped because it
		// has no link; 119E, 71 degrees away, is dropped; 110W, 60 away, is kept; 165W is kept and
		// printed as 165.0W.
		parser.processSatellitesJson("{\"satellites\":[{\"pos\":\"30.0W\",\"name\":\"Far\",\"link\":\"a\"},"
				+ "{\"pos\":\"120.0E\",\"name\":\"Edge\",\"link\":\"b\"},{\"pos\":\"110.0W\",\"name\":\"Near\",\"link\":\"c\"},"
				+ "{\"pos\":\"119.0E\",\"name\":\"Beyond\",\"link\":\"d\"},{\"pos\":\"175.0E\",\"name\":\"No link\"},"
				+ "{\"pos\":\"165W\",\"name\":\"Whole degrees\",\"link\":\"e\"}]}");
		// 120E is exactly 70 degrees from 170W; 30W is 140 degrees away.
		assertEquals(Arrays.asList("120.0E Edge", "110.0W Near", "165.0W Whole degrees"), offered);
		// two satellites at one position are equal, whatever their names
		assertEquals(new Satellite("A", "13E"), new Satellite("B", 130));
	}

	@Test
	public void listRequestedAgainUsesTheAppsRequestQueue() throws Exception {
		AppStart.freshPreferences();
		// At 13E the first satellite offered is within reach, so each request adds one name to
		// offered.
		PreferenceHelper.getInstance().setLoaderLongitude(13f);
		List<String> offered = new ArrayList<>();
		JsonSatParser parser = new JsonSatParser(RuntimeEnvironment.getApplication());
		parser.setParserListener(new JsonSatParser.ParserListener() {
			@Override
			public void onParsingComplete(List<BaseBand> bands) {
				offered.add(bands.get(0).getName());
			}

			@Override
			public void onErrorResponse() {
			}
		});
		StandInServer server = StandInServer.start();
		try {
			// Counts the live NetworkDispatcher threads after each request; equal counts show that
			// the second request used the existing request queue instead of starting more
			// dispatchers.
			long[] threads = new long[2];
			for (int i = 0; i < 2; i++) {
				parser.requestSatellites();
				// offered.size() still equal to i means the i-th response has not come yet; waits
				// at most 40 rounds of 100 ms.
				for (int wait = 0; wait < 40 && offered.size() == i; wait++)
					AppStart.run(100);
				// Thread.getAllStackTraces lists every live thread, so the count includes
				// dispatchers started by any request queue in the process.
				threads[i] = Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
			}
			assertEquals(2, offered.size());
			assertEquals(threads[0], threads[1]);
		} finally {
			server.stop();
		}
	}
}
