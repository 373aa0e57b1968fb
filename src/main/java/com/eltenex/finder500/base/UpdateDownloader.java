/*
 * Runs the version check and the package download on plain background threads, and uses
 * runOnUiThread for dialogs, toasts and the installer intent. The flow is checkNewVersion, then
 * onVersionInfo on the UI thread, then downloadUpdate if the user accepts, then install. download
 * is the shared HTTP helper: it copies a response body into any OutputStream, a byte buffer for
 * the JSON and a cache file for the package.
 */
package com.eltenex.finder500.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.eltenex.R;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.interfaces.Constants;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the update server for the newest version of the app. UPDATE_PATH + VERSION_FILE answers
 * {"version":"2.1","file":"finder500.apk"}, "file" being relative to UPDATE_PATH. A version newer
 * than the running one is offered; when accepted the package is downloaded into the cache and
 * handed to the platform installer through the app's FileProvider.
 */
public class UpdateDownloader {
    private static final String TAG = "UpdateDownloader";
    private static final String UPDATE_PATH = Constants.HELP_WEB_PATH_BACKUP + "update/";
    private static final String VERSION_FILE = "version.json";
    private static final String APK_FILE = "finder500.apk";
    /**
     * Connect and read timeouts in milliseconds, applied to every request.
     */
    private static final int TIMEOUT = 10000;

    private final Activity activity;

    public UpdateDownloader(Activity activity) {
        this.activity = activity;
    }

    /**
     * Runs in the background. showMessage also tells the user when the app is up to date or the
     * server cannot be reached; the weekly check at start stays silent then.
     */
    public void checkNewVersion(boolean showMessage) {
        new Thread(() -> {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                download(UPDATE_PATH + VERSION_FILE, out);
                // Reads the whole body before parsing; a missing "version" or "file" key makes
                // getString throw JSONException.
                JSONObject info = new JSONObject(out.toString("UTF-8"));
                String newest = info.getString("version");
                String file = info.getString("file");
                String current = Util.getVersionInfo(activity);
                // compareVersions throws NumberFormatException for a part such as "1-beta", and
                // the catch below treats that as a failed check.
                boolean isNewer = compareVersions(newest, current) > 0;
                activity.runOnUiThread(() -> onVersionInfo(newest, current, file, isNewer, showMessage));
            } catch (IOException | JSONException | NumberFormatException e) {
                Log.d(TAG, "version check failed: " + e);
                // showToast is used because this code runs on the worker thread.
                if (showMessage) showToast(R.string.update_check_failed);
            }
        }).start();
    }

    private void onVersionInfo(String newest, String current, String file, boolean isNewer, boolean showMessage) {
        // Stored on every answer that reached this point, whether or not an update exists.
        PreferenceHelper.getInstance().setLastUpdateCheck(System.currentTimeMillis());
        // The activity may have closed while the request ran, and a dialog cannot be shown on a
        // finishing activity.
        if (activity.isFinishing()) return;
        if (isNewer) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.update_title)
                    .setMessage(activity.getString(R.string.update_available, newest, current))
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> downloadUpdate(file))
                    .setNegativeButton(android.R.string.no, null)
                    .show();
        } else if (showMessage) {
            Toast.makeText(activity, activity.getString(R.string.update_up_to_date, current), Toast.LENGTH_LONG).show();
        }
    }

    private void downloadUpdate(String file) {
        Toast.makeText(activity, R.string.update_downloading, Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            File dir = new File(activity.getCacheDir(), "update");
            // The local name is fixed, so each download overwrites the previous package in the
            // cache folder.
            File apk = new File(dir, APK_FILE);
            try {
                // mkdirs returns false when the folder already exists; the result is not needed
                // because opening the file reports a real failure.
                dir.mkdirs();
                // try-with-resources closes the file before install runs, so the installer reads a
                // complete package.
                try (OutputStream out = new FileOutputStream(apk)) {
                    download(UPDATE_PATH + file, out);
                }
                activity.runOnUiThread(() -> install(apk));
            } catch (IOException e) {
                Log.d(TAG, "download failed: " + e);
                showToast(R.string.update_download_failed);
            }
        }).start();
    }

    private void install(File apk) {
        // The authority must match the FileProvider declared for the app, and the cache folder
        // must be among its shared paths, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    private void showToast(int resId) {
        activity.runOnUiThread(() -> Toast.makeText(activity, resId, Toast.LENGTH_LONG).show());
    }

    private static void download(String address, OutputStream out) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        // For an HTTP error status getInputStream throws IOException, so a file missing on the
        // server ends in the callers' catch blocks.
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Compares dotted numeric versions part by part, a missing part counting as 0: "2.1" > "2.0",
     * "2.0.1" > "2.0", "2" == "2.0".
     */
    private static int compareVersions(String first, String second) {
        String[] a = first.split("\\.");
        String[] b = second.split("\\.");
        // Example: "2.0.1" against "2.0" reaches i = 2, where 1 against the missing part's 0 gives
        // 1.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i].trim()) : 0;
            int y = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
            if (x != y) return Integer.compare(x, y);
        }
        return 0;
    }
}
