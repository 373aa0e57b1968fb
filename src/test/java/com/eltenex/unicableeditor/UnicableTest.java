/*
 * Drives the Unicable product editor through its real screens under Robolectric. In one path it is
 * reached from the main activity's satellite-spectrum screen, and the picked product comes back as
 * an activity result that sets the DiSEqC port. In the other it is opened on its own to add, edit,
 * delete and reload the product list. The helpers share the fields activity, editor and list:
 * openEditor fills editor and list, so it must run before pick, menu, dialog or names. pick also
 * needs the main activity and the Intent that started the editor. Lists are compared as one string
 * built from the adapter, so a save and reload is checked by equality.
 */
package com.eltenex.unicableeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ViewAnimator;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.eltenex.R;
import com.eltenex.base.UnicableProduct;
import com.eltenex.finder500.MainActivity;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.views.diseqc.DiseqcUnicable2View;
import com.eltenex.standin.AppStart;
import com.eltenex.standin.StandInMeter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnicableTest {

	@After
	public void leave() {
		AppStart.close();
	}
	private MainActivity activity;
	private ActivityController<UnicableActivity> editor;
	private ExpandableListView list;

	/** Start menu -> satellite spectrum -> DiSEqC type "Unicable" -> the Unicable view's device button. */
	private Intent openEditorFromSpectrum(StandInMeter meter) throws InterruptedException {
		// Points the app's preference helper at this test's preferences first, so the update-check
		// time stored next lands where the launched app reads it.
		AppStart.freshPreferences();
		PreferenceHelper.getInstance().setLastUpdateCheck(System.currentTimeMillis());
		activity = AppStart.launch();
		if (meter != null)
			AppStart.connect(activity, meter);
		activity.findViewById(R.id.sqbt_sat_spectrum).performClick();
		// Each run gives the app time to switch screens or show a dialog before the next view or
		// fragment is looked up.
		AppStart.run(300);
		activity.findViewById(R.id.btnDiseqc).performClick();
		AppStart.run(100);
		AlertDialog types = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("diseqc")).getDialog();
		types.getListView().performItemClick(null, 0, 0);
		AppStart.run(100);
		activity.findViewById(R.id.btnUnicableSelect).performClick();
		// Robolectric only records the started Intent, so the editor is built from it by hand;
		// pick needs the same Intent to hand the result back.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		openEditor(intent);
		return intent;
	}

	private void openEditor(Intent intent) throws InterruptedException {
		// The list-editing tests open the editor without AppStart.launch, so the preference helper
		// is repointed here as well.
		AppStart.freshPreferences();
		editor = Robolectric.buildActivity(UnicableActivity.class, intent).setup();
		AppStart.run(50);
		list = editor.get().findViewById(R.id.elvMain);
	}

	/** Picks a product in the editor and hands the editor's result back to the main activity. */
	private void pick(Intent started, int group, int child) throws InterruptedException {
		list.expandGroup(group);
		// Only an expanded group's children have flat positions. With group 0 expanded first, its
		// child 3 is at flat position 4, after the group row.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), child);
		assertTrue(editor.get().isFinishing());
		// Robolectric delivers no activity results itself: the editor's result code and intent are
		// passed to the main activity by hand, matched by the starting Intent.
		shadowOf(activity).receiveResult(started, shadowOf(editor.get()).getResultCode(), shadowOf(editor.get()).getResultIntent());
		editor.pause().stop().destroy();
		AppStart.run(200);
	}

	/** Long-press on a group or product row, then the context menu item with that title. */
	private void menu(long packedPosition, String title) throws InterruptedException {
		AppStart.run(50);
		int flat = list.getFlatListPosition(packedPosition);
		// getChildAt counts only the rows on screen, so the flat position is made relative to the
		// top row: flat 6 with row 2 on top gives child 4.
		list.showContextMenuForChild(list.getChildAt(flat - list.getFirstVisiblePosition()));
		ListView items = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		// Every item with exactly that title is clicked; with no match nothing is clicked, and the
		// checks that follow fail.
		for (int i = 0; i < items.getCount(); i++)
			if (items.getItemAtPosition(i).toString().equals(title))
				items.performItemClick(null, i, i);
		AppStart.run(50);
	}

	private static ListView findList(View view) {
		if (view instanceof ListView)
			return (ListView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView found = findList(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	private Dialog dialog(String tag) {
		// Dialogs are the editor's DialogFragments found by tag; a tag with no fragment ends in a
		// NullPointerException and fails the test.
		return ((DialogFragment) editor.get().getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	/**
	 * Built from each group's and child's toString, for example "Generic: SCR 4 (EN50494) dCSS 16
	 * (EN50607); "; a group without children gives "Name:; ".
	 */
	private String names() {
		StringBuilder text = new StringBuilder();
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int group = 0; group < adapter.getGroupCount(); group++) {
			text.append(adapter.getGroup(group)).append(':');
			for (int child = 0; child < adapter.getChildrenCount(group); child++)
				text.append(' ').append(adapter.getChild(group, child));
			text.append("; ");
		}
		return text.toString();
	}

	/**
	 * Formatter prints a negative Byte as unsigned, so (byte) 0xE0 gives E0, and {0x70, 0x0D}
	 * gives "70 0D" once the last space is trimmed.
	 */
	private static String hex(byte[] bytes) {
		StringBuilder text = new StringBuilder();
		for (byte b : bytes)
			text.append(String.format("%02X ", b));
		return text.toString().trim();
	}

	@Test
	public void pickedProductComesBackAndItsScrCommandIsSent() throws InterruptedException {
		StandInMeter meter = StandInMeter.pair();
		Intent started = openEditorFromSpectrum(meter);
		pick(started, 0, 3); // Generic / dCSS 32 (EN50607), UB 1..32
		assertEquals("Generic/dCSS 32 (EN50607)", ((Button) activity.findViewById(R.id.btnUnicableSelect)).getText().toString());
		assertEquals(1210f, activity.getDrhdDevice().getBasePort().getIntermediateFreq(), 0);

		activity.findViewById(R.id.btnCommand).performClick();
		AppStart.run(100);
		Dialog scr = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("showUnc2")).getDialog();
		((Spinner) scr.findViewById(R.id.spUserBand)).setSelection(1); // UB 2, 1420 MHz
		scr.findViewById(R.id.rbd102).performClick(); // DiSEqC 1.0 port 2
		AppStart.run(50);
		int count = meter.getDiseqcCommands().size();
		// a cleared PIN is out of range: the dialog stays with the error on the field
		EditText pin = scr.findViewById(R.id.etPin);
		String entered = pin.getText().toString();
		pin.setText("");
		scr.findViewById(R.id.btnOk).performClick();
		assertEquals("Range: 0...255", pin.getError().toString());
		pin.setText(entered);
		scr.findViewById(R.id.btnOk).performClick();
		// The count was taken before OK, so this waits at most 40 × 50 ms = 2 s for a new DiSEqC
		// command to reach the meter.
		for (int i = 0; i < 40 && meter.getDiseqcCommands().size() == count; i++)
			AppStart.run(50);
		List<byte[]> commands = meter.getDiseqcCommands();
		// the port's IF is set to the UB's frequency, which the command then tunes
		assertEquals(1420f, activity.getDrhdDevice().getBasePort().getIntermediateFreq(), 0);
		// dCSS 0x70: (UB 2 - 1) << 3 | tuning word (1420 - 100 = 0x528) >> 8, its low byte, port 2 * 4
		assertEquals("70 0D 28 04", hex(commands.get(commands.size() - 1)));
	}

	@Test
	public void choiceSurvivesARestart() throws InterruptedException {
		pick(openEditorFromSpectrum(null), 1, 0); // JESS / JESS 24
		// launch closes the first main activity and starts a new one, so the choice can reach this
		// one only through what the app stored.
		MainActivity restarted = AppStart.launch();
		restarted.findViewById(R.id.sqbt_sat_spectrum).performClick();
		AppStart.run(300);
		assertEquals("Unicable (SCR/dCSS)", ((Button) restarted.findViewById(R.id.btnDiseqc)).getText().toString());
		View shown = ((ViewAnimator) restarted.findViewById(R.id.vaDiseqc)).getCurrentView();
		UnicableProduct product = ((DiseqcUnicable2View) shown).getEntity().getUnicableProduct();
		assertEquals("JESS 24", product.getName());
		assertEquals(24, product.getScrs().size());
	}

	@Test
	public void editorAddsEditsDeletesAndSavesTheList() throws InterruptedException {
		// An empty Intent opens the editor on its own; activity stays null, so only menu, dialog
		// and names can be used here, not pick.
		openEditor(new Intent());
		// The default list has two manufacturers, Generic and JESS, so the one added here becomes
		// group 2, which the edit below uses.
		menu(ExpandableListView.getPackedPositionForGroup(1), "Add manufacturer");
		((EditText) dialog("edit__unicable_manufacturer").findViewById(R.id.etName)).setText("Maker");
		dialog("edit__unicable_manufacturer").findViewById(R.id.btnSave).performClick();
		menu(ExpandableListView.getPackedPositionForGroup(2), "Edit");
		((EditText) dialog("edit__unicable_manufacturer").findViewById(R.id.etName)).setText("Maker & Co");
		dialog("edit__unicable_manufacturer").findViewById(R.id.btnSave).performClick();

		menu(ExpandableListView.getPackedPositionForGroup(2), "Add device");
		Dialog product = dialog("edit_unicable_product");
		((EditText) product.findViewById(R.id.etName)).setText("My SCR");
		((RecyclerView) product.findViewById(R.id.rvPorts)).getChildAt(1).performClick(); // SCR 2
		AppStart.run(50);
		((EditText) dialog("uni_scr_edit").findViewById(R.id.etFrequency)).setText("1420");
		dialog("uni_scr_edit").findViewById(R.id.btnSave).performClick();
		AppStart.run(50);
		product.findViewById(R.id.btnOk).performClick();
		AppStart.run(50);

		list.expandGroup(0);
		// Generic starts with SCR 4, SCR 8, dCSS 16 and dCSS 32, so child 1 is SCR 8. A product is
		// deleted without the confirmation a manufacturer needs.
		menu(ExpandableListView.getPackedPositionForChild(0, 1), "Delete"); // SCR 8
		menu(ExpandableListView.getPackedPositionForGroup(1), "Delete"); // JESS, confirmed
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		AppStart.run(50);
		String edited = names();
		assertEquals("Generic: SCR 4 (EN50494) dCSS 16 (EN50607) dCSS 32 (EN50607); Maker & Co: My SCR; ", edited);

		editor.pause().stop().destroy(); // saves unicable.xml
		openEditor(new Intent());
		assertEquals(edited, names());
		UnicableProduct saved = (UnicableProduct) list.getExpandableListAdapter().getChild(1, 0);
		// SCR 2, the second port row, is kept under key 1; rows given no frequency leave no entry.
		assertEquals("{1=1420}", saved.getScrs().toString());
	}

	@Test
	public void productDialogSurvivesARotation() throws InterruptedException {
		openEditor(new Intent());
		list.expandGroup(0);
		menu(ExpandableListView.getPackedPositionForChild(0, 3), "Edit"); // dCSS 32
		// recreate() destroys the activity and builds it again, as on rotation; the dialog must
		// come back under the same tag, still holding all 32 bands.
		editor.recreate();
		AppStart.run(50);
		assertEquals(32, ((RecyclerView) dialog("edit_unicable_product").findViewById(R.id.rvPorts)).getAdapter().getItemCount());
	}

	@Test
	public void savedListKeepsEveryUserBandAndThePositions() throws InterruptedException {
		openEditor(new Intent());
		// Destroying the editor at once writes the untouched default list, so the reopen below
		// shows what a save and a load keep.
		editor.pause().stop().destroy();
		openEditor(new Intent());
		UnicableProduct dcss32 = (UnicableProduct) list.getExpandableListAdapter().getChild(0, 3);
		assertEquals(32, dcss32.getScrs().size());
		assertEquals(2148, (int) dcss32.getScrs().get(32));
		assertEquals(4, dcss32.getPositions());
		// Comparing as lists checks the order as well: the SCR 4 product's bands must come back as
		// keys 0 to 3, ascending.
		assertEquals(Arrays.asList(0, 1, 2, 3), Arrays.asList(((UnicableProduct) list.getExpandableListAdapter().getChild(0, 0)).getScrs().keySet().toArray()));
	}
}
