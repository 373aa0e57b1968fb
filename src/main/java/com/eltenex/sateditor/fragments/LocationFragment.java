/*
 * Lets the user pick a longitude on a scrollable world map and returns it to the hosting activity
 * along with a satellite-sections text fetched over HTTP. The host must implement
 * LocationEventListener: onAttach casts it, and onResume pushes the host's location into the map.
 * onResume also starts the download whenever no sections text is held yet. A non-empty response
 * enables the button. A click hands the map location and that text to the host and saves the
 * longitude to preferences. Download errors change nothing, so the next onResume tries again.
 */
package com.eltenex.sateditor.fragments;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.eltenex.R;
import com.eltenex.finder500.FinderApplication;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.sateditor.interfaces.LocationEventListener;
import com.eltenex.sateditor.views.ScrollImageView;

public class LocationFragment extends Fragment {
    private static final PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();

    private LocationEventListener locationEventListener;
    private Button btnDownload;
    private TextView tvPosition;

    private String satellitesSections = "";

    ScrollImageView sivMap;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A context that does not implement the interface fails here, at attach time, with a
            // message naming the context.
            locationEventListener = (LocationEventListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement onSomeEventListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // setLocation drops the call if the map view has not been created yet.
        setLocation(locationEventListener.getLocation());

        // An empty string means nothing has been loaded; an empty response also leaves it empty,
        // so the request repeats on the next resume.
        if (satellitesSections.isEmpty()) {
            requestSatellitesSectionList();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_location, container, false);

        sivMap = v.findViewById(R.id.sivWorldmap);
        sivMap.setScrollViewImageListener((location) -> {
            int longitude = (int)location.getLongitude();
            // The int cast truncates toward zero, then the value is folded by 180: -30.7 gives
            // "30W", 45.9 gives "45E", 190 gives "10E".
            String position = (longitude < 0)? (-longitude % 180) + "W" :
                    (longitude % 180) + "E";
            // The lambda reads the field when it runs, so it sees the view assigned further down
            // in this method.
            tvPosition.setText(position);
        });

        btnDownload = v.findViewById(R.id.btnProcess);
        btnDownload.setOnClickListener((view) -> {
            locationEventListener.returnResult(sivMap.getLocation(), satellitesSections);
            // The saved value is the same map location just passed to the host, narrowed to float.
            preferenceHelper.setLoaderLongitude((float) sivMap.getLocation().getLongitude());
        });

        tvPosition = v.findViewById(R.id.tvPosition);
        tvPosition.setShadowLayer(5, 5, 5, Color.BLACK);
        // Placeholder text shown until the map first reports a location.
        tvPosition.setText("50W");

        return v;
    }

    public Location getLocation() {
        return this.sivMap.getLocation();
    }

    public void setLocation(Location location) {
        if (sivMap != null) {
            this.sivMap.setLocation(location);
        }
    }

    private void requestSatellitesSectionList() {
        StringRequest request = new StringRequest(Request.Method.GET,
                "http://downloads.example/manual_500/satellites/satellites.json",
                this::processSatellitesSectionsJson,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
        // The request runs asynchronously on the application's shared queue; the body arrives in
        // processSatellitesSectionsJson.
        FinderApplication.getInstance().addToRequestQueue(request);
    }

    private void processSatellitesSectionsJson(String response) {
        satellitesSections = response;
        // The button stays disabled for an empty body, so the host never receives empty sections
        // text from a click.
        btnDownload.setEnabled(!satellitesSections.isEmpty());
    }
}
