/*
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which cannot be had
 * here. It has only the members the app calls and writes each event to the log instead of
 * sending it.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance = null;

    private FirebaseAnalytics() {}

    /**
     * The context is not used here, while the library needs it to set up the instance for the app.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i(TAG, "event " + name + " " + (params == null ? "{}" : params.toString()));
    }

    public static class Event {
        public static final String SELECT_CONTENT = "select_content";
        public static final String VIEW_ITEM = "view_item";
    }

    public static class Param {
        public static final String CONTENT = "content";
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String ITEM_VARIANT = "item_variant";
    }
}
