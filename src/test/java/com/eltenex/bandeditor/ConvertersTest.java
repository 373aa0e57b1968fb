/*
 * Robolectric tests of the band (converter) editor, ConvertersActivity. Each test starts the app
 * with fresh preferences and reaches the editor either from the spectrum's band button or from a
 * transponder picked in the satellite editor. pick clicks a converter by its title, and the test
 * then checks what the main activity and the preferences hold. shownBandStart reads the spectrum's
 * left edge as the calculator's minimum plus the base port's oscillator, so a band change shows up
 * as a number. titles turns the editor's grouped list into strings for the list checks.
 */
package com.eltenex.bandeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.eltenex.R;
import com.eltenex.base.Multiplex;
import com.eltenex.base.Transponder;
import com.eltenex.finder500.MainActivity;
import com.eltenex.finder500.base.Converter;
import com.eltenex.finder500.base.DrhdDevice;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.sateditor.EditorTest;
import com.eltenex.sateditor.SateditActivity;
import com.eltenex.standin.AppStart;
import com.eltenex.standin.StandInMeter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Band editor (issue 9): reached from the spectrum's band button and from the transponder editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConvertersTest {
	private final PreferenceHelper preferences = PreferenceHelper.getInstance();
	/**
	 * JUnit makes a new instance for each test, so each test pairs its own meter.
	 */
	private final StandInMeter meter = StandInMeter.pair();
	private MainActivity main;

	@After
	public void leave() {
		AppStart.close();
	}

	private void launchAndConnect() throws Exception {
		AppStart.freshPreferences();
		// Stamping the update check as just done keeps the start free of an update check.
		preferences.setLastUpdateCheck(System.currentTimeMillis());
		main = AppStart.launch();
		AppStart.connect(main, meter);
	}

	/** The band editor the intent starts, with the converter of that title picked; then the app resumes. */
	private void pick(Intent intent, String title) throws Exception {
		assertEquals(ConvertersActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<ConvertersActivity> controller = Robolectric.buildActivity(ConvertersActivity.class, intent).setup();
		ExpandableListView list = controller.get().findViewById(R.id.elvConverters);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Every child whose text contains "title=" plus the title is clicked, so the title should
		// single out one converter.
		for (int group = 0; group < adapter.getGroupCount(); group++)
			for (int child = 0; child < adapter.getChildrenCount(group); child++)
				if (adapter.getChild(group, child).toString().contains("title=" + title))
					list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
		// A pick has to close the editor. The editor is then torn down and the main activity
		// resumed, as after a real return, and the 500 ms run lets the app apply the choice.
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();
		AppStart.controller().resume();
		AppStart.run(500);
	}

	/** Titles of the converters the band editor lists, by group. */
	static List<String> titles(Intent intent) {
		ExpandableListAdapter adapter = ((ExpandableListView) Robolectric.buildActivity(ConvertersActivity.class, intent)
				.setup().get().findViewById(R.id.elvConverters)).getExpandableListAdapter();
		List<String> titles = new ArrayList<>();
		for (int group = 0; group < adapter.getGroupCount(); group++)
			for (int child = 0; child < adapter.getChildrenCount(group); child++)
				titles.add(((Map<?, ?>) adapter.getGroup(group)).get("text") + ": " + ((Map<?, ?>) adapter.getChild(group, child)).get("title")
						+ " " + ((Map<?, ?>) adapter.getChild(group, child)).get("subtitle"));
		return titles;
	}

	/** The lowest frequency the spectrum shows (its left label). */
	private int shownBandStart() {
		DrhdDevice device = main.getDrhdDevice();
		// Example: after Universal is picked the oscillator is 9750 and the shown start is 10700,
		// so the calculator's minimum is 950.
		return device.getSpectrumCalculator().getMinFrequency() + device.getBasePort().getLof();
	}

	private Intent bandButton() throws Exception {
		main.findViewById(R.id.btnLnb).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The main activity is paused, as it would be when the editor opens over it.
		AppStart.controller().pause();
		// The default of true makes a missing extra fail as well, so the band button must ask for
		// the full, unrestricted list.
		assertFalse(intent.getBooleanExtra("restricted", true));
		return intent;
	}

	@Test
	public void spectrumBandButtonPickChangesTheShownBand() throws Exception {
		launchAndConnect();
		main.findViewById(R.id.sqbt_sat_spectrum).performClick();
		AppStart.run(500);
		// Before any pick, the spectrum starts at 950.
		assertEquals(950, shownBandStart());
		pick(bandButton(), "Universal");
		assertEquals("Universal", preferences.getSatConverter().getTitle());
		assertEquals(10700, shownBandStart());
		assertEquals(9750, main.getDrhdDevice().getBasePort().getLof());
	}

	@Test
	public void bandPickedWhileTheCarrierIsLockedIsShown() throws Exception {
		AppStart.freshPreferences();
		preferences.setWorkingMode(Constants.WorkMode.WM_TER);
		Multiplex multiplex = Multiplex.createMultiplex();
		multiplex.setFrequency(538);
		multiplex.setChannel(29);
		preferences.setTerTransponder(multiplex);
		launchAndConnect();
		main.findViewById(R.id.sqbt_sat_signal).performClick();
		// the first lock drops once when the multiplex's T2 info arrives: wait until it is back
		assertTrue(AppStart.until(main.getDrhdDevice()::isCarrierLock, 3000));
		AppStart.run(500);
		assertTrue(AppStart.until(main.getDrhdDevice()::isCarrierLock, 3000));
		shadowOf(main).clickMenuItem(R.id.spectrum);
		AppStart.run(500);
		// In terrestrial mode the spectrum starts at 250 before the pick and at 470 once UHF is
		// chosen; the chosen converter is set on the base port.
		assertEquals(250, shownBandStart());
		pick(bandButton(), "UHF");
		assertEquals(470, shownBandStart());
		assertEquals("UHF", main.getDrhdDevice().getBasePort().getConverter().getTitle());
	}

	@Test
	public void editorTransponderOutsideTheBandGetsAConverterAndIsTuned() throws Exception {
		launchAndConnect();
		main.findViewById(R.id.sqbt_sat_setup).performClick();
		Intent editorIntent = shadowOf(main).getNextStartedActivity();
		AppStart.controller().pause();
		ActivityController<SateditActivity> editor = Robolectric.buildActivity(SateditActivity.class, editorIntent).setup();
		AppStart.run(100);
		// Hot Bird 11766 H: the stored converter (direct input 950-2150) can't receive it
		ExpandableListView list = editor.get().findViewById(R.id.elvMain);
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 2)), 0);
		Intent intent = shadowOf(editor.get()).getNextStartedActivity();
		// A transponder the stored converter can't receive makes the editor open the band editor
		// restricted to converters that fit.
		assertTrue(intent.getBooleanExtra("restricted", false));
		editor.pause().stop().destroy();
		shadowOf(main).receiveResult(editorIntent, Activity.RESULT_OK, null);
		// Until a converter is picked, no satellite transponder is stored.
		assertNull(preferences.getSatTransponder());
		for (String title : titles(intent))
			assertTrue(title, title.matches(".*(Universal|Ku single 10750|Ku single 10000|Direct).*"));
		pick(intent, "Universal");

		assertEquals(Constants.WorkMode.WM_SAT, preferences.getWorkingMode());
		assertEquals(2, preferences.getEditorSelectedSat());
		assertEquals(11766, preferences.getSatTransponder().getFrequency(), 0);
		main.findViewById(R.id.sqbt_sat_signal).performClick();
		// After the pick the meter is tuned to 11766 - 10600 = 1166.
		assertEquals(11766 - 10600, EditorTest.tuned(meter, 0x00, 11766 - 10600));
	}

	@Test
	public void restrictedListKeepsOnlyTheModesConvertersThatReceiveTheTransponder() {
		Transponder transponder = Transponder.createTransponder();
		transponder.setFrequency(3675);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConvertersActivity.class)
				.putExtra("transponder", transponder.serialize())
				.putExtra("working_mode", Constants.WorkMode.WM_SAT).putExtra("restricted", true);
		assertEquals(List.of("Direct input: Direct 950-2150 MHz", "C-Band: C-Band 5150 MHz",
				"C-Band One Cable: C-Band one cable 5150/5750 MHz"), titles(intent));
		intent.putExtra("restricted", false).putExtra("working_mode", Constants.WorkMode.WM_WRL)
				.putExtra("transponder", "{\"frequency\":947.5}");
		assertEquals(3, titles(intent).size());
		assertTrue(titles(intent).get(1).contains("GSM 900"));
		// a single-oscillator Ku converter with a reversed spectrum (mode 10): 11300 - 2150 .. 11300 - 950
		Converter reversed = Converter.createBandDescriptor(11300, 0, 950, 2150, 10);
		assertEquals(9150, reversed.getMinFreq());
		assertEquals(10350, reversed.getMaxFreq());
		// 10000 lies inside 9150..10350, so the reversed descriptor contains it.
		assertTrue(reversed.isContain(10000));
	}
}
