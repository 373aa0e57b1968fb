package com.eltenex.finder500.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.eltenex.R;
import com.eltenex.base.Transponder;
import com.eltenex.finder500.base.DrhdDevice;
import com.eltenex.finder500.base.Util;
import com.eltenex.finder500.interfaces.MainActivityInterface;
import com.eltenex.finder500.reports.SatQualityReportSnapshot;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Dialog that briefly retunes the device's current transponder, switches it to the opposite
 * polarization and back, and shows each step in a progress dialog.
 */
public class CrossReport1DialogFragment extends DialogFragment {
    private DrhdDevice drhdDevice;
    private Context context;
    private MainActivityInterface mainActivityInterface;
    private SatQualityReportSnapshot reportSnapshot;
    private SimplyCrosspolTask task;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).create();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            this.context = context;
            mainActivityInterface = (MainActivityInterface) context;
            drhdDevice = mainActivityInterface.getDrhdDevice();
            // Span is set to the device maximum on every attach, before any report task starts.
            drhdDevice.setSpan(drhdDevice.getMaxSpan());
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement onSomeEventListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        String nitDescription = drhdDevice.getSignalInfo().getNitDescriptor();
        // A new snapshot and a new task are created on every resume, so returning to the dialog
        // repeats the whole sequence.
        reportSnapshot = new SatQualityReportSnapshot(Util.getVersionInfo(context)
                , drhdDevice.getHardwareInfo()
                , mainActivityInterface.getLocation(), nitDescription);
        Transponder[] transpondersSource = {(Transponder) drhdDevice.getTransponder()};
        task = new SimplyCrosspolTask();
        task.execute(transpondersSource);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The task runs on to put the tuning back; only its progress window goes with the screen.
        if (task != null) task.pd.dismiss();
    }
    // определяем фоновую задачу: переключение поляризации текущего транспондера
    @SuppressLint("StaticFieldLeak")
    private class SimplyCrosspolTask extends AsyncTask<Transponder, Transponder, Void> {
        private ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(getContext());// и ее прогресс диалог
            pd.setTitle(getString(R.string.wait_for_report));
            pd.setMessage(getString(R.string.wait_for_report));
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setIndeterminate(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Transponder... transponders) {

            pd.setMax(2);

            Transponder transponder = transponders[0];
            // Symbol rate is forced to 1000 on the shared transponder object before the first step
            // is pushed to the device, and put back before the last step.
            int symbolRate = transponder.getSymbolRate();
            transponder.setSymbolRate(1000);
            publishProgress(transponder);

            try {
                // Each polarization is held for five seconds. An interrupt only cuts the wait
                // short, and the sequence carries on.
                TimeUnit.SECONDS.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            transponder.flipPolarization();
            publishProgress(transponder);
            try {
                TimeUnit.SECONDS.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The second flip undoes the first, so the device ends on the polarization and symbol
            // rate it started with.
            transponder.flipPolarization();
            transponder.setSymbolRate(symbolRate);
            publishProgress(transponder);
            return null;
        }

        @Override
        protected void onProgressUpdate(Transponder... values) {
            super.onProgressUpdate(values);
            // This runs on the UI thread and sends the same transponder object to the device at
            // each step. The saved context serves once the fragment is closed or rotated away.
            drhdDevice.setTransponder(values[0]);
            pd.setProgress(pd.getProgress() + 1);
            String message = String.format(Locale.getDefault(), "%s: \n%s"
                    , context.getString(R.string.transponder)
                    , values[0].toString());
            pd.setMessage(message);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            pd.dismiss();
        }
    }
}
