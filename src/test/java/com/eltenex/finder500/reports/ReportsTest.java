package com.eltenex.finder500.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.android.volley.NetworkDispatcher;
import com.eltenex.R;
import com.eltenex.base.DvbSystem;
import com.eltenex.base.Fec;
import com.eltenex.base.Polarization;
import com.eltenex.base.Transponder;
import com.eltenex.finder500.MainActivity;
import com.eltenex.finder500.base.Converter;
import com.eltenex.finder500.fragments.CrossReport1DialogFragment;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.helpers.XmlResourcesHelper;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.standin.AppStart;
import com.eltenex.standin.StandInMeter;
import com.eltenex.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.function.LongSupplier;

/**
 * Reports from the start menu with the stand-in meter connected: Reports -> report type ->
 * technician/comment -> satellite or band; files land in the Download folder, quality reports are
 * uploaded to the stand-in report server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportsTest {
	private StandInMeter meter;
	/**
	 * Null until startServer() runs; it stays null in tests that need no server.
	 */
	private StandInServer server;
	private MainActivity activity;
	/**
	 * Longest time in milliseconds a report thread may stay in one sleep before the waker
	 * interrupts it. It is volatile because tests write it while waker threads read it on every
	 * poll.
	 */
	private volatile long longestWait = 5000;

	@Before
	public void pairMeter() {
		meter = StandInMeter.pair();
		// The report tasks wait in a plain sleep per transponder: 5 s for the quality reports, 25 s
		// for the channel report. Waits are cut to longestWait (the code carries on when its sleep
		// is interrupted): 5 s lets the stand-in's readings settle as in the quality reports. Each
		// sleep is timed from its own start: the worker's waited count tells one from the next, as
		// the worker runs only a moment between them.
		ThreadMXBean threads = ManagementFactory.getThreadMXBean();
		// Every AsyncTask now starts at once on a new thread of its own instead of on
		// Robolectric's paused executor, and each gets a waker thread that polls it every 20 ms.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			Thread worker = new Thread(task, "report task");
			Thread waker = new Thread(() -> {
				try {
					// sleeps starts at -1, which no waited count equals, so the first poll never
					// counts as time asleep; the loop ends when the worker finishes.
					for (long asleep = 0, sleeps = -1; worker.isAlive(); Thread.sleep(20)) {
						ThreadInfo info = threads.getThreadInfo(worker.getId());
						// No thread info means the worker has already ended.
						if (info == null)
							break;
						// Time adds up only while the worker stays in the same timed wait. With
						// longestWait at 5000 that takes 250 polls of 20 ms in a row, and a new
						// sleep changes the waited count and starts the total again from zero.
						asleep = info.getThreadState() == Thread.State.TIMED_WAITING && info.getWaitedCount() == sleeps ? asleep + 20 : 0;
						sleeps = info.getWaitedCount();
						if (asleep >= longestWait) {
							// The interrupt ends the current sleep; asleep returns to zero so the
							// next sleep gets the full allowance.
							worker.interrupt();
							asleep = 0;
						}
					}
				} catch (InterruptedException ignored) {
				}
			});
			worker.start();
			waker.start();
		});
	}

	@After
	public void stopServer() {
		AppStart.close();
		if (server != null)
			server.stop();
	}

	/** Starts the stand-in server; port 80 may be held a while by another test run on this machine. */
	private void startServer() throws Exception {
		// Up to 61 attempts one second apart, about a minute, before the last BindException is
		// rethrown; any other exception ends the loop at once.
		for (int i = 0; server == null; i++) {
			try {
				server = StandInServer.start();
			} catch (java.net.BindException e) {
				if (i == 60)
					throw e;
				Thread.sleep(1000);
			}
		}
	}

	/** Starts and connects the app (universal LNB, given working mode), then Reports -> item -> OK. */
	private void openReport(Constants.WorkMode mode, int item, String comment) throws Exception {
		// Every preference below is set after freshPreferences() and before launch(), so the app
		// starts with them.
		AppStart.freshPreferences();
		PreferenceHelper preferences = PreferenceHelper.getInstance();
		preferences.setLastUpdateCheck(System.currentTimeMillis());
		preferences.setSatConverter(Converter.createBandDescriptor(9750, 10600, 950, 2150, 0));
		preferences.setWorkingMode(mode);
		// the storage permission the start asks for, granted as a user does to save reports
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity = AppStart.launch();
		AppStart.connect(activity, meter);
		activity.findViewById(R.id.sqbt_reports).performClick();
		idle();
		// The report types list lives in the dialog of the fragment tagged reports. In these
		// tests, position 0 leads to the quality report list tagged q_report and position 1 to the
		// channel report list tagged satellite.
		ListView types = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("reports")).getDialog().findViewById(R.id.listView);
		types.performItemClick(types.getChildAt(item), item, item);
		idle();
		// The latest alert dialog is the technician and comment form the chosen type opens; OK
		// confirms it, and the next idle shows the list for pick().
		AlertDialog parameters = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) parameters.findViewById(R.id.etTechnician)).setText("Ivan");
		((EditText) parameters.findViewById(R.id.etComment)).setText(comment);
		parameters.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Picks the named satellite or band in the list the report shows under the tag. */
	private void pick(String tag, String name) {
		AlertDialog list = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
		ListAdapter adapter = list.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Matching is on a substring of the item text, so the first item that contains the
			// name wins.
			if (adapter.getItem(i).toString().contains(name)) {
				shadowOf(list).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	/** Lets the report run until it ends or is cancelled: the start menu (mode 22) is back. */
	private void runReport() throws InterruptedException {
		// At most 300 rounds of 100 ms, which is 30 s of app time. The loop stops early once mode
		// 22 returns and does not fail on timeout, so each test checks the mode or the results
		// itself.
		for (int i = 0; i < 300 && activity.getMode() != 22; i++)
			AppStart.run(100);
	}

	/** The HTML report whose name starts so in the Download folder, or null. */
	private static File download(String prefix) {
		File[] files = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).listFiles();
		// listFiles() gives null when the folder is missing, which is read as no files; when
		// several files match, the first in listing order is returned.
		for (File file : files == null ? new File[0] : files)
			if (file.getName().startsWith(prefix) && file.getName().endsWith(".html"))
				return file;
		return null;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private JSONObject upload() throws InterruptedException {
		// Waits up to 50 rounds of 100 ms for the first request, then requires exactly one, so a
		// second upload fails the test.
		for (int i = 0; i < 50 && server.received().isEmpty(); i++)
			AppStart.run(100);
		List<StandInServer.Received> received = server.received();
		assertEquals(1, received.size());
		assertEquals("POST /manual_500/report", received.get(0).method + " " + received.get(0).path);
		try {
			return new JSONObject(received.get(0).body);
		} catch (Exception e) {
			// An unparsable body fails the test with the body itself as the message.
			throw new AssertionError(received.get(0).body, e);
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void satelliteReportWritesMeasuredValuesAndUploadsThem() throws Exception {
		startServer();
		openReport(Constants.WorkMode.WM_SAT, 0, "roof");
		pick("q_report", "Amazonas Nexus");
		runReport();

		JSONObject report = upload();
		assertEquals("satQuality", report.getJSONObject("reportInfo").getString("snapshotType"));
		assertEquals("Amazonas Nexus", report.getJSONObject("reportInfo").getString("satName"));
		JSONObject item = report.getJSONArray("resultItems").getJSONObject(0);
		assertTrue(item.toString(), item.getDouble("rssi") > 40 && item.getDouble("snr") > 0);
		// passed = LM c/n > 0 and LM mer > 0 and PE 0
		boolean passed = item.getDouble("lmCn") > 0 && item.getDouble("lmMer") > 0 && item.getInt("pe") == 0;
		// The app's verdict must match the rule recomputed here from the uploaded values.
		assertEquals(passed, item.getBoolean("testPassed"));

		// The file name starts with ok or bad according to the verdict, followed by SAT, the
		// comment and a dot.
		File html = download((passed ? "ok" : "bad") + ".SAT-roof.");
		assertNotNull(html);
		String text = read(html);
		assertTrue(text.contains("Ivan<br>") && text.contains("Amazonas Nexus<br>"));
		assertTrue(text.contains("<td>" + item.getString("transponder") + "</td>"));
		// The expected SNR text is formatted from the same float value in the default locale, so
		// the decimal separator matches; for example, 12.34 appears as 12.3 in an English locale.
		assertTrue(text.contains(String.format(Locale.getDefault(), "<td>%.1f<div", (float) item.getDouble("snr"))));
		assertTrue(text.contains("<td>" + (passed ? "OK" : "BAD") + "</td>"));
		assertTrue(ShadowToast.showedToast("Report saved"));
		assertEquals(22, activity.getMode());
	}

	@Test
	public void terrestrialReportPassesOnlyMultiplexesWithFec() throws Exception {
		startServer();
		meter.setOffAir(498);
		openReport(Constants.WorkMode.WM_TER, 0, "");
		// Counts live Volley NetworkDispatcher threads; the first count is taken after the app has
		// started, so only threads started later would change it.
		LongSupplier requestThreads = () -> Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
		long threadsBefore = requestThreads.getAsLong();
		pick("q_report", "Moscow"); // 546 MHz on the air, 498 MHz not
		runReport();

		JSONArray items = upload().getJSONArray("resultItems");
		assertEquals(2, items.length());
		// the upload goes through the app's request queue, starting no threads of its own
		assertEquals(threadsBefore, requestThreads.getAsLong());
		// The locked multiplex is expected first and the unlocked one second.
		JSONObject locked = items.getJSONObject(0), unlocked = items.getJSONObject(1);
		assertTrue(locked.toString(), locked.getBoolean("testPassed") && !locked.getString("fec").equals("---"));
		assertEquals("NOT LOCKED", unlocked.getString("modulation"));
		assertEquals(false, unlocked.getBoolean("testPassed"));

		// One failed multiplex makes the whole report bad, as the file prefix shows.
		File html = download("bad.report_ter-");
		assertNotNull(html);
		String text = read(html);
		assertTrue(text.contains("<td>OK</td>") && text.contains("<td>BAD</td>"));
		// A JSON file with the same name sits beside the HTML file and holds both results.
		File json = new File(html.getPath().replace(".html", ".json"));
		assertEquals(2, new JSONObject(read(json)).getJSONArray("resultItems").length());
	}

	@Test
	public void terrestrialReportOfABandWithoutMultiplexesIsSaved() throws Exception {
		// Writes a band list with a single location and no multiplexes to the file the XML helper
		// names, before openReport() launches the app.
		File bands = new File(XmlResourcesHelper.getInstance().getXmlFilename("terrestrial.xml"));
		bands.getParentFile().mkdirs();
		Files.write(bands.toPath(), "<locations><terrestrial name=\"Empty\"></terrestrial></locations>".getBytes());
		// No server is started, so only the saved report is checked here.
		openReport(Constants.WorkMode.WM_TER, 0, "");
		pick("q_report", "Empty");
		runReport();

		// A report with no multiplexes still counts as ok and is saved.
		assertTrue(ShadowToast.showedToast("Report saved"));
		assertNotNull(download("ok.report_ter-"));
	}

	@Test
	public void terrestrialReportGivesTheSpanBack() throws Exception {
		// A shorter allowance per sleep keeps the run up to the cancel short.
		longestWait = 1000;
		AppStart.freshPreferences();
		PreferenceHelper.getInstance().setLastUpdateCheck(System.currentTimeMillis());
		PreferenceHelper.getInstance().setWorkingMode(Constants.WorkMode.WM_TER);
		// The span is stored as -300 here, while the device reports 300 once the spectrum screen
		// has been shown.
		PreferenceHelper.getInstance().setSpanTer(-300);
		activity = AppStart.launch();
		AppStart.connect(activity, meter);
		// the terrestrial spectrum at span 300, then the report from the start menu
		activity.findViewById(R.id.sqbt_sat_spectrum).performClick();
		AppStart.run(300);
		activity.onBackPressed();
		AppStart.run(300);
		// This is the span the cancelled report must leave behind.
		assertEquals(300, activity.getDrhdDevice().getSpan());
		activity.findViewById(R.id.sqbt_reports).performClick();
		idle();
		ListView types = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("reports")).getDialog().findViewById(R.id.listView);
		types.performItemClick(types.getChildAt(0), 0, 0);
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		pick("q_report", "Moscow");
		// Half a second into the report, the progress dialog's negative button cancels it.
		AppStart.run(500);
		((ProgressDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(ProgressDialog.BUTTON_NEGATIVE).performClick();
		runReport();
		assertEquals(300, activity.getDrhdDevice().getSpan());
	}

	@Test
	public void crossPolarizationCheckClosedEarlyStillGivesTheTuningBack() throws Exception {
		AppStart.freshPreferences();
		PreferenceHelper.getInstance().setLastUpdateCheck(System.currentTimeMillis());
		activity = AppStart.launch();
		AppStart.connect(activity, meter);
		// Tunes a known transponder first; its text form is compared at the end.
		activity.getDrhdDevice().setTransponder(new Transponder(1318, 27500, Polarization.H, Fec.from(2), DvbSystem.S));
		// no screen opens the check yet: it is shown over the start menu
		CrossReport1DialogFragment check = new CrossReport1DialogFragment();
		check.show(activity.getSupportFragmentManager(), "cross");
		// The check runs for one second, is dismissed, and 11 more seconds pass before the tuning
		// is read back.
		AppStart.run(1000);
		check.dismiss();
		AppStart.run(11000);
		assertEquals(" 1318 H 27500 S", activity.getDrhdDevice().getTransponder().toString());
	}

	@Test
	public void channelReportListsServicesAndIsNotUploaded() throws Exception {
		startServer();
		// Item 1 is the channel report, whose satellite list is tagged satellite rather than
		// q_report.
		openReport(Constants.WorkMode.WM_SAT, 1, "dish");
		pick("satellite", "Amazonas Nexus");
		runReport();

		File html = download("report_chnl-");
		assertNotNull(html);
		String text = read(html);
		// the stand-in's network name and its two services
		assertTrue(text, text.contains("<td>2</td>\n<td>Stand-in</td>") && text.contains("Total services: 2"));
		assertTrue(text.contains("Ivan<br>") && text.contains("dish<br>"));
		// Half a second more gives a late upload time to arrive before the server is checked as
		// empty.
		AppStart.run(500);
		assertTrue(server.received().isEmpty());
	}

	@Test
	public void cancelledReportWritesNothing() throws Exception {
		startServer();
		// A one-second allowance per sleep; the cancel comes 500 ms after the satellite is picked.
		longestWait = 1000;
		openReport(Constants.WorkMode.WM_SAT, 0, "cancel");
		pick("q_report", "Hot Bird");
		AppStart.run(500);
		ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
		progress.getButton(ProgressDialog.BUTTON_NEGATIVE).performClick();
		runReport();

		assertTrue(ShadowToast.showedToast("Report canceled"));
		// Neither verdict prefix may appear, so no partial report was written.
		assertEquals(null, download("bad.SAT-cancel"));
		assertEquals(null, download("ok.SAT-cancel"));
		assertTrue(server.received().isEmpty());
		assertEquals(22, activity.getMode());
	}

	@Test
	public void reportWithoutReportServerIsStillSaved() throws Exception {
		// no stand-in server: discovery fails, the upload goes nowhere
		longestWait = 1000;
		openReport(Constants.WorkMode.WM_SAT, 0, "offline");
		pick("q_report", "Amazonas Nexus");
		runReport();

		assertTrue(ShadowToast.showedToast("Report saved"));
		assertTrue(download("bad.SAT-offline.") != null || download("ok.SAT-offline.") != null);
	}
}
