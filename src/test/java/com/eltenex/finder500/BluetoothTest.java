/*
 * Robolectric tests of the meter link: enabling Bluetooth, connecting through the device list or
 * the stored address, and what the start menu shows once connected. They also cover self-test and
 * battery errors, firmware updates, dropped links, link quality, the packet log and the block
 * upload that BluetoothService runs. Most tests pair a StandInMeter, start MainActivity through
 * AppStart and wait on a condition with await, which fails the test when the time runs out. The
 * upload test drives BluetoothService directly over a shadow socket: answer feeds the receiver's
 * bytes in and reads back what the app sends.
 */
package com.eltenex.finder500;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.eltenex.R;
import com.eltenex.finder500.base.CRC8;
import com.eltenex.finder500.base.InfoMessageManager;
import com.eltenex.finder500.base.PacketLogger;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.standin.AppStart;
import com.eltenex.standin.StandInMeter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

	@After
	public void close() {
		AppStart.close();
	}

	/** The app started as a user starts it, with no update check due. */
	private static MainActivity start() {
		AppStart.freshPreferences();
		// Stamping the check as just done keeps an update dialog from appearing over the tests.
		PreferenceHelper.getInstance().setLastUpdateCheck(System.currentTimeMillis());
		return AppStart.launch();
	}

	private static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
		// await takes seconds while AppStart.until takes milliseconds, so 4 becomes 4000.
		assertTrue(AppStart.until(condition, seconds * 1000L));
	}

	private static boolean visible(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String subtitle(MainActivity activity) {
		// String.valueOf turns a null subtitle into "null" instead of throwing.
		return String.valueOf(activity.getActionBar().getSubtitle());
	}

	@Test
	public void bluetoothOffAsksToTurnItOn() throws Exception {
		StandInMeter.pair();
		// Bluetooth is off before the start, so the app must ask the system to enable it.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		MainActivity activity = start();
		Intent request = shadowOf(activity).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
		// Declining the request makes the app show this toast and finish.
		assertEquals("Bluetooth was not enabled", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());

		AppStart.close();
		// The second start is built directly rather than through AppStart.launch, and its first
		// started activity is taken as the new enable request.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		try {
			request = shadowOf(controller.get()).getNextStartedActivity();
			// The system asks over the app, which pauses, turns Bluetooth on, answers, and resumes it.
			controller.pause();
			shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
			shadowOf(controller.get()).receiveResult(request, Activity.RESULT_OK, null);
			controller.resume();
			// The link service is there: Connect stops it and opens the device list.
			controller.get().findViewById(R.id.btconnect).performClick();
			assertEquals(DeviceListActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
		} finally {
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void connectThroughTheDeviceListShowsTheMeter() throws Exception {
		StandInMeter meter = StandInMeter.pair();
		AppStart.freshPreferences();
		PreferenceHelper.getInstance().setMacAddress(StandInMeter.ADDRESS);
		// Auto-connect off (its switch in the logging settings), so only Connect links.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("mac_autoconnect", false).commit();
		MainActivity activity = start();
		assertFalse(visible(activity, R.id.ll_sat_spectrum));
		DeviceListActivity list = AppStart.pickMeter(activity);
		ListView devices = list.findViewById(R.id.lvPairedDevices);
		assertEquals(StandInMeter.NAME + "\n" + StandInMeter.ADDRESS, devices.getItemAtPosition(0));
		// The paired meter is the only row, and row 0 is the checked one.
		assertEquals(0, devices.getCheckedItemPosition());

		await(() -> visible(activity, R.id.ll_sat_signal), 4);
		assertEquals("Finder", String.valueOf(activity.getActionBar().getTitle()));
		// Once connected, the title shows the app and the subtitle shows the meter's supply
		// reading.
		assertEquals("DC:12.0V", subtitle(activity));
		assertFalse(visible(activity, R.id.btconnect));
		assertTrue(visible(activity, R.id.ll_sat_spectrum) && visible(activity, R.id.ll_reports));
		// The start menu's service command, its checksum the standard CRC-8 ("123456789" -> F4).
		await(() -> !meter.getCommands().isEmpty(), 1);
		// The first command the meter receives after connecting is compared byte for byte.
		assertArrayEquals(new byte[]{0x3D, 0x30, 0x00, (byte) 0x89}, meter.getCommands().get(0));
		assertEquals(0xF4, CRC8.compute("0123456789".getBytes(), 1, 9));
	}

	@Test
	public void resumeConnectsToTheStoredMeter() throws Exception {
		StandInMeter meter = StandInMeter.pair();
		AppStart.freshPreferences();
		PreferenceHelper.getInstance().setMacAddress(StandInMeter.ADDRESS);
		// With the address stored and auto-connect left at its default, starting the app links to
		// the meter without the device list.
		MainActivity activity = start();
		await(() -> visible(activity, R.id.ll_sat_signal), 4);
		assertTrue(meter.isConnected());
	}

	@Test
	public void selfTestErrorDropsTheLinkAndFlatBatteryIsShown() throws Exception {
		StandInMeter meter = StandInMeter.pair();
		// The meter runs on a low battery with no supply and reports a self-test error. The app
		// shows the battery warning and raises the "errorMsg" fragment, and 200 ms later it has
		// dropped the link and hidden the spectrum tile.
		meter.setSupplyVolts(0);
		meter.setBatteryMillivolts(6000);
		meter.setTestResults(0x07);
		MainActivity activity = start();
		AppStart.pickMeter(activity);
		TextView infoBar = activity.findViewById(R.id.imm);
		await(() -> "Battery discharged".contentEquals(infoBar.getText()), 4);
		await(() -> activity.getSupportFragmentManager().findFragmentByTag("errorMsg") != null, 3);
		AppStart.run(200);
		assertFalse(meter.isConnected());
		assertEquals("Not connected", subtitle(activity));
		assertFalse(visible(activity, R.id.ll_sat_spectrum));
	}

	@Test
	public void infoTextComesBackWhenAnErrorMessageEnds() throws Exception {
		MainActivity activity = start();
		InfoMessageManager bar = activity.findViewById(R.id.imm);
		// Both the app's own InfoMessageManager and the one in com.eltenex.base are checked the
		// same way: each listener puts the info text back once the error message ends.
		com.eltenex.base.InfoMessageManager plain = new com.eltenex.base.InfoMessageManager(activity);
		bar.setInfoMessageManagerListener(() -> bar.setInfoMessage("LNB 13V"));
		plain.setInfoMessageManagerListener(() -> plain.setInfoMessage("LNB 13V"));
		bar.setErrorMessage(R.string.battery_discharged, 0);
		plain.setErrorMessage(R.string.battery_discharged, 0);
		await(() -> "LNB 13V".contentEquals(bar.getText()) && "LNB 13V".contentEquals(plain.getText()), 2);
	}

	@Test
	public void olderFirmwareIsUpdated() throws Exception {
		StandInMeter meter = StandInMeter.pair();
		// Versions 134 and 42 count as older than the bundled drhd_134_43_0 image, so an update is
		// started.
		meter.setVersions(134, 42);
		meter.setSupplyVolts(0);
		MainActivity activity = start();
		AppStart.pickMeter(activity);
		// On battery the app waits for the power supply, and the warning goes when it is plugged in.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 4);
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Plug in the meter's power supply to update its firmware", shadowOf(warning).getMessage().toString());
		// Plugging in 12 V closes the warning. The progress fragment, the received image, the
		// completion toast and the dropped link then follow in that order.
		meter.setSupplyVolts(12);
		await(() -> !warning.isShowing(), 2);
		await(() -> activity.getSupportFragmentManager().findFragmentByTag("progress") != null, 4);
		await(() -> meter.getReceivedFirmware() != null, 8);
		await(() -> "Firmware update complete".equals(ShadowToast.getTextOfLatestToast()), 2);
		assertFalse(meter.isConnected());
		assertTrue(visible(activity, R.id.btconnect));

		byte[] sent = meter.getReceivedFirmware();
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("bin/drhd_134_43_0.bin")) {
			byte[] file = in.readAllBytes();
			assertArrayEquals(file, Arrays.copyOf(sent, file.length));
			// Every byte after the file's own length must be 0x1A padding.
			for (int i = file.length; i < sent.length; i++)
				assertEquals(0x1A, sent[i]);
		}
	}

	@Test
	public void lostOrUnreachableMeterLeavesTheStartMenu() throws Exception {
		StandInMeter meter = StandInMeter.pair();
		MainActivity activity = start();
		AppStart.pickMeter(activity);
		await(() -> visible(activity, R.id.ll_sat_spectrum), 4);
		activity.findViewById(R.id.sqbt_sat_spectrum).performClick();
		AppStart.run(100);
		// After the spectrum tile the mode is 16. When the meter goes off, the mode must change to
		// 22 within three seconds and the start menu shows Connect again.
		assertEquals(16, activity.getMode());

		meter.switchOff();
		await(() -> activity.getMode() == 22, 3);
		assertTrue(visible(activity, R.id.btconnect));
		assertEquals("Not connected", subtitle(activity));

		AppStart.pickMeter(activity);
		// With the meter off a new pick fails, and the toast names the address.
		await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Unable to connect"), 3);
		assertEquals("Unable to connect to " + StandInMeter.ADDRESS, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void linkQualityRecoversOnceItsErrorsAreOlderThanFiveSeconds() throws Exception {
		StandInMeter meter = StandInMeter.pair();
		MainActivity activity = start();
		AppStart.connect(activity, meter);
		Bundle error = new Bundle();
		error.putInt("err_pc", 1);
		// One packet error dispatched to the activity pulls the link quality below 100%.
		activity.dispatchPacket(error);
		assertFalse(activity.getDrhdDevice().getLnbInfoString().endsWith(" BTQ:100%"));
		// then only good frames (hardware info, one a second)
		AppStart.run(6000);
		// After 6000 ms no error is recent enough to count, so the quality is back at 100%.
		assertTrue(activity.getDrhdDevice().getLnbInfoString().endsWith(" BTQ:100%"));
	}

	@Test
	public void connectingAgainWhileAConnectIsUnderWayEndsConnected() throws Exception {
		StandInMeter meter = StandInMeter.pair();
		BluetoothService service = new BluetoothService(new Handler(Looper.getMainLooper()));
		try {
			service.connect(meter.getDevice());
			// The second connect comes while the first is still under way; two seconds later the
			// service must be connected, with the meter linked.
			service.connect(meter.getDevice());
			AppStart.run(2000);
			assertEquals(BluetoothService.STATE_CONNECTED, service.getState());
			assertTrue(meter.isConnected());
		} finally {
			service.stop();
		}
	}

	@Test
	public void packetLogThatCannotBeCreatedLeavesRecordingOff() {
		// The Download folder is absent from the test's storage, so the log file can't be created.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "Download").exists());
		PacketLogger logger = new PacketLogger(new Handler(Looper.getMainLooper()));
		logger.startRecording();
		assertFalse(logger.isActive());
	}

	/**
	 * Sends the receiver's answer, again each second while the app sends nothing (as the meter does:
	 * the app's frame reader may take one byte meant for the upload), then returns up to n bytes the
	 * app sent within two seconds.
	 */
	private static byte[] answer(OutputStream toApp, InputStream fromApp, int answer, int n) throws Exception {
		// Polls in 100 ms steps for up to 5000 ms. At t = 0, 1000, 2000 and so on the answer is
		// written again, so at most five copies go out before the app replies.
		for (int t = 0; t < 5000 && fromApp.available() == 0; t += 100) {
			if (t % 1000 == 0) {
				toApp.write(answer);
				toApp.flush();
			}
			AppStart.run(100);
		}
		byte[] bytes = new byte[n];
		int got = 0;
		// Then collects up to n bytes for about 2000 ms, reading only what is available so that
		// read never blocks. Fewer bytes come back when the app sends less.
		for (int t = 0; got < n && t < 2000; t += 10) {
			if (fromApp.available() > 0) got += fromApp.read(bytes, got, Math.min(n - got, fromApp.available()));
			else Thread.sleep(10);
		}
		return Arrays.copyOf(bytes, got);
	}

	@Test
	public void uploadGivesACrcReceiverItsBlocksResendsARejectedOneAndRunsAgain() throws Exception {
		List<Integer> ends = new ArrayList<>();
		BluetoothService service = new BluetoothService(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Only messages with what 8 are recorded, one arg1 for each finished upload.
				if (msg.what == 8) ends.add(msg.arg1);
			}
		});
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		ShadowBluetoothSocket link = Shadow.extract(socket);
		OutputStream toApp = link.getInputStreamFeeder();
		InputStream fromApp = link.getOutputStreamSink();
		service.connected(socket, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(StandInMeter.ADDRESS));
		byte[] data = new byte[200];
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
		File file = File.createTempFile("firmware", ".bin");
		Files.write(file.toPath(), data);
		// The 200 data bytes pad with 0x1A to 256, which makes two 128-byte blocks.
		byte[] padded = Arrays.copyOf(data, 256);
		Arrays.fill(padded, 200, 256, (byte) 0x1A);
		try {
			// two uploads on one link, each asked for with 'C' (CRC-16 blocks), the first block once rejected
			for (int upload = 1; upload <= 2; upload++) {
				service.sendFile(new FileInputStream(file));
				for (int block = 1; block <= 2; block++) {
					// The first block is asked for with 'C' and the second with 0x06 once the
					// first is accepted. Each block is 133 bytes: 1, the block number, its
					// complement, 128 data bytes and two CRC bytes.
					byte[] sent = answer(toApp, fromApp, block == 1 ? 'C' : 0x06, 133);
					assertEquals(133, sent.length);
					assertArrayEquals(new byte[]{1, (byte) block, (byte) ~block}, Arrays.copyOf(sent, 3));
					// Example: block 2 carries padded[128..256), which is data bytes 128..199
					// followed by 56 bytes of 0x1A.
					assertArrayEquals(Arrays.copyOfRange(padded, 128 * block - 128, 128 * block), Arrays.copyOfRange(sent, 3, 131));
					int crc = 0;
					// CRC-16 over the 128 data bytes, starting from 0. Each byte is XORed into the
					// high byte, followed by eight shifts, with 0x1021 XORed in whenever the top
					// bit was set. The result is compared with the two trailing bytes, high byte
					// first.
					for (int i = 3; i < 131; i++) {
						crc ^= (sent[i] & 0xFF) << 8;
						for (int k = 0; k < 8; k++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
					}
					assertEquals(crc & 0xFFFF, (sent[131] & 0xFF) << 8 | sent[132] & 0xFF);
					// Answering 0x15 to block 1 must bring back the identical 133 bytes.
					if (block == 1) assertArrayEquals(sent, answer(toApp, fromApp, 0x15, 133));
				}
				// Once block 2 is acknowledged, the app sends the single byte 0x04.
				assertArrayEquals(new byte[]{0x04}, answer(toApp, fromApp, 0x06, 1));
				// 0x06 is fed once a second, for up to five seconds, until this upload's end
				// message arrives.
				for (int t = 0; t < 5 && ends.size() < upload; t++) {
					toApp.write(0x06);
					toApp.flush();
					AppStart.run(1000);
				}
				// Each upload ends with arg1 0, giving [0] after the first and [0, 0] after the
				// second on the same link.
				assertEquals(List.of(0, 0).subList(0, upload), ends);
			}
		} finally {
			service.stop();
		}
	}
}
