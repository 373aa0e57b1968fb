/*
 * Hosts a single ManualWebFragment and logs the same SELECT_CONTENT "manual" analytics event that
 * HelpActivity logs.
 */
package com.eltenex.finder500.manual;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.eltenex.R;
import com.google.firebase.analytics.FirebaseAnalytics;

public class ManualActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual);
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // On recreation the FragmentManager restores the existing fragment, so adding one here
        // would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, new ManualWebFragment())
                    .commit();
        }
        // This runs on every onCreate, including recreation after rotation, so one visit can log
        // more than one event.
        Bundle bundle = new Bundle();
        bundle.putString("content", "manual");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
}
