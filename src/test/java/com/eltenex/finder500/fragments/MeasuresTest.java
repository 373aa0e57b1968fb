/*
 * Drives the signal screens end to end: startSignal pairs a StandInMeter, resets preferences,
 * launches MainActivity and connects, then signal stores a transponder or multiplex through a base
 * port, taps Signal and waits for carrier lock, FEC, two SDT descriptors and a numeric miv1. Tests
 * then read the meter's last command bytes through last, view texts, MeasureItemView values and
 * the device's SignalInfo. Some feed FloatMeasureItem, SdsDescriptor, SdtDescriptor or
 * dispatchPacket with hand-built values. The fields set in startSignal are shared with the @After
 * hook, which switches the meter off and waits for device mode 3 before AppStart.close.
 */
package com.eltenex.finder500.fragments;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.eltenex.R;
import com.eltenex.base.BaseTransponder;
import com.eltenex.base.DvbSystem;
import com.eltenex.base.Fec;
import com.eltenex.base.Multiplex;
import com.eltenex.base.Polarization;
import com.eltenex.base.Transponder;
import com.eltenex.finder500.MainActivity;
import com.eltenex.finder500.base.DrhdDevice;
import com.eltenex.finder500.base.SdsDescriptor;
import com.eltenex.finder500.base.SdtDescriptor;
import com.eltenex.finder500.base.measures.FloatMeasureItem;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.finder500.views.MeasureItemView;
import com.eltenex.standin.AppStart;
import com.eltenex.standin.StandInMeter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Measures (18), constellation (17) and the NIT/SDT panel, from the start menu's Signal with the stand-in meter. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
public class MeasuresTest {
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
		// The wait goes through await, so AppStart.close runs only once the device's mode reads 3.
		if (device != null) await(() -> device.getMode() == 3);
		AppStart.close();
	}

	/** Stores the transponder as the editor does, connects, opens Signal and waits for lock, measures and services. */
	private void startSignal(Constants.WorkMode workMode, BaseTransponder chosen) throws Exception {
		meter = StandInMeter.pair();
		// Preferences are reset after pairing and written before launch, so the work mode and
		// update-check time are already in place when the activity starts.
		AppStart.freshPreferences();
		PreferenceHelper.getInstance().setLastUpdateCheck(System.currentTimeMillis());
		PreferenceHelper.getInstance().setWorkingMode(workMode);
		activity = AppStart.launch();
		AppStart.connect(activity, meter);
		// signal's lock conditions use device, so it must be read before the first call.
		device = activity.getDrhdDevice();
		signal(workMode, chosen);
	}

	private void signal(Constants.WorkMode workMode, BaseTransponder chosen) throws Exception {
		// A base port made for the given work mode stores the choice before Signal is tapped, the
		// same way the editor stores it.
		DrhdDevice.createBasePort(workMode).storeTransponder(chosen);
		activity.findViewById(R.id.sqbt_sat_signal).performClick();
		// the measures screen may not be up yet while the lock of an earlier tuning still holds
		await(() -> activity.findViewById(R.id.miv1) != null && device.isCarrierLock() && device.isFecDetected()
				&& device.getSignalInfo().getSdtDescriptors().size() == 2
				&& !"-.-".equals(((MeasureItemView) activity.findViewById(R.id.miv1)).valueToString()));
	}

	/** Lets the app run until the condition holds (at most 10 s: the CPU may be shared). */
	private static void await(BooleanSupplier condition) throws Exception {
		// The timeout is passed to AppStart.until in milliseconds.
		AppStart.until(condition, 10000);
	}

	private byte[] last() {
		List<byte[]> commands = meter.getCommands();
		// With no command recorded, eight zero bytes are returned, so reads of indexes 1 to 6 give
		// 0 and an await condition keeps polling instead of throwing.
		return commands.isEmpty() ? new byte[8] : commands.get(commands.size() - 1);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private float value(int id) {
		// Float.parseFloat throws NumberFormatException on the "-.-" shown before a reading, which
		// is why signal waits for miv1 to leave that text.
		return Float.parseFloat(((MeasureItemView) activity.findViewById(id)).valueToString());
	}

	private float topWeight() {
		// The weight of the main area in its LinearLayout; it reads 0 while the NIT/SDT panel
		// fills the screen.
		return ((LinearLayout.LayoutParams) activity.findViewById(R.id.rlMainTop).getLayoutParams()).weight;
	}

	@Test
	public void satelliteMeasuresFromTheFrames() throws Exception {
		// Fec.from(2) is the FEC that btInfo shows as 3/4 below.
		startSignal(Constants.WorkMode.WM_SAT, new Transponder(1318, 27500, Polarization.H, Fec.from(2), DvbSystem.S));
		// DVB-S measures request: IF 1318, 27500 kS/s
		assertEquals(0x08, last()[1] & 0xFF);
		// Frequency and symbol rate are big-endian 16-bit fields: 1318 is 0x0526 in bytes 3 and 4,
		// and 27500 is 0x6B6C in bytes 5 and 6.
		assertEquals(1318, (last()[3] & 0xFF) << 8 | last()[4] & 0xFF);
		assertEquals(27500, (last()[5] & 0xFF) << 8 | last()[6] & 0xFF);
		// locked: offset and the FEC of the measure frames on the transponder button
		await(() -> text(R.id.btInfo).contains("QPSK"));
		// The whole button text, offset included, is compared only once QPSK appears, so it has
		// reached its locked form.
		assertEquals("1318 (+0.400MHz) H 27500 3/4 QPSK S", text(R.id.btInfo));
		// the stand-in's C/N is 11..12 dB; the main indicator shows it
		await(() -> value(R.id.miv1) > 10.5f);
		// Read once after the await, so the range check and the formatted comparison use the same
		// reading.
		float cn = value(R.id.miv1);
		assertTrue(cn > 10.5f && cn < 12.1f);
		// tvMainValue must carry miv1 with one decimal and a dot as separator, whatever the
		// default locale.
		assertEquals(String.format(java.util.Locale.US, "%.1f", cn), text(R.id.tvMainValue));
		// link margin over the 5.5 dB DVB-S 3/4 needs; power (index 1800..1840: 74.8..73.8, shown whole)
		assertEquals(cn - 5.5f, value(R.id.miv4), 0.11f);
		// The window of 74.5 plus or minus 0.6 takes in both whole values, 74 and 75, that this
		// power range can round to.
		assertEquals(74.5f, value(R.id.miv2), 0.6f);
		// Compared as text, so the item must show exactly "0".
		assertEquals("0", ((MeasureItemView) activity.findViewById(R.id.miv6)).valueToString());
		// a tap on MER makes it the main indicator; a tap on the indicator goes on to power
		activity.findViewById(R.id.miv3).performClick();
		assertEquals(activity.getString(R.string.mf_mer_title), text(R.id.tvMainTitle));
		activity.findViewById(R.id.tvMainValue).performClick();
		assertEquals(activity.getString(R.string.mf_pwr_title), text(R.id.tvMainTitle));
		// a reading smoothed over 4 starts from its first sample, not from the bound it was reset to
		FloatMeasureItem item = new FloatMeasureItem();
		item.setMma(4);
		item.setValue(10);
		assertEquals(10, item.getValue(), 0);
		// the lost-carrier marker, twice, leaves no reading rather than an average of -Infinity
		item.setValue(-Float.MAX_VALUE);
		item.setValue(-Float.MAX_VALUE);
		assertFalse(item.isValid());
	}

	@Test
	public void constellationPointsReachTheView() throws Exception {
		startSignal(Constants.WorkMode.WM_SAT, new Transponder(1318, 27500, Polarization.H, Fec.from(2), DvbSystem.S));
		// Tapping the small constellation opens the full-screen plot; 1500 ms lets constellation
		// frames arrive before any points are read.
		activity.findViewById(R.id.constellationView3).performClick();
		AppStart.run(1500);
		// the stand-in's noise is Gaussian: now and then a point strays near the centre, where the
		// drawing is checked below to be empty; the points looked at are a set with none there
		AppStart.until(() -> device.getSignalInfo().getConstellation().getPointList().stream()
				.noneMatch(point -> Math.abs(point.x - 128) < 16 && Math.abs(point.y - 128) < 16), 3000);
		// QPSK points from the frames around (128 +-38, 128 +-38)
		List<Point> points = new ArrayList<>();
		// Points at (255, 255) are left out, and each kept point is copied, so the checks below
		// work on values fixed at this moment.
		for (Point point : device.getSignalInfo().getConstellation().getPointList())
			if (point.x != 255 || point.y != 255) points.add(new Point(point));
		// At least 80 points are required, so the mean and the quadrant counts below rest on many
		// samples.
		assertTrue(points.size() >= 80);
		int[] quadrants = new int[4];
		float distance = 0;
		for (Point point : points) {
			// This is the Manhattan distance from the centre: an ideal QPSK point at (166, 90)
			// adds 38 + 38 = 76, so the mean is checked against 2 * 38 within 6.
			distance += Math.abs(point.x - 128) + Math.abs(point.y - 128);
			// Quadrant index: x above 128 adds 1 and y above 128 adds 2, so (100, 160) counts in
			// quadrant 2; a coordinate of exactly 128 falls on the low side.
			quadrants[(point.x > 128 ? 1 : 0) + (point.y > 128 ? 2 : 0)]++;
		}
		assertEquals(2 * 38, distance / points.size(), 6);
		// Every quadrant needs more than 5 points, so a plot that fills only one or two quadrants
		// fails.
		for (int count : quadrants) assertTrue(count > 5);
		// drawn in the full-screen view (mode 17): coloured dots in each quadrant, none at the centre
		View view = activity.findViewById(R.id.measures);
		// Drawing into an ARGB_8888 bitmap of the view's own size lets pixels be counted; this
		// relies on the native graphics mode set on the class.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		int size = Math.min(view.getWidth(), view.getHeight()), cx = view.getWidth() / 2, cy = view.getHeight() / 2;
		// Maps the raw distance of 38 on the 0..255 point scale onto the plot: for a size of 720,
		// 720 * 38 / 255 = 107 pixels from the centre, by integer division.
		int offset = size * 38 / 255;
		// Each corner is searched within size / 10 of its expected dot, a square with sides of
		// size / 5 + 1 pixels.
		for (int[] corner : new int[][]{{-1, -1}, {1, -1}, {-1, 1}, {1, 1}})
			assertTrue(dots(bitmap, cx + corner[0] * offset, cy + corner[1] * offset, size / 10) > 0);
		// The centre square, of half-side size / 20, must hold no coloured pixel; this is why
		// strayed points near the centre were waited away above.
		assertEquals(0, dots(bitmap, cx, cy, size / 20));
		// a frame's points near the centre (raw 130, 129) are dropped, those in a corner (5, 5) kept
		byte[] frame = new byte[104];
		frame[0] = (byte) 0xFE;
		frame[1] = 7;
		frame[21] = 1;
		for (int i = 0; i < 40; i++) {
			// The first 20 pairs carry 129 and 130, the last 20 carry 5 and 5.
			frame[22 + 2 * i] = (byte) (i < 20 ? 129 : 5);
			frame[23 + 2 * i] = (byte) (i < 20 ? 130 : 5);
		}
		// The frame goes to the device directly, without passing through the meter.
		device.dispatchPacket(frame);
		assertTrue(device.getSignalInfo().getConstellation().getPointList().contains(new Point(5, 5)));
		// (130, 129) lies 2 and 1 away from the centre on its two axes.
		assertFalse(device.getSignalInfo().getConstellation().getPointList().contains(new Point(130, 129)));
		// A tap on the full-screen plot returns to the measures, where miv1 exists again; the plot
		// is then reopened and left with back.
		view.performClick();
		AppStart.run(300);
		assertNotNull(activity.findViewById(R.id.miv1));
		activity.findViewById(R.id.constellationView3).performClick();
		AppStart.run(300);
		activity.onBackPressed();
		AppStart.run(300);
		// After back, the small constellation view is present again.
		assertNotNull(activity.findViewById(R.id.constellationView3));
	}

	/** Blue, green, yellow or red pixels (the plot's hit colours) around a point. */
	private static int dots(Bitmap bitmap, int x, int y, int radius) {
		// A pixel counts when one channel is above 150 and another is below 60: pure blue (0, 0,
		// 255) counts, while white, black and greys fail. Bitmap.getPixel throws
		// IllegalArgumentException outside the bitmap, so the square must lie inside it.
		int count = 0;
		for (int i = x - radius; i <= x + radius; i++) {
			for (int j = y - radius; j <= y + radius; j++) {
				int pixel = bitmap.getPixel(i, j);
				int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
				if (Math.max(r, Math.max(g, b)) > 150 && Math.min(r, Math.min(g, b)) < 60) count++;
			}
		}
		return count;
	}

	@Test
	public void nitSdtPanelListsTheNetworkAndTheServices() throws Exception {
		// Stored with IF 1640 and DvbSystem.S2.
		startSignal(Constants.WorkMode.WM_SAT, new Transponder(1640, 27500, Polarization.H, Fec.from(2), DvbSystem.S2));
		// DVB-S2 flag in the request
		assertEquals(0x10, last()[2] & 0x10);
		// The NIT line shows 11390 and 8PSK from the meter's network data, not the IF 1640 that
		// was stored.
		assertEquals("11390 H 27500 3/4 8PSK S2", text(R.id.nit_info));
		assertEquals("19.2", text(R.id.pos_info));
		assertEquals("E", text(R.id.ew_info));
		assertEquals("Stand-in (Services: 2)", text(R.id.services));
		ListView list = activity.findViewById(R.id.sdt_list_view);
		// Both services are laid out as child rows, so getChildAt(0) and getChildAt(1) are not
		// null.
		assertEquals(2, list.getChildCount());
		View first = list.getChildAt(0), second = list.getChildAt(1);
		assertEquals("SI", ((TextView) first.findViewById(R.id.provider)).getText().toString());
		assertEquals("Stand-in TV", ((TextView) first.findViewById(R.id.service_name)).getText().toString());
		assertEquals("[TV]", ((TextView) first.findViewById(R.id.service_type)).getText().toString());
		// Service ids print as four upper-case hex digits: 0x0065 is 101 and 0x00C9 is 201.
		assertEquals("sid:0065", ((TextView) first.findViewById(R.id.sid)).getText().toString());
		assertEquals("Stand-in FM", ((TextView) second.findViewById(R.id.service_name)).getText().toString());
		assertEquals("sid:00C9", ((TextView) second.findViewById(R.id.sid)).getText().toString());
		// the position's direction, once at odds with the delivery data's, comes back when they agree
		SdsDescriptor sds = device.getSignalInfo().getSdsDescriptor();
		sds.update(new byte[]{3, 0x01, (byte) 0x92, 0x00});
		// The two updates differ only in their last byte, 0x00 and then 0x80; getWestEast is empty
		// after the first and "E" after the second.
		assertEquals("", sds.getWestEast());
		sds.update(new byte[]{3, 0x01, (byte) 0x92, (byte) 0x80});
		assertEquals("E", sds.getWestEast());
		// service type 0x04 (NVOD); a name without a table byte is Latin-1
		SdtDescriptor service = new SdtDescriptor(new byte[]{0x04, 0, 4, 'C', 'a', 'f', (byte) 0xE9, 0, 0x65, 0});
		// Under Latin-1 the byte 0xE9 decodes to é.
		assertEquals("NVOD", service.getServiceType());
		assertEquals("Caf\u00e9", service.getServiceName());
		// a tap on the header gives the panel the whole screen, back restores the split
		float split = topWeight();
		activity.findViewById(R.id.llNitInfo).performClick();
		assertEquals(0, topWeight(), 0);
		activity.onBackPressed();
		assertEquals(split, topWeight(), 0);
	}

	@Test
	public void terrestrialMultiplexesDvbTAndT2() throws Exception {
		// Multiplex(602, 37, ...) shows as 602M CH37 on the button below.
		startSignal(Constants.WorkMode.WM_TER, new Multiplex(602, 37, 0, "DVB-T"));
		// DVB-T request for 602 MHz, 8 MHz
		assertEquals(0x14, last()[1] & 0xFF);
		assertEquals(0, last()[2] & 0x10);
		// 602 is 0x025A in bytes 3 and 4, the same big-endian field that carried the satellite IF.
		assertEquals(602, (last()[3] & 0xFF) << 8 | last()[4] & 0xFF);
		// trim drops any leading or trailing spaces in the button text.
		assertEquals("602M CH37 GI:1/32 8K 2/3 64QAM 8M T", text(R.id.btInfo).trim());
		await(() -> value(R.id.miv1) > 23);
		float cn = value(R.id.miv1);
		assertTrue(cn > 23 && cn < 25.1f);
		assertEquals("Stand-in (Services: 2)", text(R.id.services));

		// Back returns to the start menu; signal then runs again on the same activity and device,
		// with no new launch or connect.
		activity.onBackPressed();
		AppStart.run(300);
		signal(Constants.WorkMode.WM_TER, new Multiplex(546, 30, 0, "DVB-T2"));
		// The DVB-T2 multiplex sets bit 0x10 of byte 2, which was clear for DVB-T.
		assertEquals(0x10, last()[2] & 0x10);
		assertEquals(546, (last()[3] & 0xFF) << 8 | last()[4] & 0xFF);
		// T2 network data takes the position line
		await(() -> text(R.id.pos_info).startsWith("CELL:0101 NET:3001"));
		assertTrue(text(R.id.pos_info).startsWith("CELL:0101 NET:3001"));
		assertEquals("Stand-in (Services: 2)", text(R.id.services));
	}

	@Test
	public void losingLockClearsThePanel() throws Exception {
		startSignal(Constants.WorkMode.WM_TER, new Multiplex(602, 37, 0, "DVB-T"));
		// The services header is tapped first; setOffAir is then given the tuned frequency, 602.
		activity.findViewById(R.id.services).performClick();
		meter.setOffAir(602);
		await(() -> !device.isCarrierLock());
		assertFalse(device.isCarrierLock());
		assertEquals("", text(R.id.services));
		ListView list = activity.findViewById(R.id.sdt_list_view);
		// getCount reads the adapter; getChildCount, read after 300 ms, checks that the rows laid
		// out earlier are gone as well.
		assertEquals(0, list.getCount());
		AppStart.run(300);
		assertEquals(0, list.getChildCount());
	}
}
