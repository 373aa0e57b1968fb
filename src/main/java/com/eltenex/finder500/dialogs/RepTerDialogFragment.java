/*
 * Lets the user pick a terrestrial band, then tunes the device to each multiplex of that band in
 * turn to build a quality report. onAttach saves the device's span and port and widens the span to
 * the maximum. onCreateDialog loads the bands from XML into the list, and a pick builds the report
 * snapshot and starts the background task. The task tunes to each multiplex through progress
 * updates on the UI thread, waits five seconds, then records a result item. On completion the
 * report is saved as HTML and JSON and sent to the server, while a cancel only shows a toast; both
 * restore the saved span and return to the start menu.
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
import com.eltenex.base.Multiplex;
import com.eltenex.base.TerrestrialBand;
import com.eltenex.finder500.base.DrhdDevice;
import com.eltenex.finder500.base.Util;
import com.eltenex.finder500.base.ports.BasePort;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.finder500.interfaces.MainActivityInterface;
import com.eltenex.finder500.reports.Check.CheckBaseItem;
import com.eltenex.finder500.reports.Check.TerQualityResultItem;
import com.eltenex.finder500.reports.ReportController;
import com.eltenex.finder500.reports.TerQualityReportSnapshot;
import com.eltenex.parsers.TerrestrialXmlParser;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class RepTerDialogFragment extends DialogFragment {

    /**
     * Filled by the parser callback. Its indexes match the list positions because the adapter gets
     * one entry per band, added in the same order.
     */
    private ArrayList<BaseBand> bands;
    private TerrestrialBand selectedBand = null;
    private Context context;
    private MainActivityInterface mainActivityInterface;
    /**
     * Created when a band is picked. The task listener appends one result item per measured
     * multiplex and ReportController saves it.
     */
    private TerQualityReportSnapshot rs;
    private ProgressDialog pd;
    /**
     * Span and port saved in onAttach, before the maximum span is set, so they can be put back
     * when the report ends.
     */
    private int lastSpan;
    private BasePort lastSpanPort;
    private DrhdDevice drhdDevice;


    public RepTerDialogFragment() {

    }

    /**
     * Technician and comment travel in the arguments bundle, so they are still there when the
     * fragment is re-created. They are copied into the report once a band is picked.
     */
    public static RepTerDialogFragment newInstance(String technician, String comment) {
        RepTerDialogFragment dialog = new RepTerDialogFragment();

        Bundle args = new Bundle();
        args.putString("technician", technician);
        args.putString("comment", comment);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        bands = new ArrayList<>();
        // The adapter starts empty and gets its rows only when the parser reports its bands.
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
        TerrestrialXmlParser xmlParser = new TerrestrialXmlParser(getContext());
        // The callback replaces the empty list created above with the parsed bands.
        xmlParser.setParserListener(bands -> {
            this.bands = bands;
            for(BaseBand band : this.bands){
                adapter.add(band.toString());
            }
        });
        xmlParser.fetchXml();

        Dialog result = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.band_select)
                .setAdapter(adapter, (dialog, which) -> {
                    // which is the list position, and that is the same index in bands. The cast
                    // expects the parser to return TerrestrialBand objects.
                    selectedBand = (TerrestrialBand) bands.get(which);
                    rs = new TerQualityReportSnapshot(Util.getVersionInfo(context), drhdDevice.getHardwareInfo(), mainActivityInterface.getLocation(), selectedBand.getName());
                    rs.setReportParameter("technician", getArguments().getString("technician"));
                    rs.setReportParameter("comment", getArguments().getString("comment"));
                    // The mode is switched before the task starts, so the device is in measuring
                    // mode while the multiplexes are tuned.
                    mainActivityInterface.setMode(Constants.PROGRAM_MODE_MEASURES);
                    makeSimplyReport();
                }).create();
        // With outside touches ignored, the dialog is left only by picking a band or by a
        // back-press cancel, which runs onCancel.
        result.setCanceledOnTouchOutside(false);

        return result;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            this.context = context;
            // If the activity does not implement MainActivityInterface, the cast throws and the
            // exception is rethrown with a message.
            mainActivityInterface = (MainActivityInterface)context;
            drhdDevice = mainActivityInterface.getDrhdDevice();
            // The current span is saved before the maximum span is applied, so onCancel and the
            // report's end, done or cancelled, can put it back on the port it was taken from (the
            // report may switch the device to another port).
            lastSpan = drhdDevice.getSpan();
            lastSpanPort = drhdDevice.getBasePort();
            drhdDevice.setSpan(drhdDevice.getMaxSpan());

        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement onSomeEventListener");
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Closing without a pick puts back the saved span and leaves measuring mode.
        drhdDevice.setSpan(lastSpan);
        mainActivityInterface.setMode(Constants.PROGRAM_MODE_STARTMENU);
    }

    private void makeSimplyReport(){
        final ReportController rc = new ReportController(rs, mainActivityInterface);
        // The transponders are copied into an array because the task takes its input as varargs.
        Multiplex[] mpxs = new Multiplex[selectedBand.getSize()];
        for (int i = 0; i < selectedBand.getSize(); i++) {
            mpxs[i] = (Multiplex) selectedBand.getTransponders().get(i);
        }
        final SimplyReportTask rt = new SimplyReportTask();
        rt.setSimpleReportTaskListener(new SimpleReportTaskListener() {
            @Override
            public void onPreExecute() {
                pd = new ProgressDialog(context);
                pd.setTitle(R.string.wait_for_report);
                pd.setMessage(getString(R.string.wait_for_report_creation));
                pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pd.setProgressDrawable(context.getResources().getDrawable(R.drawable.progressbar_states));
                pd.setIndeterminate(false);
                // One step per multiplex, and each progress update adds one, so a band of 3
                // multiplexes ends at 3 of 3.
                pd.setMax(mpxs.length);
                pd.setCancelable(false);
                // cancel(false) does not interrupt the five-second wait. The loop stops at its
                // next isCancelled check, and onCancelled then runs instead of onPostExecute.
                pd.setButton(Dialog.BUTTON_NEGATIVE, "Cancel", (dialog, which) -> rt.cancel(false));
                pd.show();
            }

            @Override
            public void addCurrentTransponderInfo(int currentTransponderNumber) {
                // Runs on the background thread right after the wait. The number is 1-based, so
                // the first multiplex gives item 1.
                CheckBaseItem item = new TerQualityResultItem(currentTransponderNumber);
                item.checkTestPassed(drhdDevice);
                rs.addReportItem(item);
            }

            @Override
            public void onProgressUpdate(Multiplex multiplex) {
                // Runs on the UI thread and tunes the device to the multiplex before the
                // background wait starts.
                drhdDevice.setTransponder(multiplex);
                String message = String.format(Locale.getDefault(), "%s: \n%s", context.getString(R.string.transponder), multiplex.toString());
                pd.setMessage(message);
                pd.setProgress(pd.getProgress() + 1);
            }

            @Override
            public void onPostExecute() {
                int message;
                // With &&, the JSON report is not written when the HTML save fails. The server
                // upload below runs in both cases.
                if (rc.saveHtmlReport() && rc.saveJsonReport()){
                    message = R.string.report_saved;
                } else {
                    message = R.string.report_error;
                }
                mainActivityInterface.showToast(message, Toast.LENGTH_SHORT);
                rc.saveToServer();
                pd.dismiss();
                // The span goes back on the port that was active at attach time, even if the
                // report has moved the device to another port.
                lastSpanPort.setSpan(lastSpan);
                mainActivityInterface.setMode(Constants.PROGRAM_MODE_STARTMENU);
            }
            @Override
            public void onCancelled() {
                mainActivityInterface.showToast(R.string.report_canceled, Toast.LENGTH_SHORT);
                pd.dismiss();
                lastSpanPort.setSpan(lastSpan);
                mainActivityInterface.setMode(Constants.PROGRAM_MODE_STARTMENU);
            }
        });
        rt.execute(mpxs);
    }

    interface SimpleReportTaskListener{
        void onPreExecute();
        void addCurrentTransponderInfo(int currentTransponderNumber);
        void onProgressUpdate(Multiplex multiplex);
        void onPostExecute();
        void onCancelled();
    }

    /**
     * The class is static, so it holds no reference to the fragment and reaches it only through
     * the listener. That listener must be set before execute.
     */
    private static class SimplyReportTask extends AsyncTask<Multiplex, Multiplex, Void> {
        SimpleReportTaskListener listener;

        void setSimpleReportTaskListener(SimpleReportTaskListener listener){
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            listener.onPreExecute();
        }

        @Override
        protected Void doInBackground(Multiplex... multiplexs) {
            // Counts the multiplexes whose result has been recorded, starting the numbering at 1.
            int i = 0;
            for (Multiplex multiplex: multiplexs) {
                // The multiplex is published before the cancel check. After a cancel during a
                // wait, the next multiplex is still tuned before the loop ends.
                publishProgress(multiplex);
                if(isCancelled()) {
                    break;
                }
                try {
                    // Gives the device five seconds on each multiplex before reading its result,
                    // so a band of 10 takes about 50 seconds.
                    TimeUnit.SECONDS.sleep(5);
                } catch (InterruptedException e) {
                    // An interrupted wait is only logged. The result for that multiplex is still
                    // recorded.
                    e.printStackTrace();
                }
                listener.addCurrentTransponderInfo(++i);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Multiplex... values) {
            super.onProgressUpdate(values);
            listener.onProgressUpdate(values[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            listener.onPostExecute();
        }

        @Override
        protected void onCancelled() {
            // AsyncTask calls this instead of onPostExecute once the task has been cancelled.
            listener.onCancelled();
        }
    }

}
