/*
 * Provides a static handle to the running Application and a lazily created, app-wide Volley queue.
 */
package com.eltenex.finder500;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.eltenex.finder500.helpers.LocaleHelper;

/**
 * The application object. Its instance is set as soon as the object is made, before any activity
 * class loads, because many classes call PreferenceHelper.getInstance() in static fields and that
 * reads the preferences through getInstance(). It also holds the app's one Volley request queue.
 */
public class FinderApplication extends Application {
    private static FinderApplication _instance = null;
    private RequestQueue requestQueue = null;

    public FinderApplication() {
        _instance = this;
    }

    public static FinderApplication getInstance() {
        // Returns null only if called before the Application object is constructed.
        return _instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        _instance = this;
        // The language chosen in the settings is applied again at every start.
        LocaleHelper.applyLocale(this, LocaleHelper.getLanguage(this));
    }

    /**
     * The queue is made on first use.
     */
    public <T> void addToRequestQueue(Request<T> request) {
        if (requestQueue == null) {
            // Built on the application context, so the queue holds no reference to any activity;
            // later calls reuse the same queue.
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        requestQueue.add(request);
    }
}
