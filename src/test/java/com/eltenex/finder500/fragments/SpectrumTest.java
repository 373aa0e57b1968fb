/*
 * Drives the spectrum screen and Sat ID end to end: startSpectrum pairs a StandInMeter, resets
 * preferences, optionally stores a satellite transponder, launches and connects, taps Spectrum and
 * waits for the first spectrum request and frame. Tests act through buttons and their list dialogs
 * (choose), synthetic touches (touch, drag) and menu items. They then check the meter's last
 * command bytes, texts, the device's spectrum state and pixels of the drawn view. Two private
 * fields, the activity's menu and the beeper's AudioTrack, are read by reflection. The @After hook
 * uses the fields set in startSpectrum to switch the meter off and wait for device mode 3 before
 * closing.
 */
package com.eltenex.finder500.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.eltenex.R;
import com.eltenex.base.DvbSystem;
import com.eltenex.base.Fec;
import com.eltenex.base.Polarization;
import com.eltenex.base.Transponder;
import com.eltenex.finder500.MainActivity;
import com.eltenex.finder500.base.Converter;
import com.eltenex.finder500.base.DrhdDevice;
import com.eltenex.finder500.base.SpectrumCalculator;
import com.eltenex.finder500.base.SpectrumInfo;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.standin.AppStart;
import com.eltenex.standin.StandInMeter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Spectrum mode (16) and Sat ID (19), started from the start menu with the stand-in meter connected. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
public class SpectrumTest {
	private StandInMeter meter;
	private MainActivity activity;
	private DrhdDevice device;

	/**
	 * The activity stays resumed after the test; it must lose the meter now, not while the next
	 * test runs, when it would store its settings into that test's preferences.
	 */
	@After
	public void switchOffTheMeter() throws Exception {
		if (meter != null) meter.switchOff();
		if (device != null) await(() -> device.getMode() == 3);
		AppStart.close();
	}

	/** Connects and opens Spectrum; a transponder given is stored as the editor stores its choice. */
	private void startSpectrum(Transponder chosen) throws Exception {
		meter = StandInMeter.pair();
		AppStart.freshPreferences();
		PreferenceHelper.getInstance().setLastUpdateCheck(System.currentTimeMillis());
		// Here the transponder is stored before launch, through a base port for WM_SAT; with null
		// nothing is stored.
		if (chosen != null) DrhdDevice.createBasePort(Constants.WorkMode.WM_SAT).storeTransponder(chosen);
		activity = AppStart.launch();
		AppStart.connect(activity, meter);
		activity.findViewById(R.id.sqbt_sat_spectrum).performClick();
		// Read after tapping Spectrum, because the await below polls its levels.
		device = activity.getDrhdDevice();
		// Masking byte 1 with 0xF0 accepts both the 0x64 and 0x65 requests seen later; a first
		// level above 0 shows that a spectrum frame has been taken.
		await(() -> (last()[1] & 0xF0) == 0x60 && device.getSpectrumInfo().getLevels().get(0) > 0);
	}

	private static Transponder chosenTransponder() {
		// The same satellite transponder the measures tests use: IF 1318, 27500 kS/s, with the FEC
		// shown as 3/4.
		return new Transponder(1318, 27500, Polarization.H, Fec.from(2), DvbSystem.S);
	}

	/** Lets the app run until the condition holds (at most 10 s: the CPU may be shared). */
	private static void await(BooleanSupplier condition) throws Exception {
		AppStart.until(condition, 10000);
	}

	private byte[] last() {
		List<byte[]> commands = meter.getCommands();
		return commands.isEmpty() ? new byte[8] : commands.get(commands.size() - 1);
	}

