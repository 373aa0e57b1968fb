/*
 * Writes a BaseSnapshot to the Downloads folder as JSON or HTML, and posts it as JSON to the
 * report server found by ReportServerHelper. The file name is taken once at construction from the
 * snapshot's getFilename. At save time it is prefixed with ok. or bad. depending on whether every
 * check passed.
 */
package com.eltenex.finder500.reports;

import android.os.Environment;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.eltenex.finder500.FinderApplication;
import com.eltenex.finder500.interfaces.MainActivityInterface;
import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportController {
    private static File reportFile;

    String reportFileName;
    final BaseSnapshot snapshot;
    final MainActivityInterface maInterface;

    public ReportController(BaseSnapshot snapshot, MainActivityInterface maInterface) {
        this.snapshot = snapshot;
        this.maInterface = maInterface;
        reportFileName = snapshot.getFilename();
    }

    public boolean saveJsonReport() {
        // The prefix is decided at save time, so a failed item added after construction still
        // yields bad.<name>.json.
        String rFName = (snapshot.isAllTestsPassed() ? "ok." : "bad.") + reportFileName;
        rFName = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + rFName + ".json";
        reportFile = new File(rFName);

        // Try-with-resources closes the writer on both success and failure. This path does not
        // create missing parent folders, while the HTML path does.
        try (BufferedWriter reportWriter = new BufferedWriter(new FileWriter(reportFile))) {
            reportWriter.write(snapshot.serialize());
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean saveHtmlReport() {
        String rFName = (snapshot.isAllTestsPassed() ? "ok." : "bad.") + reportFileName;
        rFName = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + rFName + ".html";
        reportFile = new File(rFName);
        reportFile.getParentFile().mkdirs();

        try (BufferedWriter reportWriter = new BufferedWriter(new FileWriter(reportFile))) {
            // Header, body and footer come from the subclass and are concatenated in that order
            // into one file.
            reportWriter.write(snapshot.getReportHeader());
            reportWriter.write(snapshot.getReportBody());
            reportWriter.write(snapshot.getReportFooter());
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void saveToServer() {
        // The Gson output is reparsed into a JSONObject because Volley's JsonObjectRequest takes
        // that type as its body.
        String json = new Gson().toJson(snapshot);
        JSONObject jso = null;
        try {
            jso = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = maInterface.getReportServerHelper().getNewestServerName();
        // Nothing is sent if the JSON fails to parse or no server name is available. Otherwise the
        // request is queued asynchronously and this method returns at once.
        if (jso == null || url == null) {
            return;
        }

        // The endpoint is the discovered server name with report appended.
        url += "report";

        JsonObjectRequest jsonObjectReq = new JsonObjectRequest(
                Request.Method.POST,
                url,
                jso,
                response -> onResponse(response),
                error -> onError(error.toString())) {
        };

        FinderApplication.getInstance().addToRequestQueue(jsonObjectReq);
    }

    private void onError(String error) {

    }

    private void onResponse(JSONObject response) {

    }
}
