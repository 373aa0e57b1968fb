/*
 * Exercises SateditActivity's satellite, terrestrial and wireless tabs through the UI. Each test
 * launches the app, clicks a start-menu button, builds the editor from the intent that click
 * started and drives context menus and edit dialogs on its expandable list. Changes are checked in
 * the tvInfo counters, in the list rows and, after closeEditor, by parsing the saved XML again.
 * The openEditor field links the helpers: the openEditor method sets it, closeEditor clears it and
 * hands the editor's result back to main, and leave closes any editor still open. Two tests pair a
 * StandInMeter and read the frequencies it was asked to tune.
 */
package com.eltenex.sateditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.eltenex.R;
import com.eltenex.base.BaseBand;
import com.eltenex.base.Satellite;
import com.eltenex.base.Transponder;
import com.eltenex.finder500.FinderApplication;
import com.eltenex.finder500.MainActivity;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.parsers.BaseXmlParser;
import com.eltenex.parsers.SatelliteXmlParser;
import com.eltenex.parsers.TerrestrialXmlParser;
import com.eltenex.parsers.WirelessXmlParser;
import com.eltenex.sateditor.fragments.CableEditFragment;
import com.eltenex.standin.AppStart;
import com.eltenex.standin.StandInMeter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Transponder editor (issue 7), driven from the start menu's editor button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {
	/**
	 * The start menu, set by launch and reused by every later helper call in the test.
	 */
	private MainActivity main;
	/**
	 * The intent of the last editor started; receiveResult needs it to route that editor's result
	 * back to main.
	 */
	private Intent editorIntent;
	/**
	 * Non-null while an editor is open, so leave knows whether one still has to be closed.
	 */
	private ActivityController<SateditActivity> openEditor;

	/** The start menu's editor button, then the editor it starts, created and resumed. */
	private ActivityController<SateditActivity> openEditor(int button) throws Exception {
		// The click only records the next activity to start; the editor is built from that intent
		// below.
		main.findViewById(button).performClick();
		editorIntent = shadowOf(main).getNextStartedActivity();
		// Main is paused while the editor covers it, as it would be on a device.
		AppStart.controller().pause();
		openEditor = Robolectric.buildActivity(SateditActivity.class, editorIntent).setup();
		AppStart.run(100);
		return openEditor;
	}

	/** The editor closes: its result goes back to the start menu, which resumes. */
	private void closeEditor(ActivityController<SateditActivity> editor) throws Exception {
		// Cleared first so that leave does not try to close this editor a second time if a later
		// line throws.
		openEditor = null;
		// Pausing the editor saves the edited lists, so files parsed after this call reflect the
		// edits.
		editor.pause().stop().destroy();
		ShadowActivity shadow = shadowOf(editor.get());
		// The editor's result reaches main only through this call.
		shadowOf(main).receiveResult(editorIntent, shadow.getResultCode(), shadow.getResultIntent());
		AppStart.controller().resume();
		AppStart.run(300);
	}

	/** Leaves the app as Android does, so that none of its threads runs on into the next test. */
	@After
	public void leave() throws Exception {
		// Only an editor the test left open needs closing; closeEditor also resumes the start menu
		// before the app is closed.
		if (openEditor != null) closeEditor(openEditor);
		AppStart.close();
	}

	/** Long press on a row of the list, then the item of the context menu with that title. */
	static void contextMenu(ExpandableListView list, long packedPosition, String title) throws Exception {
		// Converts the packed group or child position into the row index of the whole flat list.
		int flat = list.getFlatListPosition(packedPosition);
		// Scrolls the row into view so it has a child view to long-press.
		list.setSelection(flat);
		AppStart.run(50);
		// getChildAt counts only rows on screen, so the flat index is offset by the first visible
		// row: flat 12 with row 9 first visible gives child 3.
		assertTrue(list.showContextMenuForChild(list.getChildAt(flat - list.getFirstVisiblePosition())));
		// The context menu is shown as the latest AlertDialog; its items are matched by their
		// title text.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItemAtPosition(i).toString().equals(title)) {
				items.performItemClick(null, i, i);
				AppStart.run(100);
				return;
			}
		}
		// Reached only when no item of the menu has the given title.
		throw new AssertionError("no menu item " + title);
	}

	static void type(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	static void click(Dialog dialog, int id) throws Exception {
		dialog.findViewById(id).performClick();
		AppStart.run(100);
	}

	static void tab(Activity editor, String tag) throws Exception {
		((TabHost) editor.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
		AppStart.run(100);
	}

	static String info(Activity editor) {
		return ((TextView) editor.findViewById(R.id.tvInfo)).getText().toString();
	}

	static ExpandableListView list(Activity editor) {
		return editor.findViewById(R.id.elvMain);
	}

	static String row(Activity editor, int group, int child) {
		ExpandableListAdapter adapter = list(editor).getExpandableListAdapter();
		// A negative child reads the group row; runs of spaces collapse to one, so "12012   V"
		// becomes "12012 V" whatever the column padding.
		return (child < 0 ? adapter.getGroup(group) : adapter.getChild(group, child)).toString().trim().replaceAll(" +", " ");
	}

	/**
	 * The list is read right after fetchXml, so this relies on the listener being called before
	 * fetchXml returns.
	 */
	static ArrayList<BaseBand> parse(BaseXmlParser<BaseBand> parser) {
		ArrayList<BaseBand> bands = new ArrayList<>();
		parser.setParserListener(bands::addAll);
		parser.fetchXml();
		return bands;
	}

	private void launch() {
		// launch starts from fresh preferences; the update check is recorded as done just now
		// before the start menu is launched.
		AppStart.freshPreferences();
		PreferenceHelper.getInstance().setLastUpdateCheck(System.currentTimeMillis());
		main = AppStart.launch();
	}

	@Test
	public void editorOpensOnTheWorkModeTabAndCountsTheEntries() throws Exception {
		AppStart.freshPreferences();
		// The working mode is set before launch so that the editor opens on the tab that matches
		// it.
		PreferenceHelper.getInstance().setWorkingMode(Constants.WorkMode.WM_TER);
		launch();
		SateditActivity editor = openEditor(R.id.sqbt_sat_setup).get();
		assertEquals("ter", ((TabHost) editor.findViewById(android.R.id.tabhost)).getCurrentTabTag());
		// Default data: 3 terrestrial bands with 7 multiplexes, 6 satellites with 14 transponders,
		// and 2 wireless bands with 5 frequencies.
		assertEquals("Bands: 3  Multiplexes: 7", info(editor));
		tab(editor, "sat");
		assertEquals("Satellites: 6  Transponders: 14", info(editor));
		assertEquals("13.0E Hot Bird 13B/13C/13E", row(editor, 0, -1));
		tab(editor, "gsm");
		assertEquals("Bands: 2  Frequencies: 5", info(editor));
	}

	@Test
	public void addedSatelliteWithTransponderIsSavedAndReadBack() throws Exception {
		launch();
		ActivityController<SateditActivity> controller = openEditor(R.id.sqbt_sat_setup);
		SateditActivity editor = controller.get();
		// Add from the first group's menu appends the new satellite after the 6 existing ones, at
		// group 6.
		contextMenu(list(editor), ExpandableListView.getPackedPositionForGroup(0), "Add");
		Dialog dialog = ShadowDialog.getLatestDialog();
		type(dialog, R.id.etName, "Test Sat");
		// Position 4.8 with east checked shows as 4.8E and is saved as 48, tenths of a degree.
		type(dialog, R.id.etPosition, "4.8");
		((android.widget.RadioGroup) dialog.findViewById(R.id.rgEW)).check(R.id.rbE);
		click(dialog, R.id.btnOk);
		assertEquals("4.8E Test Sat", row(editor, 6, -1));
		contextMenu(list(editor), ExpandableListView.getPackedPositionForGroup(6), "Add transponder");
		dialog = ShadowDialog.getLatestDialog();
		type(dialog, R.id.etFrequency, "12345");
		type(dialog, R.id.etSymbRate, "27500");
		((Spinner) dialog.findViewById(R.id.spnPolar)).setSelection(2);
		((Spinner) dialog.findViewById(R.id.spnDvb)).setSelection(1);
		click(dialog, R.id.btnSave);
		// One satellite and one transponder more than the default 6 and 14.
		assertEquals("Satellites: 7  Transponders: 15", info(editor));
		closeEditor(controller);

		List<BaseBand> bands = parse(new SatelliteXmlParser(FinderApplication.getInstance()));
		// Group 6 of the list is entry 6 of the saved file, so the order is kept on saving.
		Satellite satellite = (Satellite) bands.get(6);
		assertEquals("Test Sat", satellite.getName());
		assertEquals(48, satellite.getPosition());
		Transponder transponder = (Transponder) satellite.getTransponders().get(0);
		assertEquals(12345, transponder.getFrequency(), 0);
		assertEquals(27500, transponder.getSymbolRate());
		assertEquals("12345 L 27500 S2", transponder.toString().trim());
		// the next opening reads the saved copy
		editor = openEditor(R.id.sqbt_sat_setup).get();
		assertEquals("Satellites: 7  Transponders: 15", info(editor));
		assertEquals("4.8E Test Sat", row(editor, 6, -1));
	}

	@Test
	public void satelliteAndTransponderCommandsChangeTheList() throws Exception {
		launch();
		SateditActivity editor = openEditor(R.id.sqbt_sat_setup).get();
		ExpandableListView list = list(editor);
		// Group 4 is the 30.0W satellite; its position field shows 30.0 without a direction, which
		// the east/west buttons keep.
		contextMenu(list, ExpandableListView.getPackedPositionForGroup(4), "Edit");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("30.0", ((EditText) dialog.findViewById(R.id.etPosition)).getText().toString());
		type(dialog, R.id.etName, "Hispasat");
		type(dialog, R.id.etPosition, "30.5");
		click(dialog, R.id.btnOk);
		assertEquals("30.5W Hispasat", row(editor, 4, -1));
		// an emptied position keeps the satellite's own, still west
		contextMenu(list, ExpandableListView.getPackedPositionForGroup(4), "Edit");
		dialog = ShadowDialog.getLatestDialog();
		type(dialog, R.id.etPosition, "");
		click(dialog, R.id.btnOk);
		assertEquals("30.5W Hispasat", row(editor, 4, -1));
		// Move to top puts group 4 at index 0, shifting the groups before it down by one.
		contextMenu(list, ExpandableListView.getPackedPositionForGroup(4), "Move to top");
		assertEquals("30.5W Hispasat", row(editor, 0, -1));
		// Group 1 is now the satellite that was first; deleting it removes 1 satellite and 4
		// transponders, 6 and 14 becoming 5 and 10.
		contextMenu(list, ExpandableListView.getPackedPositionForGroup(1), "Delete");
		assertEquals("Satellites: 5  Transponders: 10", info(editor));

		// Children get rows only in an expanded group, and contextMenu needs a row.
		list.expandGroup(0);
		contextMenu(list, ExpandableListView.getPackedPositionForChild(0, 1), "Move to top");
		assertEquals("12012 V 27500 S", row(editor, 0, 0));
		// Insert at child 1 puts the new transponder at index 1 and pushes the previous child 1 to
		// index 2.
		contextMenu(list, ExpandableListView.getPackedPositionForChild(0, 1), "Insert");
		dialog = ShadowDialog.getLatestDialog();
		type(dialog, R.id.etFrequency, "3700");
		type(dialog, R.id.etSymbRate, "3000");
		click(dialog, R.id.btnSave);
		// Left at their defaults, polarization and system show as H and S.
		assertEquals("3700 H 3000 S", row(editor, 0, 1));
		assertEquals("11731 H 30000 S2", row(editor, 0, 2));
		contextMenu(list, ExpandableListView.getPackedPositionForChild(0, 2), "Edit");
		dialog = ShadowDialog.getLatestDialog();
		type(dialog, R.id.etFrequency, "11732");
		click(dialog, R.id.btnSave);
		assertEquals("11732 H 30000 S2", row(editor, 0, 2));
		// The count is back at 10: one transponder inserted, one deleted.
		contextMenu(list, ExpandableListView.getPackedPositionForChild(0, 0), "Delete");
		assertEquals("3700 H 3000 S", row(editor, 0, 0));
		assertEquals("Satellites: 5  Transponders: 10", info(editor));
	}

	@Test
	public void transponderDialogRefusesValuesOutOfItsRanges() throws Exception {
		launch();
		SateditActivity editor = openEditor(R.id.sqbt_sat_setup).get();
		contextMenu(list(editor), ExpandableListView.getPackedPositionForChild(0, 0), "Edit");
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText frequency = dialog.findViewById(R.id.etFrequency);
		EditText symbolRate = dialog.findViewById(R.id.etSymbRate);
		// Each of these frequencies, and the empty field, must set an error and keep the dialog
		// open.
		for (String bad : new String[]{"1999", "2700", "5001", "9999", "13001", "16999", "30001", ""}) {
			type(dialog, R.id.etFrequency, bad);
			click(dialog, R.id.btnSave);
			assertNotNull(bad, frequency.getError());
			assertTrue(dialog.isShowing());
		}
		type(dialog, R.id.etFrequency, "17000");
		type(dialog, R.id.etSymbRate, "99");
		// An EditText keeps its last error, so it is cleared here; otherwise the null check below
		// could not show that 17000 was accepted.
		frequency.setError(null);
		click(dialog, R.id.btnSave);
		assertNull(frequency.getError());
		// A symbol rate of 99 is refused, and the row keeps its old values.
		assertNotNull(symbolRate.getError());
		assertEquals("10719 V 27500 S", row(editor, 0, 0));
		// With 150000 the save goes through: the dialog closes and the row shows the new frequency
		// and symbol rate with the old polarization.
		type(dialog, R.id.etSymbRate, "150000");
		click(dialog, R.id.btnSave);
		assertFalse(dialog.isShowing());
		assertEquals("17000 V 150000 S", row(editor, 0, 0));
	}

	@Test
	public void terrestrialAndWirelessEditsAreSavedAndReadBack() throws Exception {
		launch();
		ActivityController<SateditActivity> controller = openEditor(R.id.sqbt_sat_setup);
		SateditActivity editor = controller.get();
		tab(editor, "ter");
		// The new band ends up at index 1 of the terrestrial list, as the parsed file shows below.
		contextMenu(list(editor), ExpandableListView.getPackedPositionForGroup(1), "Add");
		Dialog dialog = ShadowDialog.getLatestDialog();
		type(dialog, R.id.etName, "Paris");
		click(dialog, R.id.btnOk);
		contextMenu(list(editor), ExpandableListView.getPackedPositionForGroup(1), "Add transponder");
		dialog = ShadowDialog.getLatestDialog();
		// Channel 0 and 960 MHz are both refused, each with an error on its own field.
		type(dialog, R.id.etChannel, "0");
		type(dialog, R.id.etFrequency, "960");
		click(dialog, R.id.btnSave);
		assertNotNull(((EditText) dialog.findViewById(R.id.etChannel)).getError());
		assertNotNull(((EditText) dialog.findViewById(R.id.etFrequency)).getError());
		type(dialog, R.id.etChannel, "35");
		type(dialog, R.id.etFrequency, "586");
		((Spinner) dialog.findViewById(R.id.spnSystem)).setSelection(1);
		AppStart.run(50);
		Spinner bandwidth = dialog.findViewById(R.id.spnBandwidth);
		assertEquals(5, bandwidth.getCount());
		((Spinner) dialog.findViewById(R.id.spnSystem)).setSelection(0);
		AppStart.run(50);
		assertEquals(3, bandwidth.getCount());
		((Spinner) dialog.findViewById(R.id.spnSystem)).setSelection(1);
		AppStart.run(50);
		// System 1 with bandwidth index 1 is saved as "7M T2", as the parsed multiplex text shows.
		bandwidth.setSelection(1);
		click(dialog, R.id.btnSave);
		// One band and one multiplex more than the default 3 and 7.
		assertEquals("Bands: 4  Multiplexes: 8", info(editor));

		tab(editor, "gsm");
		list(editor).expandGroup(0);
		// Edits the second frequency of the first wireless band.
		contextMenu(list(editor), ExpandableListView.getPackedPositionForChild(0, 1), "Edit");
		dialog = ShadowDialog.getLatestDialog();
		type(dialog, R.id.etName, "Tele2");
		type(dialog, R.id.etFrequency, "940000");
		type(dialog, R.id.etBandwidth, "10");
		click(dialog, R.id.btnSave);
		// Closing saves the terrestrial and wireless lists together.
		closeEditor(controller);

		List<BaseBand> terrestrial = parse(new TerrestrialXmlParser(FinderApplication.getInstance()));
		assertEquals("Paris", terrestrial.get(1).getName());
		assertEquals("586M CH35 7M T2", terrestrial.get(1).getTransponders().get(0).toString().trim().replaceAll(" +", " "));
		List<BaseBand> wireless = parse(new WirelessXmlParser(FinderApplication.getInstance()));
		// The wireless entry's text gives frequency, bandwidth and name in that order.
		assertEquals("940000 10 Tele2", wireless.get(0).getTransponders().get(1).toString().trim().replaceAll(" +", " "));
	}

	@Test
	public void editorAndItsEditDialogsSurviveARotation() throws Exception {
		launch();
		ActivityController<SateditActivity> controller = openEditor(R.id.sqbt_sat_setup);
		// Recreated straight after opening, the editor must still show the terrestrial counts on
		// its tab.
		controller.recreate();
		AppStart.run(100);
		tab(controller.get(), "ter");
		assertEquals("Bands: 3  Multiplexes: 7", info(controller.get()));
		// For each tab, the first child's frequency, which the edit dialog must still show after a
		// recreation.
		for (String[] tabFrequency : new String[][]{{"sat", "10719"}, {"ter", "546"}, {"gsm", "947500"}}) {
			tab(controller.get(), tabFrequency[0]);
			list(controller.get()).expandGroup(0);
			contextMenu(list(controller.get()), ExpandableListView.getPackedPositionForChild(0, 0), "Edit");
			controller.recreate();
			AppStart.run(100);
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			assertEquals(tabFrequency[1], ((EditText) dialog.findViewById(R.id.etFrequency)).getText().toString());
		}
	}

	/** The cable list (no tab shows it yet) reads Download/cable.xml when there is one, again on each resume. */
	@Test
	public void cableListReadsTheDownloadedFile() throws Exception {
		launch();
		SateditActivity editor = openEditor(R.id.sqbt_sat_setup).get();
		// The cable list is read from Download/cable.xml under external storage.
		File file = new File(Environment.getExternalStorageDirectory(), "Download/cable.xml");
		file.getParentFile().mkdirs();
		// One transponder element is reused, so each network's child count is just the number of
		// copies.
		String transponder = "<transponder frequency=\"346000000\" symbol_rate=\"6900000\" fec_inner=\"0\" modulation=\"3\" />";
		Files.write(file.toPath(), ("<cables><cable name=\"Net A\">" + transponder + "</cable><cable name=\"Net B\">"
				+ transponder + "</cable></cables>").getBytes());
		// commitNow attaches the cable fragment at once, so its list exists before the checks
		// below.
		editor.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new CableEditFragment()).commitNow();
		AppStart.run(100);
		ExpandableListView list = list(editor);
		assertEquals("Net B", list.getExpandableListAdapter().getGroup(1).toString().trim());
		// Group 0 is expanded before the rewrite so its children count in the list's rows after
		// the reread.
		list.expandGroup(0);
		// The rewrite gives the first network two transponders, the second keeping one.
		Files.write(file.toPath(), ("<cables><cable name=\"Net A\">" + transponder + transponder + "</cable><cable name=\"Net B\">"
				+ transponder + "</cable></cables>").getBytes());
		// Pausing and resuming the editor makes the fragment read the file again.
		openEditor.pause().resume();
		AppStart.run(100);
		// both networks and the two transponders of the expanded one
		assertEquals(4, list.getCount());
	}

	@Test
	public void resetDeletesTheEditedCopies() throws Exception {
		launch();
		ActivityController<SateditActivity> controller = openEditor(R.id.sqbt_sat_setup);
		// Deleting a satellite makes the editor keep an edited copy in the app's files directory.
		contextMenu(list(controller.get()), ExpandableListView.getPackedPositionForGroup(0), "Delete");
		closeEditor(controller);
		assertTrue(new File(main.getFilesDir(), "satellites.xml").exists());

		main.findViewById(R.id.sqbt_settings).performClick();
		AppStart.run(100);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
		AppStart.run(100);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppStart.run(100);
		assertFalse(new File(main.getFilesDir(), "satellites.xml").exists());
		// Without the edited copy the editor is back to the default 6 satellites and 14
		// transponders.
		assertEquals("Satellites: 6  Transponders: 14", info(openEditor(R.id.sqbt_sat_setup).get()));
	}

	/**
	 * The frequency (MHz) of the last command of that kind (high nibble of its type: 0x00 satellite
	 * intermediate, 0x10 DVB-T) the meter received, waiting up to 2 s for the expected one.
	 */
	public static int tuned(StandInMeter meter, int kind, int expected) throws Exception {
		int frequency = -1;
		// Stops waiting once the expected frequency has been seen; otherwise returns the last
		// frequency of that kind, or -1 if none arrived.
		for (int wait = 0; wait < 20 && frequency != expected; wait++) {
			AppStart.run(100);
			// Every round scans all recorded commands and keeps the last matching one; bytes 3 and
			// 4 form the frequency high byte first, so 0x02 and 0x1A give 538.
			for (byte[] command : meter.getCommands())
				if ((command[1] & 0xF0) == kind) frequency = (command[3] & 0xFF) << 8 | (command[4] & 0xFF);
		}
		return frequency;
	}

	@Test
	public void chosenMultiplexIsTunedByTheMeasuresScreen() throws Exception {
		// The meter is paired before launch and connected once the start menu exists.
		StandInMeter meter = StandInMeter.pair();
		AppStart.freshPreferences();
		PreferenceHelper.getInstance().setWorkingMode(Constants.WorkMode.WM_TER);
		launch();
		AppStart.connect(main, meter);
		// no multiplex stored yet: the measures button opens the editor first
		ActivityController<SateditActivity> controller = openEditor(R.id.sqbt_sat_signal);
		SateditActivity editor = controller.get();
		list(editor).expandGroup(1);
		ExpandableListView list = list(editor);
		// Clicking a multiplex chooses it and finishes the editor.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1)), 0);
		assertTrue(editor.isFinishing());
		closeEditor(controller);
		assertEquals(Constants.WorkMode.WM_TER, PreferenceHelper.getInstance().getWorkingMode());
		assertEquals(1001, PreferenceHelper.getInstance().getEditorSelectedTer());
		// Multiplex 538 MHz is tuned with a DVB-T command, kind 0x10.
		assertEquals(538, tuned(meter, 0x10, 538));

		// the transponder button of the measures screen: another multiplex, tuned on return
		controller = openEditor(R.id.btInfo);
		editor = controller.get();
		// Opened from the measures screen, the editor starts on the terrestrial tab.
		assertEquals("ter", ((TabHost) editor.findViewById(android.R.id.tabhost)).getCurrentTabTag());
		list = list(editor);
		list.expandGroup(0);
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
		closeEditor(controller);
		// The first multiplex of the first band, 546 MHz, is tuned once the editor returns.
		assertEquals(546, tuned(meter, 0x10, 546));
	}

	@Test
	public void backFromTheEditorStaysOnTheStartMenu() throws Exception {
		StandInMeter meter = StandInMeter.pair();
		AppStart.freshPreferences();
		PreferenceHelper.getInstance().setWorkingMode(Constants.WorkMode.WM_TER);
		launch();
		AppStart.connect(main, meter);
		ActivityController<SateditActivity> controller = openEditor(R.id.sqbt_sat_signal);
		// Back ends the editor with RESULT_CANCELED instead of a chosen multiplex.
		controller.get().onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
		closeEditor(controller);
		// the measures request is dropped: no second editor, the start menu shows
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(View.VISIBLE, main.findViewById(R.id.sqbt_sat_setup).getVisibility());
		// isShown also requires every ancestor to be visible, so the start menu itself is on
		// screen.
		assertTrue(main.findViewById(R.id.sqbt_sat_setup).isShown());
	}
}