	private Menu menu() {
		// MainActivity keeps its menu in a private field named menu. Reflection failures become
		// IllegalStateException, so this method can be called inside BooleanSupplier lambdas,
		// which cannot throw checked exceptions.
		try {
			Field menu = MainActivity.class.getDeclaredField("menu");
			menu.setAccessible(true);
			return (Menu) menu.get(activity);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Opens the list dialog behind a button and taps the row with the label. */
	private void choose(int button, String label) throws Exception {
		activity.findViewById(button).performClick();
		// 200 ms lets the dialog show before ShadowDialog.getLatestDialog is read.
		AppStart.run(200);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// An AlertDialog built with a list exposes it through getListView; any other dialog is
		// searched for R.id.listView in its own layout.
		ListView list = dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null
				? ((AlertDialog) dialog).getListView() : dialog.findViewById(R.id.listView);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A row matches only when its adapter item equals the label string, for example "SD:
			// 600" or "70".
			if (label.equals(list.getAdapter().getItem(i))) {
				// The row's position is passed both as position and as id.
				list.performItemClick(list.getChildAt(i), i, i);
				AppStart.run(300);
				return;
			}
		}
		// Reached only when no row matched; the message names the missing label.
		fail("no row " + label);
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, with meta state 0. For moves, addBatch adds one
		// history sample at the same point, with pressure 1 and size 1.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		// the spectrum view takes only moves that carry history
		if (action == MotionEvent.ACTION_MOVE) event.addBatch(now, x, y, 1, 1, 0);
		view.dispatchTouchEvent(event);
	}

	/** A finger drag: the first move classes the drag (after 10 ms), the second acts on it. */
	private static void drag(View view, float x0, float y0, float x1, float y1) throws Exception {
		touch(view, MotionEvent.ACTION_DOWN, x0, y0);
		Thread.sleep(20);
		// The first move goes to the midpoint: a drag from x 100 to 300 passes through 200 before
		// it ends at 300.
		touch(view, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
		touch(view, MotionEvent.ACTION_MOVE, x1, y1);
		touch(view, MotionEvent.ACTION_UP, x1, y1);
		// 300 ms lets the app act on the drag before the caller checks anything.
		AppStart.run(300);
	}

	private static int yellowPixels(Bitmap bitmap, int x) {
		int count = 0;
		for (int y = 0; y < bitmap.getHeight(); y++) {
			// The count over the whole column x gives the drawn height in pixels at that column.
			int pixel = bitmap.getPixel(x, y);
			// spectrum bars are yellow, the min trace below them amber
			if (Color.red(pixel) > 200 && Color.green(pixel) > 150 && Color.blue(pixel) < 100) count++;
		}
		return count;
	}

	@Test
	public void spectrumFramesFromTheMeterAreDrawn() throws Exception {
		startSpectrum(null);
		// span 1200 from 950 MHz in 300 bins: the stand-in's carrier at 1318 MHz is bin 92, 1250 MHz is noise
		List<Float> levels = device.getSpectrumInfo().getLevels();
		await(() -> levels.get(92) > 0.6f);
		// Byte 1 is 0x64 for this span; the span test shows narrow spans using 0x65.
		assertEquals(0x64, last()[1] & 0xFF);
		assertEquals(0.73f, levels.get(92), 0.03f);
		assertEquals(0.175f, levels.get(75), 0.025f);
		View view = activity.findViewById(R.id.SpectrumArea);
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		float binWidth = view.getWidth() / 300f;
		// Columns are sampled at bin centres: with a width of 1080 pixels there are 3.6 pixels a
		// bin, so bin 92 is read at x 333.
		int carrier = yellowPixels(bitmap, (int) (92.5f * binWidth));
		int noise = yellowPixels(bitmap, (int) (75.5f * binWidth));
		// bar heights in proportion to the averaged levels
		List<Float> average = device.getSpectrumInfo().getAvgLevels();
		assertTrue(noise > 20);
		// The bars follow the averaged levels, so the ratio of pixel heights is compared with the
		// ratio from getAvgLevels. Requiring more than 20 noise pixels keeps that ratio from
		// swinging on a tiny denominator.
		assertEquals(average.get(92) / average.get(75), carrier / (float) noise, 0.8f);
	}

	@Test
	public void draggingMovesTheCursorAndTheLeftEdgeTheReferenceLevel() throws Exception {
		startSpectrum(null);
		View view = activity.findViewById(R.id.SpectrumArea);
		float width = view.getWidth(), height = view.getHeight();
		// The target x maps 1421 MHz onto 950..2150: (1421 - 950) / 1200 puts it at 0.3925 of the
		// width, and the cursor IF must land within 5 MHz of it.
		drag(view, width / 2, height / 2, width * (1421 - 950) / 1200f, height / 2);
		assertEquals(1421, device.getBasePort().getIntermediateFreq(), 5);

		int refLevel = device.getSpectrumInfo().getRefLevel();
		// A drag down by a fifth of the height near the left edge, at x width / 24, raises the
		// reference level by 10.
		drag(view, width / 24, height / 4, width / 24, height / 4 + height / 5);
		assertEquals(refLevel + 10, device.getSpectrumInfo().getRefLevel());
		assertEquals("Ref.L:" + (refLevel + 10), text(R.id.btnRefl));
		// mode 6 requests carry (110 - ref) / 5
		await(() -> (last()[2] & 0x1F) == (110 - refLevel - 10) / 5);
		// For example, a reference of 70 gives (110 - 70) / 5 = 8 in the low five bits of byte 2.
		assertEquals((110 - refLevel - 10) / 5, last()[2] & 0x1F);

		// a double tap starts the automatic level: the stand-in's flat spectrum lowers it
		touch(view, MotionEvent.ACTION_DOWN, width / 2, height / 2);
		// The sequence is down, up, down: the second down, with no up after it, completes the
		// double tap.
		touch(view, MotionEvent.ACTION_UP, width / 2, height / 2);
		touch(view, MotionEvent.ACTION_DOWN, width / 2, height / 2);
		await(() -> device.getSpectrumInfo().getRefLevel() != refLevel + 10);
		assertEquals(activity.getString(R.string.agc_is_working), ShadowToast.getTextOfLatestToast());
		// The automatic level settles 5 below the value set by the drag.
		assertEquals(refLevel + 5, device.getSpectrumInfo().getRefLevel());
	}

	@Test
	public void cursorDraggedPastTheEdgeOfAReversedBandStopsAtThatEdge() throws Exception {
		AppStart.freshPreferences();
		PreferenceHelper.getInstance().setSatConverter(Converter.createBandDescriptor(5150, 0, 950, 2150, 0)); // C band
		startSpectrum(null);
		choose(R.id.btnSpan, "SD: 600");
		// frame 1250..1850 around the cursor at 1550; reversed, its right edge is 1250 MHz
		View view = activity.findViewById(R.id.SpectrumArea);
		// The drag ends at 1.2 times the width, past the view's right edge; the cursor then sits
		// at exactly 1250, the reversed frame's right edge.
		drag(view, view.getWidth() / 2f, view.getHeight() / 2f, view.getWidth() * 1.2f, view.getHeight() / 2f);
		assertEquals(1250, device.getBasePort().getIntermediateFreq(), 0);
	}

	@Test
	public void referenceLevelChoiceGoesIntoTheRequests() throws Exception {
		startSpectrum(null);
		// The row label is "70", and the button then reads Ref.L:70.
		choose(R.id.btnRefl, "70");
		assertEquals("Ref.L:70", text(R.id.btnRefl));
		await(() -> (last()[2] & 0x1F) == (110 - 70) / 5);
		assertEquals(0x64, last()[1] & 0xFF);
		assertEquals((110 - 70) / 5, last()[2] & 0x1F);
	}

	private static int frameStart(byte[] request) {
		// A 13-bit value, with the low five bits of byte 3 as its high part and byte 4 as its low
		// part. For example 1250 is 0x4E2, so byte 3 holds 0x04 under the span code and byte 4
		// holds 0xE2.
		return (request[3] & 0x1F) << 8 | request[4] & 0xFF;
	}

	@Test
	public void spanChoiceSetsTheRequestedFrame() throws Exception {
		startSpectrum(null);
		choose(R.id.btnSpan, "SD: 600");
		assertEquals("SP:600MHz", text(R.id.btnSpan));
		// frame 1250..1850 around the cursor at 1550, span code 5
		await(() -> frameStart(last()) == 1250);
		assertEquals(0x64, last()[1] & 0xFF);
		// The span code sits in the top three bits of byte 3; with code 5 and start 1250, byte 3
		// is 0xA4.
		assertEquals(5, (last()[3] & 0xE0) >> 5);
		// For span 600 the field carries the frame's start, 1550 - 300 = 1250.
		assertEquals(1250, frameStart(last()));
		// narrow spans ask for the centre with the high span-code bit in byte 1
		choose(R.id.btnSpan, "HD: 72");
		// For HD: 72 the same field carries the cursor itself, 1550, rather than a start.
		await(() -> frameStart(last()) == 1550);
		assertEquals(0x65, last()[1] & 0xFF);
		assertEquals(1550, frameStart(last()));
	}

	@Test
	public void powerChoiceIsSentAndShown() throws Exception {
		startSpectrum(null);
		choose(R.id.btnPower, "18V");
		assertEquals("LNB: 18V", text(R.id.btnPower));
		await(() -> activity.getActionBar().getSubtitle().toString().startsWith("LNB:18.0V"));
		// Choosing 18V puts 4 in the top three bits of byte 2.
		assertEquals(4, (last()[2] & 0xE0) >> 5);
		assertTrue(activity.getActionBar().getSubtitle().toString().startsWith("LNB:18.0V"));
	}

	@Test
	public void indicatorTapSwitchesBetweenPowerAndSnrOnlyWhenReadyForLock() throws Exception {
		// With a transponder stored, the indicator starts on power, and a tap turns it to SNR.
		startSpectrum(chosenTransponder());
		assertEquals(activity.getString(R.string.mf_pwr_title), text(R.id.tvMainTitle));
		activity.findViewById(R.id.clMainIndicator).performClick();
		assertEquals(activity.getString(R.string.mf_snr_title), text(R.id.tvMainTitle));
		// retuning by the cursor forgets the symbol rate: power only
		View view = activity.findViewById(R.id.SpectrumArea);
		// A drag to a third of the width retunes; afterwards the title stays on power, even after
		// another tap.
		drag(view, view.getWidth() / 2f, view.getHeight() / 2f, view.getWidth() / 3f, view.getHeight() / 2f);
		assertEquals(activity.getString(R.string.mf_pwr_title), text(R.id.tvMainTitle));
		activity.findViewById(R.id.clMainIndicator).performClick();
		assertEquals(activity.getString(R.string.mf_pwr_title), text(R.id.tvMainTitle));
	}

	@Test
	public void satIdShowsThePositionFromTheDescriptor() throws Exception {
		startSpectrum(null);
		activity.findViewById(R.id.btnSatID).performClick();
		// blind scan (mode 4) at the strongest carrier
		await(() -> "19.2".equals(text(R.id.tvPosition)));
		// While Sat ID runs, requests carry 0x44 in byte 1.
		assertEquals(0x44, last()[1] & 0xFF);
		assertTrue(device.isSatId());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rlPosition).getVisibility());
		assertEquals("E", text(R.id.tvEW));
		assertEquals("Stand-in (Services: 2)", text(R.id.services));
		// Back ends Sat ID and hides the position panel.
		activity.onBackPressed();
		AppStart.run(300);
		assertFalse(device.isSatId());
		assertEquals(View.GONE, activity.findViewById(R.id.rlPosition).getVisibility());

		activity.findViewById(R.id.btnSatID).performClick();
		await(() -> "19.2".equals(text(R.id.tvPosition)));
		// A tap on the position panel also ends Sat ID, and requests return to the spectrum type
		// 0x64.
		activity.findViewById(R.id.rlPosition).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.rlPosition).getVisibility());
		await(() -> (last()[1] & 0xFF) == 0x64);
		assertFalse(device.isSatId());
	}

	@Test
	public void beepFollowsTheMenuItemAndStopsOutsideSpectrum() throws Exception {
		startSpectrum(null);
		// The beeper's private AudioTrack field, named track, is read once; that same object is
		// then checked for play state and rate.
		Field trackField = activity.getBeeper().getClass().getDeclaredField("track");
		trackField.setAccessible(true);
		AudioTrack track = (AudioTrack) trackField.get(activity.getBeeper());
		// The beep menu item turns the device's sound flag on and starts the track playing.
		shadowOf(activity).clickMenuItem(R.id.beep);
		AppStart.run(300);
		assertTrue(device.isSound());
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
		// pitch from the spectrum's peak over its floor: (0.74 - 0.17) * 255 gives about 15 kHz,
		// once this spectrum's frames have reached the beeper (the Beeper is one per process)
		AppStart.until(() -> Math.abs(track.getPlaybackRate() - 15000) <= 1500, 3000);
		assertEquals(15000, track.getPlaybackRate(), 1500);
		// Back leaves spectrum; the track is then paused rather than stopped, and the sound flag
		// is cleared.
		activity.onBackPressed();
		AppStart.run(300);
		assertFalse(device.isSound());
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.getPlayState());
	}

	@Test
	public void measuresMenuOnlyWhenReadyForLockAndBackToTheStartMenu() throws Exception {
		startSpectrum(chosenTransponder());
		// The measures item shows only once the stored transponder leaves the spectrum ready for
		// lock, so its visibility is awaited.
		await(() -> menu().findItem(R.id.measures).isVisible());
		assertTrue(menu().findItem(R.id.measures).isVisible());
		shadowOf(activity).clickMenuItem(R.id.measures);
		// Measures sends the DVB-S measures request, type 0x08, as in the measures tests.
		await(() -> (last()[1] & 0xFF) == 0x08);
		assertEquals(0x08, last()[1] & 0xFF);
		// Spectrum is reopened from the menu, and a drag then retunes away from the transponder,
		// which hides the measures item.
		shadowOf(activity).clickMenuItem(R.id.spectrum);
		AppStart.run(300);
		View view = activity.findViewById(R.id.SpectrumArea);
		drag(view, view.getWidth() / 2f, view.getHeight() / 2f, view.getWidth() / 3f, view.getHeight() / 2f);
		assertFalse(menu().findItem(R.id.measures).isVisible());
		activity.onBackPressed();
		// Back from spectrum leads to requests of type 0x30 and to the start menu, whose Spectrum
		// button is visible.
		await(() -> (last()[1] & 0xFF) == 0x30);
		assertEquals(0x30, last()[1] & 0xFF);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.sqbt_sat_spectrum).getVisibility());
	}

	@Test
	public void snOfAChannelCutOffAtAnEdgeOfTheStripTakesTheNoiseOnTheOtherSide() throws Exception {
		// the whole band, 950..2150 MHz at 4 MHz a bin: 27.5 MBd channels at 960 and 2135 reach past its ends
		startSpectrum(new Transponder(960, 27500, Polarization.H, Fec.from(2), DvbSystem.S));
		// calculator is read once and reused for both frequencies.
		SpectrumCalculator calculator = device.getSpectrumCalculator();
		for (int frequency : new int[]{960, 2135}) {
			// setTransponder retunes directly; 1000 ms lets the strip and the S/N follow before
			// the checks.
			device.setTransponder(new Transponder(frequency, 27500, Polarization.H, Fec.from(2), DvbSystem.S));
			AppStart.run(1000);
			assertEquals(frequency, device.getBasePort().getRoundIntermediateFreq());
			// The strip still spans the whole band, 950 to 2150, at both 960 and 2135.
			assertEquals(950, calculator.getMinFrequency());
			assertEquals(2150, calculator.getMaxFrequency());
			await(() -> calculator.getMiSN().isValid());
			assertTrue(calculator.getMiSN().isValid());
			// The channel's average is compared with the noise minimum to within 0.5.
			assertEquals(calculator.getSignalAvg(), calculator.getNoiseMin(), 0.5f);
		}
	}

	@Test
	public void spectrumFrameOfAPowerModeIsTakenOnce() throws Exception {
		// No meter is paired here: frames go straight into dispatchPacket, and since meter and
		// device stay null, the @After hook skips switchOff and the mode wait.
		AppStart.freshPreferences();
		activity = AppStart.launch();
		SpectrumInfo info = activity.getDrhdDevice().getSpectrumInfo();
		// With an MMA of 2, each frame moves the average half way to its levels.
		info.setMma(2);
		// The frame has header 0xFE, type 0x20 and all other bytes 0, so the twelve warm-up frames
		// carry zero levels.
		byte[] frame = new byte[104];
		frame[0] = (byte) 0xFE;
		frame[1] = 0x20;
		// after the warm-up each frame (type 0x20, power mode 0) moves the average half way to its levels
		for (int i = 0; i < 12; i++) activity.getDrhdDevice().dispatchPacket(frame);
		// Bytes 2 to 101, a hundred level bytes, become 254.
		Arrays.fill(frame, 2, 102, (byte) 254);
		activity.getDrhdDevice().dispatchPacket(frame);
		// Half way from 0 gives 0.5, so 254 reads as a level of 1; a frame counted twice would
		// give 0.75, moving from 0 to 0.5 and then to 0.75.
		assertEquals(0.5f, info.getAvgLevels().get(0), 1e-6f);
	}
}
