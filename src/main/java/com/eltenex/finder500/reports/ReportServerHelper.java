/*
 * Discovers the current report server and tracks the connection state. The constructor queues a
 * discovery GET and marks the state CONNECTION. The reply's name field becomes the server base,
 * which touchNewestServer then probes at name plus api, moving to CONNECTED on success or to
 * FAILED if either request errors.
 */
package com.eltenex.finder500.reports;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.eltenex.base.State;
import com.eltenex.finder500.FinderApplication;

import org.json.JSONException;

public class ReportServerHelper {
    private State state = State.DISCONNECTED;
    private Context context;
    private String newestServerName;

    public ReportServerHelper(Context context) {
        // Stays empty until the discovery reply arrives, so getNewestServerName can return an
        // empty string before then.
        newestServerName = "";
        JsonObjectRequest jsonObjectReq = new JsonObjectRequest(Request.Method.GET,
                "http://repsrv.example/manual_500/repsrv.json",
                null, response -> {
            try {
                newestServerName = response.getString("name");
                touchNewestServer();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, errorResponse -> {
            state = State.FAILED;
            Log.d("Server Error 1", errorResponse.toString());
        });

        FinderApplication.getInstance().addToRequestQueue(jsonObjectReq);

        // Set after queuing because the Volley callbacks run asynchronously and later overwrite
        // it.
        state = State.CONNECTION;
    }

    private void touchNewestServer() {
        String url = newestServerName + "api";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, response -> {
            state = State.CONNECTED;
        }, errorResponse -> {
            state = State.FAILED;
            Log.d("Server Error 2", errorResponse.toString());
        });

        FinderApplication.getInstance().addToRequestQueue(stringRequest);
    }

    public String getNewestServerName() {
        return newestServerName;
    }

    public State getState() {
        return state;
    }
}
