package com.eltenex.finder500.views.diseqc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.eltenex.R;
import com.eltenex.finder500.MainActivity;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.standin.AppStart;
import com.eltenex.standin.StandInMeter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DiseqcTest {

	@After
	public void leave() {
		AppStart.close();
	}
	/**
	 * Set by startSpectrum(); the tests that host views directly leave it unused.
	 */
	private StandInMeter meter;
	private MainActivity activity;

	/** Start menu: connect to the stand-in meter, then satellite spectrum with its indicator panel. */
	private void startSpectrum() throws InterruptedException {
		meter = StandInMeter.pair();
		AppStart.freshPreferences();
		PreferenceHelper.getInstance().setLastUpdateCheck(System.currentTimeMillis());
		activity = AppStart.launch();
		AppStart.connect(activity, meter);
		activity.findViewById(R.id.sqbt_sat_spectrum).performClick();
		AppStart.run(300);
	}

	private AlertDialog openTypeDialog() throws InterruptedException {
		activity.findViewById(R.id.btnDiseqc).performClick();
		AppStart.run(100);
		return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("diseqc")).getDialog();
	}

	/** Picks the DiSEqC type by its label and returns the view the panel then shows. */
	private View chooseType(String label) throws InterruptedException {
		AlertDialog dialog = openTypeDialog();
		// The label must match an entry of the diseqcList array exactly, because its index is the
		// list position that gets clicked.
		int which = Arrays.asList(activity.getResources().getStringArray(R.array.diseqcList)).indexOf(label);
		dialog.getListView().performItemClick(null, which, which);
		AppStart.run(100);
		// The panel is a ViewAnimator, so the view it shows after the choice is the view for that
		// type.
		return ((ViewAnimator) activity.findViewById(R.id.vaDiseqc)).getCurrentView();
	}

	/** Presses a button and returns the DiSEqC bytes the stand-in meter then receives. */
	private String send(View button) throws InterruptedException {
		// Commands are counted before the click so that only one sent because of it is reported.
		int count = meter.getDiseqcCommands().size();
		button.performClick();
		// Polls up to 40 times at 50 ms, 2 s of app time, for a new command.
		for (int i = 0; i < 40 && meter.getDiseqcCommands().size() == count; i++)
			AppStart.run(50);
		List<byte[]> commands = meter.getDiseqcCommands();
		// With no new command the result is the word nothing; otherwise it is the newest command
		// as hex.
		return commands.size() == count ? "nothing" : hex(commands.get(commands.size() - 1));
	}

	private static String hex(byte[] bytes) {
		StringBuilder text = new StringBuilder();
		for (byte b : bytes)
			text.append(String.format("%02X ", b));
		return text.toString().trim();
	}

	private static View findByTag(View view, String tag) {
		// Only a shown view matches, so among views with the same tag the one actually visible is
		// found; the search is depth first and the first match wins.
		if (tag.equals(view.getTag()) && view.isShown())
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findByTag(((ViewGroup) view).getChildAt(i), tag);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * The ViewPager sits inside the given view under R.id.container; after the switch and 50 ms,
	 * the button for that page is found by its command template tag.
	 */
	private static View page(View pager, int item, String tag) throws InterruptedException {
		((ViewPager) pager.findViewById(R.id.container)).setCurrentItem(item, false);
		AppStart.run(50);
		return findByTag(pager, tag);
	}

	@Test
	public void typeDialogShowsTheChosenViewAndSendsResetToAll() throws InterruptedException {
		startSpectrum();
		View view = chooseType("DiSEqC 1.1");
		assertTrue(view instanceof Diseqc11View);
		assertEquals("DiSEqC 1.1", ((Button) activity.findViewById(R.id.btnDiseqc)).getText().toString());
		// The reset is the neutral button of a freshly opened type dialog.
		assertEquals("E0 01 00", send(openTypeDialog().getButton(Dialog.BUTTON_NEUTRAL)));
	}

	@Test
	public void typeDialogRestoredAfterRotationClosesOnReset() throws InterruptedException {
		startSpectrum();
		openTypeDialog();
		// Recreating the activity stands in for a rotation; the new activity is fetched from the
		// controller because the old one has been destroyed.
		AppStart.controller().recreate();
		AppStart.run(300);
		activity = AppStart.controller().get();
		AlertDialog restored = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("diseqc")).getDialog();
		restored.getButton(Dialog.BUTTON_NEUTRAL).performClick();
		AppStart.run(100);
		// The restored dialog must still respond to its button after recreation.
		assertFalse(restored.isShowing());
	}

	@Test
	public void switchAndMotorViewsSendTheirCommandsToTheMeter() throws InterruptedException {
		startSpectrum();
		// LNB 13 V (power mode 2) adds nothing to port B's tag 4
		assertEquals("E0 10 38 F4", send(chooseType("DiSEqC 1.0").findViewById(R.id.btPort2)));
		assertEquals("E0 10 39 FB", send(chooseType("DiSEqC 1.1").findViewById(R.id.btPort12)));
		View motor = chooseType("DiSEqC 1.2");
		View gotoPosition = page(motor, 2, "[E0 31 6B %02X]");
		((EditText) ((View) gotoPosition.getParent()).findViewById(R.id.tvParameter)).setText("5");
		assertEquals("E0 31 6B 05", send(gotoPosition));
		// the elevation pager addresses the elevation positioner (0x32)
		View elevation = chooseType("DiSEqC 1.2 Elevation");
		assertEquals("E0 32 68 FF", send(page(elevation, 1, "[E0 31 68 %02X]")));
		// DiSEqC OFF still offers a standby command.
		assertEquals("E0 00 02", send(chooseType("DiSEqC OFF").findViewById(R.id.btnStandby)));
	}

	@Test
	public void usalsSendsTheAzimuthForTheLocation() throws InterruptedException {
		Application application = RuntimeEnvironment.getApplication();
		// Location permissions are granted before the spectrum starts so the GPS button can read
		// the simulated fix.
		shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		startSpectrum();
		View usals = chooseType("USALS");
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(-33.9);
		fix.setLongitude(151.2);
		fix.setTime(System.currentTimeMillis());
		// The fix is set before the GPS button is pressed, so a location is ready when it is.
		shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		usals.findViewById(R.id.btnGps).performClick();
		AppStart.run(50);
		Button location = usals.findViewById(R.id.btnEditUsals);
		// A negative latitude is shown with S, and a positive longitude with E.
		assertEquals("Location: 33.9S 151.2E", location.getText().toString());

		location.performClick();
		AppStart.run(100);
		Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("diseqc")).getDialog();
		// a lone decimal point is no number: the field says so and the dialog stays
		((EditText) dialog.findViewById(R.id.etLatitude)).setText(".");
		dialog.findViewById(R.id.btnOk).performClick();
		// The error text is the range the field accepts.
		assertEquals("Latitude: 0...90", ((EditText) dialog.findViewById(R.id.etLatitude)).getError().toString());
		((EditText) dialog.findViewById(R.id.etLatitude)).setText("48.2");
		((android.widget.RadioButton) dialog.findViewById(R.id.rbN)).setChecked(true);
		((EditText) dialog.findViewById(R.id.etLongitude)).setText("11.6");
		dialog.findViewById(R.id.btnOk).performClick();
		usals.findViewById(R.id.btnEditSatPosition).performClick();
		AppStart.run(100);
		dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("satLocation")).getDialog();
		((EditText) dialog.findViewById(R.id.etLongitude)).setText(".");
		dialog.findViewById(R.id.btnOk).performClick();
		// The satellite dialog also rejects a lone point, leaving an error on the field.
		assertNotNull(((EditText) dialog.findViewById(R.id.etLongitude)).getError());
		((EditText) dialog.findViewById(R.id.etLongitude)).setText("19.2");
		dialog.findViewById(R.id.btnOk).performClick();
		AppStart.run(100);
		assertEquals("19.2E", ((Button) usals.findViewById(R.id.btnEditSatPosition)).getText().toString());
		// azimuth -10.15 degrees: west (D), 10 = 0x0A, 0.15 = 2/16
		assertEquals("E0 31 6E D0 A2", send(usals.findViewById(R.id.btnGoto)));
		// The USALS location entered in the dialog is kept in the preferences.
		assertEquals(48.2f, PreferenceHelper.getInstance().getUsalsLatitude(), 0.001f);
	}

	/**
	 * Holds commands caught by the direct listeners in the order they were sent. JUnit builds a
	 * new test object for each test, so the list starts empty every time.
	 */
	private final List<byte[]> sent = new ArrayList<>();

	/**
	 * Empties the preferences first, then returns a bare activity for the views to live in.
	 */
	private FragmentActivity host() {
		AppStart.freshPreferences();
		return Robolectric.buildActivity(FragmentActivity.class).setup().get();
	}

	@Test
	public void diseqc10AddsTheLnbPowerModeToThePort() {
		Diseqc10View view = new Diseqc10View(host());
		view.setDiseqcCommandListener(sent::add);
		view.setLnbPowerMode(5); // 18 V with 22 kHz
		view.findViewById(R.id.btPort3).performClick();
		view.setLnbPowerMode(0); // LNB power off
		view.findViewById(R.id.btPort3).performClick();
		// Sent straight to the listener, a command carries two more bytes before E0 and two zero
		// bytes after it; the two presses differ only in the last payload byte, FB against F8.
		assertEquals("3D 58 E0 10 38 FB 00 00", hex(sent.get(0)));
		assertEquals("3D 58 E0 10 38 F8 00 00", hex(sent.get(1)));
	}

	@Test
	public void motorStepsOutsideTheRangeAreRefused() throws InterruptedException {
		FragmentActivity activity = host();
		// the elevation pager passes the refusal on too: nothing is sent
		for (Diseqc12PagerView pager : new Diseqc12PagerView[]{new Diseqc12PagerView(activity), new Diseqc12ElevationPagerView(activity)}) {
			sent.clear();
			pager.setDiseqcCommandListener(sent::add);
			// Setting the pager as content attaches it, which findByTag needs because only shown
			// views match.
			activity.setContentView(pager);
			View west = page(pager, 1, "[E0 31 69 %02X]");
			TextView steps = ((View) west.getParent()).findViewById(R.id.tvParameter);
			steps.setText("128");
			west.performClick();
			// A refused step count reaches the listener as null and leaves an error on the field.
			assertNull(sent.get(0));
			assertNotNull(steps.getError());
			steps.setText("127");
			west.performClick();
			// 127 steps arrive as 81, which is -127 as a signed byte; only the address byte tells
			// the two pagers apart.
			assertEquals(pager instanceof Diseqc12ElevationPagerView ? "3D 58 E0 32 69 81 00 00" : "3D 58 E0 31 69 81 00 00", hex(sent.get(1)));
		}
	}

	@Test
	public void usalsTakesTheSatelliteSideFromTheSelectedSatellite() {
		DiseqcUsalsView view = new DiseqcUsalsView(host());
		view.setDiseqcCommandListener(sent::add);
		view.updateUsalsLocation(48.2f, 11.6f);
		// Only the position part of the satellite name is shown on the button.
		view.setSatellite("13.0W Hispasat");
		assertEquals("13.0W", ((Button) view.findViewById(R.id.btnEditSatPosition)).getText().toString());
		view.findViewById(R.id.btnGoto).performClick();
		// azimuth +31.55 degrees: east (E), 31 = 0x1F, 0.55 = 9/16
		assertEquals("3D 5A E0 31 6E E1 F9 00", hex(sent.get(0)));
	}

	@Test
	public void usalsAzimuthJustUnderAWholeDegreeRoundsUpToIt() throws InterruptedException {
		FragmentActivity activity = host();
		// 48.4N 11.7E to 19.2E: azimuth -9.985 degrees, 15.76/16 past 9, is sent as 10 (0x0A), 0/16
		DiseqcUsalsView view = new DiseqcUsalsView(activity);
		view.setDiseqcCommandListener(sent::add);
		view.updateUsalsLocation(48.4f, 11.7f);
		view.setSatellite("19.2E Astra");
		view.findViewById(R.id.btnGoto).performClick();
		assertEquals("3D 5A E0 31 6E D0 A0 00", hex(sent.get(0)));
		// The pager version reads the satellite position from its text field and must give the
		// same bytes.
		DiseqcUsalsPagerView pager = new DiseqcUsalsPagerView(activity);
		pager.setDiseqcCommandListener(sent::add);
		pager.updateUsalsLocation(48.4f, 11.7f);
		activity.setContentView(pager);
		AppStart.run(50);
		((EditText) pager.findViewById(R.id.etSatLongitude)).setText("19.2E");
		pager.findViewById(R.id.btnGoto).performClick();
		assertEquals("3D 5A E0 31 6E D0 A0 00", hex(sent.get(1)));
	}
}
