/*
 * Builds a channel report for one satellite. A dialog lists the satellites parsed by
 * SatelliteXmlParser, and picking one creates a ChannelReportSnapshot and runs SimplyReportTask
 * over that satellite's transponders. For each transponder the task tunes drhdDevice on the UI
 * thread, waits 25 seconds in the background, records the current transponder info and advances a
 * progress dialog. The program mode moves to measures when the run starts, back to spectrum if the
 * selection dialog is cancelled, and to the start menu when the run ends or is cancelled.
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

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.eltenex.R;
import com.eltenex.base.BaseBand;
import com.eltenex.base.Transponder;
import com.eltenex.finder500.base.DrhdDevice;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.finder500.interfaces.MainActivityInterface;
import com.eltenex.finder500.reports.ChannelReportSnapshot;
import com.eltenex.parsers.SatelliteXmlParser;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ChannelDialogFragment extends DialogFragment {
    private final String TAG = "RepSatDialogFragment";

    private DrhdDevice drhdDevice;
    private MainActivityInterface mainActivityListener;
    private ArrayList<BaseBand> satellites;
    private Context context;
    private BaseBand selectedSat = null;
    private ChannelReportSnapshot rs;

    public ChannelDialogFragment() {
    }

    /**
     * Technician and comment travel in the argument bundle, so they survive fragment recreation;
     * they are read back when a satellite is chosen.
     */
    public static ChannelDialogFragment newInstance(String technician,
                                                    String comment) {
        ChannelDialogFragment dialog = new ChannelDialogFragment();
        Bundle args = new Bundle();
        args.putString("technician", technician);
        args.putString("comment", comment);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        satellites = new ArrayList<>();
        context = getContext();

        final ArrayAdapter<String> satAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
        SatelliteXmlParser parser = new SatelliteXmlParser(getContext());
        // The parsed list replaces satellites, and its names fill the adapter in the same order,
        // so a clicked position indexes straight into satellites.
        parser.setParserListener(baseBands -> {
            satellites = baseBands;
            for (BaseBand band : satellites)
                satAdapter.add(band.toString());
        });
        parser.fetchXml();

        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.satellite_select)
                .setAdapter(satAdapter, (dialog1, which) -> {
                    // Clicking a satellite starts the whole report; the snapshot gets the host's
                    // current location and the satellite name.
                    selectedSat = satellites.get(which);
                    rs = new ChannelReportSnapshot(drhdDevice, mainActivityListener.getLocation(), selectedSat.getName());
                    rs.setTechnician(getArguments().getString("technician"));
                    rs.setComment(getArguments().getString("comment"));

                    mainActivityListener.setMode(Constants.PROGRAM_MODE_MEASURES);
                    makeSimplyReport();
                })
                .create();

        // Outside touches are ignored, so the dialog closes only when a satellite is chosen or the
        // dialog is cancelled.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement MainActivityInterface, otherwise the cast fails and a
            // ClassCastException is thrown. drhdDevice is taken from the host here, before any
            // dialog is built.
            mainActivityListener = (MainActivityInterface) context;
            drhdDevice = mainActivityListener.getDrhdDevice();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement onSomeEventListener");
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Backing out of the selection dialog returns to spectrum mode.
        mainActivityListener.setMode(Constants.PROGRAM_MODE_SPECTRUM);
    }

    private void makeSimplyReport() {
        // Copies the selected satellite's transponders into an array for the task; each entry must
        // be a Transponder, or the cast throws.
        Transponder[] transponders = new Transponder[selectedSat.getSize()];
        for (int i = 0; i < selectedSat.getSize(); ++i) {
            transponders[i] = (Transponder) selectedSat.getTransponders().get(i);
        }
        new SimplyReportTask().execute(transponders);
    }

    private class SimplyReportTask extends AsyncTask<Transponder, Transponder, Void> {

        private ProgressDialog pd;
        private String sTransponder;
        int counter;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            sTransponder = getString(R.string.transponder);
            counter = 0;
            pd = new ProgressDialog(context);
            pd.setTitle(getString(R.string.wait_for_report));
            pd.setMessage(getString(R.string.wait_for_report_creation));
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setProgressDrawable(context.getResources().getDrawable(R.drawable.progressbar_states));
            pd.setIndeterminate(false);
            // The back key cannot dismiss the progress dialog; only the Cancel button stops the
            // run.
            pd.setCancelable(false);
            pd.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // cancel(false) does not interrupt the 25-second sleep. The loop sees the flag
                    // on its next pass, and onCancelled then runs instead of onPostExecute.
                    cancel(false);
                }
            });
            pd.show();
        }

        @Override
        protected Void doInBackground(Transponder... transponders) {

            pd.setMax(transponders.length);
            // Each pass first publishes the transponder so the device is retuned on the UI thread,
            // then checks for cancel, and records 25 seconds later. A run over 40 transponders
            // takes roughly 1000 seconds. After a cancel, the pass already sleeping still records
            // its transponder before the loop returns.
            for (Transponder item : transponders) {
                publishProgress(item);
                if (isCancelled())
                    return null;
                try {
                    TimeUnit.SECONDS.sleep(25);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                rs.addCurrentTransponderInfo();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Transponder... item) {
            super.onProgressUpdate(item);
            drhdDevice.setTransponder(item[0]);
            // Progress rises by one per tuned transponder, so the bar reaches the maximum set in
            // doInBackground at the last one.
            pd.setProgress(pd.getProgress() + 1);
            String message = String.format(Locale.getDefault(), "%s: \n%s",
                    sTransponder, item[0].toString());
            pd.setMessage(message);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Only a completed run saves the HTML report, and the toast shows whether saving
            // succeeded.
            if (rs.saveHtmlReport()) {
                mainActivityListener.showShortToast("Report saved");
            } else {
                mainActivityListener.showShortToast("Report saving error");
            }
            pd.dismiss();
            mainActivityListener.setMode(Constants.PROGRAM_MODE_STARTMENU);
        }

        @Override
        public void onCancelled() {
            // A cancelled run saves nothing and returns to the start menu.
            mainActivityListener.showToast(R.string.report_canceled, Toast.LENGTH_SHORT);
            pd.dismiss();
            mainActivityListener.setMode(Constants.PROGRAM_MODE_STARTMENU);
        }
    }
}
