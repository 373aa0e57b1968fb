/*
 * Builds a signal quality report for one satellite. The dialog lists satellites parsed from XML.
 * Picking one creates the report snapshot, switches to measure mode and starts a background task
 * that runs through the satellite's transponders one by one. For each one the device is tuned on
 * the UI thread, the task waits 5 seconds, then stores a result item. On completion the HTML
 * report is saved and sent to the server; both completion and cancel go back to the start menu.
 * Closing the picker returns to spectrum mode. The host activity must implement
 * MainActivityInterface.
 */
package com.eltenex.finder500.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.eltenex.R;
import com.eltenex.base.BaseBand;
import com.eltenex.base.Satellite;
import com.eltenex.base.Transponder;
import com.eltenex.finder500.base.DrhdDevice;
import com.eltenex.finder500.base.Util;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.finder500.interfaces.MainActivityInterface;
import com.eltenex.finder500.reports.Check.CheckBaseItem;
import com.eltenex.finder500.reports.Check.SatQualityResultItem;
import com.eltenex.finder500.reports.ReportController;
import com.eltenex.finder500.reports.SatQualityReportSnapshot;
import com.eltenex.parsers.SatelliteXmlParser;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class RepSatDialogFragment extends DialogFragment
{
	/**
	 * Created when a satellite is picked, filled by the task and written out by ReportController.
	 */
	private SatQualityReportSnapshot rs;
	private ProgressDialog pd;
	private Context context;
	private Satellite selectedSat = null;
	private ArrayList<BaseBand> satellites;
	private DrhdDevice drhdDevice;
	private MainActivityInterface mainActivityInterface;

	public static RepSatDialogFragment newInstance(String technician, String comment)
	{
		RepSatDialogFragment fragment = new RepSatDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("technician", technician);
		bundle.putString("comment", comment);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		satellites = new ArrayList<>();
		ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
		SatelliteXmlParser xmlParser = new SatelliteXmlParser(context);
		// Rows are added in list order, so the row index `which` also indexes satellites.
		xmlParser.setParserListener(_satellites -> {
			satellites = _satellites;
			for(BaseBand satellite : satellites)
			{
				adapter.add(satellite.toString());
			}
		});
		xmlParser.fetchXml();
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.satellite_select)
			.setAdapter(adapter, (di, which) -> {
				// Assumes each parsed entry is a Satellite.
				selectedSat = (Satellite) satellites.get(which);
				// Relies on onAttach having set context, drhdDevice and mainActivityInterface.
				rs = new SatQualityReportSnapshot(Util.getVersionInfo(context), drhdDevice.getHardwareInfo(), mainActivityInterface.getLocation(), selectedSat.getName());
				rs.setReportParameter("technician", getArguments().getString("technician"));
				rs.setReportParameter("comment", getArguments().getString("comment"));
				mainActivityInterface.setMode(Constants.PROGRAM_MODE_MEASURES);
				makeSimplyReport();
			})
			.create();
		// Outside taps do nothing; back still cancels and so reaches onCancel.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	public void onAttach(Context viewContext)
	{
		super.onAttach(viewContext);
		try
		{
			context = viewContext;
			// A host without the interface throws here, and the exception is rethrown with the
			// host named.
			mainActivityInterface = (MainActivityInterface)context;
			drhdDevice = mainActivityInterface.getDrhdDevice();
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(context.toString() + " must implement onSomeEventListener");
		}
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		// Leaving the picker without a choice returns to spectrum mode.
		mainActivityInterface.setMode(Constants.PROGRAM_MODE_SPECTRUM);
	}

	private void makeSimplyReport()
	{
		ReportController rc = new ReportController(rs, mainActivityInterface);
		// Copied into an array to pass as the task's varargs.
		final Transponder[] trs = new Transponder[selectedSat.getSize()];
		for(int i = 0; i < selectedSat.getSize(); i++)
			trs[i] = (Transponder)selectedSat.getTransponders().get(i);
		final SimplyReportTask rt = new SimplyReportTask();
		rt.setSimpleReportTaskListener(new SimpleReportTaskListener()
		{
			@Override
			public void onPreExecute()
			{
				// Runs on the UI thread before the background work; one bar step per transponder,
				// so the maximum is the count.
				pd = new ProgressDialog(context);
				pd.setTitle(R.string.wait_for_report);
				pd.setMessage(getString(R.string.wait_for_report_creation));
				pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				pd.setProgressDrawable(context.getResources().getDrawable(R.drawable.progressbar_states));
				pd.setIndeterminate(false);
				pd.setMax(trs.length);
				pd.setCancelable(false);
				pd.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// A non-interrupting cancel: the current wait and measurement finish, and
						// the loop stops at its next check.
						rt.cancel(false);
					}
				});
				pd.show();
			}

			@Override
			public void addCurrentTransponderInfo(int transponderIndex)
			{
				// Reads the device's current measurement on the background thread, after the wait
				// that follows tuning.
				CheckBaseItem item = new SatQualityResultItem(transponderIndex);
				item.checkTestPassed(drhdDevice);
				rs.addReportItem(item);
			}

			@Override
			public void onProgressUpdate(Transponder tr)
			{
				// Runs on the UI thread after each publish, so tuning lands at the start of that
				// transponder's 5 second wait.
				drhdDevice.setTransponder(tr);
				String message = String.format(Locale.getDefault(), "%s: \n%s", context.getString(R.string.transponder), tr.toString());
				pd.setMessage(message);
				pd.setProgress(pd.getProgress() + 1);
			}

			@Override
			public void onPostExecute()
			{
				// The toast reports whether the HTML save worked; the server upload is tried
				// either way.
				mainActivityInterface.showToast(rc.saveHtmlReport() ? R.string.report_saved : R.string.report_error, Toast.LENGTH_SHORT);
				rc.saveToServer();
				pd.dismiss();
				mainActivityInterface.setMode(Constants.PROGRAM_MODE_STARTMENU);
			}

			@Override
			public void onCancelled()
			{
				mainActivityInterface.showToast(R.string.report_canceled, Toast.LENGTH_SHORT);
				pd.dismiss();
				mainActivityInterface.setMode(Constants.PROGRAM_MODE_STARTMENU);
			}
		});
		rt.execute(trs);
	}

	/**
	 * Static, so it holds no fragment reference; all callbacks go through the listener, which must
	 * be set before execute.
	 */
	private static class SimplyReportTask extends AsyncTask<Transponder, Transponder, Void>
	{
		SimpleReportTaskListener listener;

		void setSimpleReportTaskListener(SimpleReportTaskListener listener)
		{
			this.listener = listener;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			listener.onPreExecute();
		}

		@Override
		protected Void doInBackground(Transponder... trs)
		{
			int i = 0;
			for(Transponder tr : trs)
			{
				// Publishes before the cancel check, e.g. with 3 transponders and no cancel,
				// progress reaches 3 and 3 items are added.
				super.publishProgress(tr);
				if(this.isCancelled())
					break;
				try
				{
					TimeUnit.SECONDS.sleep(5); //Wait before taking the measurement
				}
				catch(InterruptedException ex)
				{
					ex.printStackTrace();
				}
				// i follows the array order, so each item's index matches its transponder.
				listener.addCurrentTransponderInfo(i++);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Transponder... values)
		{
			super.onProgressUpdate(values);
			listener.onProgressUpdate(values[0]);
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			listener.onPostExecute();
		}

		@Override
		protected void onCancelled()
		{
			// After cancel, AsyncTask calls this instead of onPostExecute, so only one closing
			// path runs.
			listener.onCancelled();
		}
	}

	interface SimpleReportTaskListener
	{
		void onPreExecute();
		void addCurrentTransponderInfo(int transponderIndex);
		void onProgressUpdate(Transponder tr);
		void onPostExecute();
		void onCancelled();
	}
}
