/*
 * Downloads a satellite list as JSON and keeps the satellites whose position lies within 70
 * degrees of the longitude read from preferences. It sorts the kept satellites with
 * SatelliteComparator and passes them to the listener. requestSatellites puts the request on the
 * application's Volley queue; a successful response goes to processSatellitesJson and a network
 * error goes to onErrorResponse.
 */
package com.eltenex.parsers;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.eltenex.base.BaseBand;
import com.eltenex.base.SatelliteLyng;
import com.eltenex.finder500.FinderApplication;
import com.eltenex.finder500.helpers.PreferenceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonSatParser {
    private static final PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
    private static final int OFFSET = 70;

    private final Context context;
    private ParserListener listener;

    private final int userAzimuth;

    public JsonSatParser(Context context) {
        this.context = context;
        // Read once at construction; the int cast drops any fraction toward zero, so 30.7 gives 30
        // and -12.9 gives -12.
        userAzimuth = ((int) preferenceHelper.getLoaderLongitude());
    }

    public void setParserListener(ParserListener listener){
        this.listener = listener;
    }

    public void requestSatellites() {
        String satJsonPath = "http://files.example/manual_500/satellites/satellites.json";
        StringRequest jsObjectRequest = new StringRequest(Request.Method.GET, satJsonPath, this::processSatellitesJson,
                error -> {
                    if (listener != null) listener.onErrorResponse();
                }
        );
        FinderApplication.getInstance().addToRequestQueue(jsObjectRequest);
    }

    /**
     * An unparseable response, a missing satellites array or an empty one ends here with no
     * callback at all. Entries lacking pos, name or link are skipped. The listener is called only
     * when some satellite passes the position filter, and it must be set by then.
     */
    public void processSatellitesJson(String response) {
        JSONObject satellites = null;
        JSONArray sats = null;
        try {
            satellites = new JSONObject(response);
            sats = satellites.getJSONArray("satellites");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if ((sats != null ? sats.length() : 0) == 0) return;

        final List<BaseBand> list = Collections.synchronizedList(new ArrayList<>());
        for (int i = 0; i < sats.length(); i++) {
            JSONObject in = null;
            try {
                in = sats.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            SatelliteLyng satellite = null;
            if (in != null) {
                try {
                    satellite = new SatelliteLyng(false, in.getString("pos"), in.getString("name"), in.getString("link"), "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (satellite != null) {
                    list.add(satellite);

                }
            }
        }

        final List<BaseBand> rearranged = rearrangeSatellites(list);

        if (rearranged.size() > 0) {
            listener.onParsingComplete(rearranged);
        }
    }

    private List<BaseBand> rearrangeSatellites(List<BaseBand> satellites) {
        final List<BaseBand> acceptedByAzimuth = Collections.synchronizedList(new ArrayList<>());
        for (BaseBand band : satellites) {
            if (azimuthPassed(((SatelliteLyng) band).getPositionEW())) acceptedByAzimuth.add(band);
        }

        // sort according azimuth

        Collections.sort(acceptedByAzimuth, new SatelliteComparator());
        return acceptedByAzimuth;

    }

    private boolean azimuthPassed(String positionEW) {
        // Splits at the first dot: 19.2E gives 19 and 2E, and 30.0W gives 30 and 0W, which becomes
        // 330, so west positions land in the same 0 to 360 range as east ones; the value must
        // contain a dot.
        String[] split = positionEW.split("\\.", 2);
        int degrees = Integer.parseInt(split[0]);
        if (split[1].contains("W")) {
            degrees = 360 - degrees;
        }

        int distance = circleDistance(degrees, userAzimuth);

        // The limit is inclusive: with the user at 10, 19.2E is 9 away and 30.0W (330) is 40 away,
        // so both are kept, while 100.5E is 90 away and is dropped.
        return !(distance > OFFSET);
    }

    private int circleDistance(int left, int right) {
        int mod1 = left % 360;
        // A west user longitude is negative; normalised to 0..360 like the satellites, so that
        // -170 and 300 give 110, not 470.
        int mod2 = ((right % 360) + 360) % 360;
        int distance = Math.abs(mod1 - mod2);
        // Takes the shorter way round the circle: 350 and 10 differ by 340, which becomes 20.
        if (distance > 180) distance = 360 - distance;
        return distance;
    }

    public interface ParserListener{
        void onParsingComplete(final List<BaseBand> bands);
        void onErrorResponse();

    }
}
