/*
 * Hosts exactly one preference screen, LoggingSettingsFragment, and closes itself for any other
 * requested name.
 */
package com.eltenex.finder500;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.eltenex.R;
import com.eltenex.finder500.interfaces.Constants;

/**
 * Shows the preference screen named by the "preference_fragment" extra. The screens write the
 * default SharedPreferences under the keys PreferenceHelper reads.
 */
public class MainPreferenceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String fragmentName = getIntent().getStringExtra(Constants.PREFERENCE_FRAGMENT);
        // The literal comes first, so a missing extra (null) also ends here instead of throwing;
        // the caller then sees an activity that closes at once.
        if (!"LoggingSettingsFragment".equals(fragmentName)) {
            finish();
            return;
        }
        setTitle(R.string.pref_logging_title);
        // After a configuration change the fragment manager restores the fragment itself, so
        // adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new LoggingSettingsFragment())
                    .commit();
        }
    }

    /**
     * Spectrum, connection and message settings.
     */
    public static class LoggingSettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_logging);
        }
    }
}
