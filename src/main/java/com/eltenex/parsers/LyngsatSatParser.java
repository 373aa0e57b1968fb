/*
 * Fetches satellite lists in the background and hands them, sorted, to a listener. onPreExecute
 * runs first on the UI thread: it reads the activity's location, takes the longitude as the
 * azimuth and opens a progress dialog. doInBackground reads each address through
 * LyngsatSatExtractor, keeps the entries near that azimuth and reports the running count, which
 * onProgressUpdate shows. onPostExecute closes the dialog and then either shows an error toast or
 * passes the list on.
 */
package com.eltenex.parsers;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.eltenex.R;
import com.eltenex.base.BaseBand;
import com.eltenex.base.Satellite;
import com.eltenex.base.SatelliteLyng;
import com.eltenex.sateditor.SateditActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LyngsatSatParser extends AsyncTask<Void, Integer, List> {
    private final String TAG = "LyngsatSatParser";
    private final SateditActivity mActivity;
    private ProgressDialog pd;
    private List<BaseBand> satellites;
    private SatLyngParserListener listener;

    // addresses to parse
    private final String[] pages = {"http://www.lyngsat.com/asia.html",
            "http://www.lyngsat.com/europe.html",
            "http://www.lyngsat.com/atlantic.html",
            "http://www.lyngsat.com/america.html",
            "http://www.lyngsat.com/packages/asia.html",
            "http://www.lyngsat.com/packages/europe.html",
            "http://www.lyngsat.com/packages/atlantic.html",
            "http://www.lyngsat.com/packages/america.html"
    };

    // user azimuth
    private int userAzimuth;
    private int errorCode = 0;

    // constructor
    public LyngsatSatParser(SateditActivity activity) {
        this.mActivity = activity;
        // The list is filled on the worker thread and read in onPostExecute on the UI thread.
        satellites = Collections.synchronizedList(new ArrayList<BaseBand>());
    }


    public  void setSatLyngParserListener (SatLyngParserListener listener) {
        this.listener = listener;
    }

    // callback for parsing results
    public interface SatLyngParserListener {
        void onParsingComplete(List<BaseBand> satellites);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        int latitude = (int) mActivity.getLocation().getLatitude();
        int longitude = (int) mActivity.getLocation().getLongitude();
        // The longitude is truncated to whole degrees and used as the azimuth that filters
        // satellites.
        userAzimuth = longitude;

        // For latitude 50.4 and longitude -3.7 the text is " 50N 3W"; a zero fails the > 0 tests,
        // so it shows as 0S or 0W.
        String locationData = " "+((latitude > 0) ? latitude + "N " : latitude * -1 + "S ") +
                ((longitude > 0) ? longitude + "E" : longitude * -1 + "W");

        String title = mActivity.getString(R.string.phspt_loading_from_web) + locationData;
        String message = mActivity.getString(R.string.phtt_wait);
        pd = ProgressDialog.show(mActivity, title, message, true, true);
    }

    @Override
    protected List doInBackground(Void... args) {
        try {
            for (String page : pages) {
                LyngsatSatExtractor extractor = new LyngsatSatExtractor(page);
                ArrayList<SatelliteLyng> pageSatellites = extractor.getRestrictedSatList(this.userAzimuth);
                satellites.addAll(pageSatellites);
                publishProgress(satellites.size());
            }
        } catch (IOException e) {
            errorCode = 1;
        }
        /**
         * custom comparator for satellites: descending by position,
         * positions below 1800 placed before the others
         */
        class SatelliteComparator implements Comparator<BaseBand> {
            @Override
            public int compare(BaseBand l, BaseBand r) {
                int diff = 0;
                Satellite left = (Satellite) l;
                Satellite right = (Satellite) r;

                // Positions below 1800 are raised by 3600 and the order is descending, so 100 (as
                // 3700) comes before 3500, which comes before 1800.
                int leftPOS = left.getPosition() < 1800 ? left.getPosition()+3600 : left.getPosition();
                int rightPOS = right.getPosition() < 1800 ? right.getPosition()+3600 : right.getPosition();
                diff =  rightPOS - leftPOS;

                Log.d(TAG, String.format("=->diff=%d l=%d r=%d",diff, leftPOS, rightPOS));
                // The difference is reduced to -1, 0 or 1.
                return diff == 0 ? 0 : diff/Math.abs(diff);
            }
        }

        Collections.sort(satellites, new SatelliteComparator());
        return satellites;
    }


    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        pd.setMessage(values[0] + " " + mActivity.getText(R.string.phspt_sat_added));

    }

    @Override
    protected void onPostExecute(List items) {
        super.onPostExecute(items);
        if (pd != null) {
            pd.dismiss();
        }
        if (errorCode != 0) {
            switch (errorCode) {
                case 1:
                    Toast.makeText(mActivity, R.string.sat_load_error, Toast.LENGTH_LONG).show();
                    break;
            }

        } else {
            // An empty result calls nothing; a non-empty one needs the listener set before the
            // task runs.
            if (satellites.size()>0)listener.onParsingComplete(satellites);
        }
    }
}
