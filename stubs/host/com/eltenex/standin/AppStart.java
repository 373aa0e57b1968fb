// Host part, not app code: starts the app under Robolectric as Android does and writes a screenshot.
// Run it with the README's start command (mvn test -Dtest=AppStart). The stand-in meter is paired with
// the Bluetooth adapter switched on and the stand-in servers listen, so the started app can reach them.
// -Dstart.connect=true also connects to the meter (Connect, then the meter picked in the device list).
package com.eltenex.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import androidx.lifecycle.Lifecycle;

import com.eltenex.R;
import com.eltenex.finder500.DeviceListActivity;
import com.eltenex.finder500.MainActivity;
import com.eltenex.finder500.helpers.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	private static ActivityController<MainActivity> started;

	@Test
	public void start() throws Exception {
		StandInMeter meter = StandInMeter.pair();
		StandInServer server = StandInServer.start();
		try {
			MainActivity activity = launch();
			if (Boolean.getBoolean("start.connect"))
				connect(activity, meter);
			screenshot(activity, new File(System.getProperty("start.screenshot", "target/start.png")));
		} finally {
			server.stop();
		}
	}

	/** Starts the launcher activity through create, start, resume and visible, as Android does. */
	public static MainActivity launch() {
		close();
		freshPreferences();
		started = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return started.get();
	}

	/** The controller of the app started last, to pause and resume it as Android does. */
	public static ActivityController<MainActivity> controller() {
		return started;
	}

	/**
	 * Pauses and destroys the app started last, as Android does when it leaves, so that none of its
	 * threads runs on into the next test: call it when a test ends.
	 */
	public static void close() {
		try {
			Lifecycle.State state = started == null ? Lifecycle.State.DESTROYED : started.get().getLifecycle().getCurrentState();
			if (state.isAtLeast(Lifecycle.State.RESUMED))
				started.pause();
			if (state.isAtLeast(Lifecycle.State.STARTED))
				started.stop();
			if (state.isAtLeast(Lifecycle.State.CREATED)) {
				started.destroy();
				// the link's last messages (the service stopping) are handled now, not in the next test
				run(300);
			}
		} catch (RuntimeException | InterruptedException previousTest) {
			// left running by an earlier test, whose environment is gone: its packet thread is stopped
		}
		started = null;
	}

	/** Connect on the start menu, the meter picked in the device list; waits for its hardware info. */
	public static void connect(MainActivity activity, StandInMeter meter) throws InterruptedException {
		pickMeter(activity);
		until(meter::isConnected, 3000);
		run(3000);
	}

	/**
	 * Connect on the start menu, then a tap on the meter's row in the device list that it opens,
	 * whose result goes back to the app; returns the list.
	 */
	public static DeviceListActivity pickMeter(MainActivity activity) {
		activity.findViewById(R.id.btconnect).performClick();
		Intent request = shadowOf(activity).getNextStartedActivity();
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, request).setup().get();
		ListView devices = list.findViewById(R.id.lvPairedDevices);
		for (int row = 0; row < devices.getCount(); row++)
			if (String.valueOf(devices.getItemAtPosition(row)).endsWith(StandInMeter.ADDRESS))
				devices.performItemClick(devices.getChildAt(row), row, row);
		// The result goes straight to the app's onActivityResult while the list activity stays
		// created; on a device it arrives after the list finishes and the app resumes.
		shadowOf(activity).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		return list;
	}

	/**
	 * Robolectric makes a new Application for each test in one JVM, where a device starts a new
	 * process: the app's PreferenceHelper singleton, kept in static fields of many classes, is
	 * pointed at the new application's preferences.
	 */
	public static void freshPreferences() {
		try {
			Field instance = PreferenceHelper.class.getDeclaredField("_instance");
			instance.setAccessible(true);
			Object helper = instance.get(null);
			if (helper == null)
				return;
			Field prefs = PreferenceHelper.class.getDeclaredField("prefs");
			prefs.setAccessible(true);
			prefs.set(helper, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lets the app run until the condition holds, at most the given time; tells whether it holds. */
	public static boolean until(BooleanSupplier condition, long millis) throws InterruptedException {
		for (long t = 0; t < millis && !condition.getAsBoolean(); t += 100)
			run(100);
		return condition.getAsBoolean();
	}

	/** Lets the app's threads and the main looper run for the given time. */
	public static void run(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 50) {
			Thread.sleep(50);
			// Main-looper messages run only inside these steps, 50 ms of looper time each, while
			// the app's own threads run during the real sleep. On a device the main looper runs by
			// itself.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
		}
	}

	public static void screenshot(Activity activity, File file) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file.getAbsolutePath());
	}
}
