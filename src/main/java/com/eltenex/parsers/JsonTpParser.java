/*
 * Fetches the transponder list of one satellite as JSON and splits it into two Satellite bands by
 * frequency. Each non-empty band is delivered to the listener. The URL is the base path given at
 * construction, followed by the satellite's href and a .json suffix, and network errors go to
 * onErrorResponse.
 */
package com.eltenex.parsers;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.eltenex.base.BaseBand;
import com.eltenex.base.Satellite;
import com.eltenex.base.SatelliteLyng;
import com.eltenex.base.Transponder;
import com.eltenex.finder500.FinderApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonTpParser {
    private static final String TAG = "LsonTpParser";
    private ParserListener listener;
    private final String jsonPath;

    public JsonTpParser(String jsonPath) {
        this.jsonPath = jsonPath;
    }

    public void setParserListener(ParserListener listener) {
        this.listener = listener;
    }

    public void requestTransponders(final SatelliteLyng satelliteLyng) {
        String lyngHref = satelliteLyng.getLyngsat_href();
        String satJsonPath = jsonPath + lyngHref + ".json";
        StringRequest jsonRequest = new StringRequest(Request.Method.GET, satJsonPath,
                (response) -> processTranspondersJson(satelliteLyng, response),
                error -> {
                    if (listener != null) listener.onErrorResponse();
                }
        );
        FinderApplication.getInstance().addToRequestQueue(jsonRequest);
    }

    /**
     * A bad response or an empty trs array returns without any callback, and entries missing fr,
     * sr, dvb or pol are skipped.
     */
    private void processTranspondersJson(SatelliteLyng satelliteLyng, String response) {
        JSONArray trs = null;
        try {
            JSONObject transponders = new JSONObject(response);
            trs = transponders.getJSONArray("trs");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if ((trs != null ? trs.length() : 0) == 0) return;

        Satellite satellite = new Satellite(satelliteLyng.getName(), satelliteLyng.getPosition());
        // Collects the lower-frequency transponders under the same position, with C- in front of
        // the name.
        Satellite satelliteCBand = new Satellite("C-" + satelliteLyng.getName(), satelliteLyng.getPosition());

        for (int i = 0; i < trs.length(); i++) {
            JSONObject tr = null;
            try {
                tr = trs.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (tr != null) {
                Transponder transponder = null;
                try {
                    int freq = tr.getInt("fr");
                    int srate = tr.getInt("sr");
                    int system = tr.getInt("dvb");
                    // A one-letter value maps to its place in the string, so H gives 0 and R gives
                    // 3; a value that is not found gives -1.
                    int polarization = "HVLR".indexOf(tr.getString("pol"));
                    transponder = new Transponder(freq, srate, polarization, system);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (transponder != null) {
                    // The split is strict: 3840 goes to the C- band, and 7000 or more, such as
                    // 11727, goes to the main one.
                    if (transponder.getFrequency() < 7000) {
                        satelliteCBand.getTransponders().add(transponder);
                    } else {
                        satellite.getTransponders().add(transponder);
                    }
                }
            }
        }

        // A request makes up to two callbacks, the main band first, and the listener must be set
        // before a response arrives.
        if (satellite.getSize() > 0) {
            listener.onParsingComplete(satellite);
        }

        if (satelliteCBand.getSize() > 0) {
            listener.onParsingComplete(satelliteCBand);
        }
    }

    public interface ParserListener {
        void onParsingComplete(BaseBand band);
        void onErrorResponse();
    }
}
