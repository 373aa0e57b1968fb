/*
 * Robolectric tests of the settings menu and the app-wide behaviour around it. They cover the
 * About text, the update check (on request and weekly at start) against StandInServer, the
 * language choice, the reset, the logging preference screen, timed toasts and leaving with Back.
 * start pairs a meter, stamps the last update check a given time back and launches MainActivity.
 * settingsItem opens one row of the settings list, and waitFor and idle move the main looper and
 * background work along.
 */
package com.eltenex.finder500;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.eltenex.R;
import com.eltenex.finder500.helpers.LocaleHelper;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.helpers.XmlResourcesHelper;
import com.eltenex.standin.AppStart;
import com.eltenex.standin.StandInMeter;
import com.eltenex.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * One day in milliseconds.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Starts the app (Bluetooth on), the weekly update check last run the given time ago. */
	private static ActivityController<MainActivity> start(long lastCheckAgo) {
		StandInMeter.pair();
		// 0 means the check was just done, so none is due. 8 * DAY is over a week and makes the
		// weekly check due at start, while DAY stays under it.
		prefs().edit().putLong("last_update_check", System.currentTimeMillis() - lastCheckAgo).commit();
		AppStart.freshPreferences();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller;
	}

	/** The stand-in servers serving this folder; waits while another test run holds the port. */
	private static StandInServer server(Path data) throws Exception {
		// Retries the bind every 200 ms and rethrows after 300 retries, about a minute.
		for (int i = 0; ; i++) {
			try {
				return new StandInServer(data, null).listen(StandInServer.PORT);
			} catch (BindException e) {
				if (i == 300) throw e;
				Thread.sleep(200);
			}
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Settings on the start menu, then the item at this position of the settings list. */
	private static void settingsItem(MainActivity activity, int item) {
		activity.findViewById(R.id.sqbt_settings).performClick();
		idle();
		DialogFragment settings = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("settings");
		// Positions used by the tests: 0 About, 1 update check, 2 language, 3 reset, 4 the logging
		// settings.
		shadowOf((AlertDialog) settings.getDialog()).clickOnItem(item);
		idle();
	}

	private static boolean updateOffered() {
		// An offer is any shown AlertDialog titled "Update", so ShadowDialog.reset is needed
		// before checking that no second offer appears.
		return ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof AlertDialog
				&& "Update".equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())));
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		assertTrue(AppStart.until(condition, 5000));
	}

	@Test
	public void aboutTellsTheVersionAndTheMeter() throws Exception {
		MainActivity activity = start(0).get();
		settingsItem(activity, 0);
		String about = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// Without a meter, About gives the version and "No device connected"; once connected, the
		// text names the device and ends with its address.
		assertEquals("Finder 500, version 2.0 \n\nNo device connected", about);

		AppStart.connect(activity, StandInMeter.pair());
		settingsItem(activity, 0);
		about = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(about, about.startsWith("Finder 500, version 2.0 \n\nConnected: Dr.HD "));
		assertTrue(about, about.endsWith("MAC: " + StandInMeter.ADDRESS));
	}

	@Test
	public void updateCheckOffersTheNewerVersionAndInstallsIt() throws Exception {
		StandInServer server = server(Paths.get("stubs", "data"));
		try {
			// DAY is under a week, so no check is due at this start.
			MainActivity activity = start(DAY).get();
			long before = PreferenceHelper.getInstance().getLastUpdateCheck();
			settingsItem(activity, 1);
			waitFor(SettingsTest::updateOffered);
			AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
			// The served version 2.1 is newer than the installed 2.0, and the check moves the
			// stored check time forward.
			assertEquals("Version 2.1 is available (installed: 2.0). Download and install it?", shadowOf(offer).getMessage().toString());
			assertTrue(PreferenceHelper.getInstance().getLastUpdateCheck() > before);

			offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
			Intent install = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			// Accepting downloads the package into the cache's update folder and starts a
			// package-archive view intent. The downloaded bytes must match the served file.
			assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/manual_500/update/finder500.apk")),
					Files.readAllBytes(new File(activity.getCacheDir(), "update/finder500.apk").toPath()));
		} finally {
			server.stop();
		}
	}

	@Test
	public void weeklyCheckRunsAtTheFirstStartAfterAWeekOnly() throws Exception {
		StandInServer server = server(Paths.get("stubs", "data"));
		try {
			start(8 * DAY);
			waitFor(SettingsTest::updateOffered);
			long checked = PreferenceHelper.getInstance().getLastUpdateCheck();
			// The start check records a time within the last day, so the next start is not due.
			assertTrue(System.currentTimeMillis() - checked < DAY);

			ShadowDialog.reset();
			Robolectric.buildActivity(MainActivity.class).setup();
			AppStart.run(1000);
			assertFalse(updateOffered());
			// The second start neither offers the update nor rewrites the stored time.
			assertEquals(checked, PreferenceHelper.getInstance().getLastUpdateCheck());
		} finally {
			server.stop();
		}
	}

	@Test
	public void upToDateAndFailureAreToldOnlyWhenAsked() throws Exception {
		Path data = Files.createTempDirectory("update");
		Files.createDirectories(data.resolve("manual_500/update"));
		// The served version equals the installed one, so there is nothing to offer.
		Files.write(data.resolve("manual_500/update/version.json"), "{\"version\":\"2.0\",\"file\":\"finder500.apk\"}".getBytes());
		StandInServer server = server(data);
		try {
			// the weekly check at start: silent, but recorded
			MainActivity activity = start(8 * DAY).get();
			waitFor(() -> System.currentTimeMillis() - PreferenceHelper.getInstance().getLastUpdateCheck() < DAY);
			// At start, an up-to-date result is recorded but not shown; only the check asked for
			// from the menu shows the toast.
			assertFalse(ShadowToast.showedToast("The app is up to date (version 2.0)."));
			settingsItem(activity, 1);
			waitFor(() -> ShadowToast.showedToast("The app is up to date (version 2.0)."));
			assertFalse(updateOffered());

			Files.delete(data.resolve("manual_500/update/version.json"));
			settingsItem(activity, 1);
			// With version.json gone, the check asked for reports failure.
			waitFor(() -> ShadowToast.showedToast("Could not check for updates."));
		} finally {
			server.stop();
		}
	}

	@Test
	public void languageChoiceIsKeptAndShownAfterTheRecreate() {
		ActivityController<MainActivity> controller = start(0);
		MainActivity activity = controller.get();
		assertEquals("Settings", ((TextView) activity.findViewById(R.id.sqbt_settings)).getText().toString());
		settingsItem(activity, 2);
		DialogFragment languages = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("showLng");
		// Row 1 of the language list gives "ru". Picking it recreates the activity, so
		// controller.get() now returns a new instance while the old one is destroyed.
		shadowOf((AlertDialog) languages.getDialog()).clickOnItem(1);
		idle();

		MainActivity recreated = controller.get();
		assertTrue(activity.isDestroyed());
		assertEquals("ru", LocaleHelper.getLanguage(recreated));
		assertEquals("Настройки", ((TextView) recreated.findViewById(R.id.sqbt_settings)).getText().toString());
		settingsItem(recreated, 0);
		assertEquals("О программе", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void resetClearsEditedListsPreferencesAndLanguageOnlyWhenConfirmed() throws Exception {
		ActivityController<MainActivity> controller = start(0);
		MainActivity activity = controller.get();
		BluetoothDevice meter = BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next();
		shadowOf(meter).setCreatedBond(true); // the meter's pairing, which the reset undoes
		File edited = new File(XmlResourcesHelper.getInstance().getXmlFilename("satellites.xml"));
		Files.write(edited.toPath(), "<satellites/>".getBytes());
		prefs().edit().putString("max_spectrum_delay", "2500").commit();
		LocaleHelper.setLocale(activity, "ru");

		settingsItem(activity, 3);
		// Declining the reset must leave the edited file, the preference and the pairing as they
		// were.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertNotNull(XmlResourcesHelper.getInstance().getXmlFile("satellites.xml"));
		assertEquals(2500, PreferenceHelper.getInstance().getMaxSpectrumDelay());
		assertEquals(BluetoothDevice.BOND_BONDED, meter.getBondState());

		settingsItem(activity, 3);
		// Confirming removes the edited satellites.xml, puts max_spectrum_delay back to 1000,
		// unpairs the meter and returns to English, recreating the activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(XmlResourcesHelper.getInstance().getXmlFile("satellites.xml"));
		assertEquals(1000, PreferenceHelper.getInstance().getMaxSpectrumDelay());
		assertEquals(BluetoothDevice.BOND_NONE, meter.getBondState());
		assertEquals("en", LocaleHelper.getLanguage(activity));
		assertEquals("Settings", ((TextView) controller.get().findViewById(R.id.sqbt_settings)).getText().toString());
	}

	@Test
	public void preferenceChangedOnTheScreenIsWhatTheAppReads() {
		MainActivity activity = start(0).get();
		settingsItem(activity, 4);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Item 4 opens MainPreferenceActivity with LoggingSettingsFragment named in its extras.
		assertEquals("LoggingSettingsFragment", intent.getStringExtra("preference_fragment"));
		MainPreferenceActivity screen = Robolectric.buildActivity(MainPreferenceActivity.class, intent).setup().get();
		idle();
		PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
		ListView list = fragment.getView().findViewById(android.R.id.list);

		assertFalse(PreferenceHelper.getInstance().getMessageVibrate());
		tap(list, fragment.getPreferenceScreen().getRootAdapter(), "key_vibrate");
		assertTrue(PreferenceHelper.getInstance().getMessageVibrate());

		EditTextPreference noise = (EditTextPreference) fragment.findPreference("sn_noise_footprint");
		tap(list, fragment.getPreferenceScreen().getRootAdapter(), "sn_noise_footprint");
		// The comma in "2,5" is read as a decimal separator, giving 2.5.
		noise.getEditText().setText("2,5");
		((AlertDialog) noise.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(2.5f, PreferenceHelper.getInstance().getSnNoiseRollof(), 1e-6);
	}

	/** Taps the row of the preference with this key, as a user does. */
	private static void tap(ListView list, ListAdapter adapter, String key) {
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				// The row's view is built and clicked as a user's tap would be, so the preference
				// toggles or opens its own dialog.
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				idle();
				return;
			}
		}
		// A key with no row fails the test, with the key as the message.
		throw new AssertionError(key);
	}

	@Test
	public void timedToastsBeepAndVibrateAsThePreferencesSay() {
		ActivityController<MainActivity> controller = start(0);
		MainActivity activity = controller.get();
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		int tones = ShadowToneGenerator.getPlayedTones().size();
		// A duration of 0 plays no tone; 3000 plays one and, with default settings, does not
		// vibrate.
		activity.showToast(R.string.exit_message, 0);
		assertEquals(tones, ShadowToneGenerator.getPlayedTones().size());
		activity.showToast(R.string.exit_message, 3000);
		assertEquals(tones + 1, ShadowToneGenerator.getPlayedTones().size());
		assertFalse(shadowOf(vibrator).isVibrating());

		prefs().edit().putBoolean("key_beep", false).putBoolean("key_vibrate", true).commit();
		// The pause and resume come before the next toast, and the test expects the changed beep
		// and vibrate settings to apply to it.
		controller.pause().resume();
		activity.showToast(R.string.exit_message, 3000);
		assertEquals(tones + 1, ShadowToneGenerator.getPlayedTones().size());
		assertTrue(shadowOf(vibrator).isVibrating());
	}

	@Test
	public void backTwiceOnTheStartMenuLeavesTheApp() {
		MainActivity activity = start(0).get();
		back(activity);
		// The first Back only warns; the second finishes the activity.
		assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		back(activity);
		assertTrue(activity.isFinishing());
	}

	private static void back(MainActivity activity) {
		// A full press is a down event followed by an up event; the looper is then idled so the
		// toast or finish takes effect.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}
}
