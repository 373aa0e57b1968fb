/*
 * Stores a language code in the default preferences and pushes it into Locale.getDefault and a
 * Resources configuration. getLanguage reads the code, setLocale stores and applies it, and
 * applyLocale only applies it.
 */
package com.eltenex.finder500.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.eltenex.finder500.base.Util;

import java.util.Locale;

/**
 * Keeps the app's language code ("en", "ru", the code in brackets in R.array.ar_languages) in the
 * default preferences and applies it to the resources' configuration. A reset of the preferences
 * removes it, and the system language ("ru" or "en") is used again.
 */
public class LocaleHelper {
    private static final String SELECTED_LANGUAGE = "language";

    public static String getLanguage(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(SELECTED_LANGUAGE, Util.getSystemLocale());
    }

    /**
     * Stores the code and applies it to the context's resources; activities already shown keep
     * their texts until they are recreated.
     */
    public static void setLocale(Context context, String language) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SELECTED_LANGUAGE, language).apply();
        applyLocale(context, language);
    }

    /**
     * Applies the code without storing it (FinderApplication applies the kept one at start).
     */
    public static void applyLocale(Context context, String language) {
        Locale locale = new Locale(language);
        // Changes the JVM default too, which affects every later formatting call that uses
        // Locale.getDefault.
        Locale.setDefault(locale);
        Resources res = context.getResources();
        // Works on a copy of the current configuration, so only the locale differs when it is
        // written back.
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        // Only the Resources of the passed context are updated.
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
