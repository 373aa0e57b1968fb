/*
 * Wraps the app's default SharedPreferences in a lazily created singleton that exposes each stored
 * setting as a typed getter with a hard-coded default and, for many of them, a setter. Getters
 * read straight from SharedPreferences on every call, so a value written with apply() by a setter
 * is seen by the next getter at once. Many settings exist once per working mode (SAT, TER, WRL)
 * under separate keys. Object-valued settings such as transponders and converters are kept as
 * strings and parsed back with Gson. Every getter is tagged with @ProfilePreference naming the
 * same key it reads; setters are not.
 */
package com.eltenex.finder500.helpers;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.eltenex.base.Multiplex;
import com.eltenex.base.Transponder;
import com.eltenex.base.WirelessTransponder;
import com.eltenex.finder500.FinderApplication;
import com.eltenex.finder500.base.Converter;
import com.eltenex.finder500.interfaces.Constants;
import com.google.gson.Gson;

public class PreferenceHelper {
    /**
     * Single shared instance, created on the first getInstance() call and kept for the rest of the
     * process; no other code path assigns it.
     */
    private static PreferenceHelper _instance = null;
    /**
     * Stays null until getInstance() fills it right after construction, so every method here
     * assumes the object was obtained through getInstance().
     */
    private SharedPreferences prefs = null;

    /**
     * Private, so the class can only be obtained through getInstance(), which is also the only
     * place prefs is set.
     */
    private PreferenceHelper() {}

    public static PreferenceHelper getInstance() {
        // The first call builds the instance and binds it to the application's default
        // preferences; later calls return the same object. FinderApplication.getInstance() must
        // already return the running application, since its context locates the preferences file.
        if (_instance == null) {
            _instance = new PreferenceHelper();
            _instance.prefs = PreferenceManager.getDefaultSharedPreferences(FinderApplication.getInstance().getApplicationContext());
        }
        return _instance;
    }

    public void resetToDefaults() {
        // Clears every key in the default preferences file, including keys written by code outside
        // this class, so each getter afterwards falls back to its hard-coded default. apply()
        // updates the in-memory values at once and writes to disk in the background.
        prefs.edit().clear().apply();
    }

    @ProfilePreference(name = PreferenceNames.MAX_SPECTRUM_DELAY)
    public int getMaxSpectrumDelay() {
        // Stored as text and parsed here. A missing key parses the "1000" default, but stored text
        // that is not an integer, such as "abc", leaves result at 0 rather than 1000. Only
        // NumberFormatException is caught.
        int result = 0;
        String value = "1000";

        try {
            value = prefs.getString(PreferenceNames.MAX_SPECTRUM_DELAY, value);

            result = Integer.parseInt(value);
        } catch (NumberFormatException exc){

        }

        return result;
    }

    @ProfilePreference(name = PreferenceNames.SPECTRUM_MMA)
    public int getSpectrumMma() {
        // A missing key gives 2. Stored text is parsed and raised to at least 1, so "0" or "-4"
        // both give 1, and unparseable text leaves result at its starting value of 1.
        int result = 1;
        String value = "2";

        try {
            value = prefs.getString(PreferenceNames.SPECTRUM_MMA, value);

            result = Math.max(1, Integer.parseInt(value));
        } catch (NumberFormatException exc){

        }

        return result;
    }

    @ProfilePreference(name = PreferenceNames.TECHNICIAN_NAME)
    public String getTechnicianName() {
        // Empty string, not null, when no name has been stored.
        return prefs.getString(PreferenceNames.TECHNICIAN_NAME, "");
    }

    public void setTechnicianName(String value) {
        prefs.edit().putString(PreferenceNames.TECHNICIAN_NAME, value).apply();
    }

    /**
     * The four spectrum visibility flags each default to true until set and are returned boxed as
     * Boolean.
     */
    @ProfilePreference(name = PreferenceNames.SHOW_SPECTRUM_MAX)
    public Boolean getShowSpectrumMax() { return prefs.getBoolean(PreferenceNames.SHOW_SPECTRUM_MAX, true); }

    @ProfilePreference(name = PreferenceNames.SHOW_SPECTRUM_MIN)
    public Boolean getShowSpectrumMin() { return prefs.getBoolean(PreferenceNames.SHOW_SPECTRUM_MIN, true); }

    @ProfilePreference(name = PreferenceNames.SHOW_SPECTRUM_AVG)
    public Boolean getShowSpectrumAvg() { return prefs.getBoolean(PreferenceNames.SHOW_SPECTRUM_AVG, true); }

    @ProfilePreference(name = PreferenceNames.SHOW_SPECTRUM_LEVELS)
    public Boolean getShowSpectrumLevels() { return prefs.getBoolean(PreferenceNames.SHOW_SPECTRUM_LEVELS, true); }


    @ProfilePreference(name = PreferenceNames.DISEQC_TYPE)
    public int getDiseqcType() {
        // Returns -1 until setDiseqcType() has stored a value.
        return prefs.getInt(PreferenceNames.DISEQC_TYPE, -1);
    }

    public void setDiseqcType(int value) {
        prefs.edit().putInt(PreferenceNames.DISEQC_TYPE, value).apply();
    }

    @ProfilePreference(name = PreferenceNames.MAC_ADDRESS)
    public String getMacAddress() {
        // Empty string when unset; setMacAddress() stores whatever text it is given without
        // checking its format.
        return prefs.getString(PreferenceNames.MAC_ADDRESS, "");
    }

    public void setMacAddress(String value) {
        prefs.edit().putString(PreferenceNames.MAC_ADDRESS, value).apply();
    }

    /**
     * Each working mode keeps its reference level under its own key, all three defaulting to 90,
     * so setting one never changes the others.
     */
    @ProfilePreference(name = PreferenceNames.REF_LEVEL_SAT)
    public int getRefLevel() {
        return prefs.getInt(PreferenceNames.REF_LEVEL_SAT, 90);
    }

    public void setRefLevel(int value) {
        prefs.edit().putInt(PreferenceNames.REF_LEVEL_SAT, value).apply();
    }

    @ProfilePreference(name = PreferenceNames.REF_LEVEL_TER)
    public int getRefLevelTer() {
        return prefs.getInt(PreferenceNames.REF_LEVEL_TER, 90);
    }

    public void setRefLevelTer(int value) {
        prefs.edit().putInt(PreferenceNames.REF_LEVEL_TER, value).apply();
    }

    @ProfilePreference(name = PreferenceNames.REF_LEVEL_WRL)
    public int getRefLevelWrl() {
        return prefs.getInt(PreferenceNames.REF_LEVEL_WRL, 90);
    }

    public void setRefLevelWrl(int value) {
        prefs.edit().putInt(PreferenceNames.REF_LEVEL_WRL, value).apply();
    }

    /**
     * No setter exists in this class; the flag reads as true until something writes this key.
     */
    @ProfilePreference(name = PreferenceNames.MAC_AUTOCONNECT)
    public Boolean getMacAutoConnect() {
        return prefs.getBoolean(PreferenceNames.MAC_AUTOCONNECT, true);
    }

    /**
     * Defaults to false and is returned as a primitive boolean, unlike the boxed flags above.
     */
    @ProfilePreference(name = PreferenceNames.REFLEVEL_CAL)
    public boolean getRefLevelCal() {
        return prefs.getBoolean(PreferenceNames.REFLEVEL_CAL,false);
    }

    /**
     * Span per working mode, each under its own key: the default is 1200 for SAT, 700 for TER
     * (getSpanTer) and 2000 for WRL (getSpanWrl).
     */
    @ProfilePreference (name = PreferenceNames.SPAN_SAT)
    public int getSpan() {
        return prefs.getInt(PreferenceNames.SPAN_SAT, 1200);
    }

    public void setSpan(int value) {
        prefs.edit().putInt(PreferenceNames.SPAN_SAT, value).apply();
    }

    @ProfilePreference (name = PreferenceNames.SPAN_TER)
    public int getSpanTer() {
        return prefs.getInt(PreferenceNames.SPAN_TER, 700);
    }

    public void setSpanTer(int value) {
        prefs.edit().putInt(PreferenceNames.SPAN_TER, value).apply();
    }

    @ProfilePreference (name = PreferenceNames.SPAN_WRL)
    public int getSpanWrl() {
        return prefs.getInt(PreferenceNames.SPAN_WRL, 2000);
    }

    public void setSpanWrl(int value) {
        prefs.edit().putInt(PreferenceNames.SPAN_WRL, value).apply();
    }

    @ProfilePreference (name = PreferenceNames.WORKING_MODE)
    public Constants.WorkMode getWorkingMode() {
        // The setter stores value.toString(), and that text is matched here against literal
        // constant names. Anything else, including the empty default when nothing is stored, maps
        // to WM_SAT. Renaming an enum constant, or changing what its toString() returns, would
        // make a stored TER or WRL mode read back as WM_SAT.
        switch (prefs.getString(PreferenceNames.WORKING_MODE,"")) {
            case "WM_TER":
                return  Constants.WorkMode.WM_TER;
            case "WM_WRL":
                return Constants.WorkMode.WM_WRL;
            default:
                return Constants.WorkMode.WM_SAT;
        }
    }

    public void setWorkingMode(Constants.WorkMode value) {
        // value must be non-null, since toString() is called on it.
        prefs.edit().putString(PreferenceNames.WORKING_MODE, value.toString()).apply();
    }

    @ProfilePreference(name = PreferenceNames.SAT_TRANSPONDER)
    public Transponder getSatTransponder() {
        // The null default marks the key as absent, so the method returns null instead of parsing;
        // callers must handle null until setSatTransponder() has run. The text stored by
        // serialize() has to be something Gson can map back onto Transponder.
        String serialized = prefs.getString(PreferenceNames.SAT_TRANSPONDER, null);
        if (serialized != null)
            return new Gson().fromJson(serialized, Transponder.class);
        else
            return null;
    }

    public void setSatTransponder(Transponder transponder) {
        // transponder must be non-null, because serialize() is called on it directly.
        prefs.edit().putString(PreferenceNames.SAT_TRANSPONDER, transponder.serialize()).apply();
    }

    @ProfilePreference(name = PreferenceNames.TER_TRANSPONDER)
    public Multiplex getTerTransponder() {
        // Same pattern as getSatTransponder(), but parsed as Multiplex; null while unset.
        String serialized = prefs.getString(PreferenceNames.TER_TRANSPONDER, null);
        if (serialized != null)
            return new Gson().fromJson(serialized, Multiplex.class);
        else
            return null;
    }

    public void setTerTransponder(Multiplex transponder) {
        prefs.edit().putString(PreferenceNames.TER_TRANSPONDER, transponder.serialize()).apply();
    }

    @ProfilePreference(name = PreferenceNames.WRL_TRANSPONDER)
    public WirelessTransponder getWrlTransponder() {
        // Same pattern again, parsed as WirelessTransponder; null while unset.
        String serialized = prefs.getString(PreferenceNames.WRL_TRANSPONDER, null);
        if (serialized != null)
            return new Gson().fromJson(serialized, WirelessTransponder.class);
        else
            return null;
    }

    public void setWrlTransponder(WirelessTransponder transponder) {
        prefs.edit().putString(PreferenceNames.WRL_TRANSPONDER, transponder.serialize()).apply();
    }

    /**
     * Power setting per working mode: SAT defaults to 2, while TER and WRL below default to 0.
     */
    @ProfilePreference(name = PreferenceNames.SAT_POWER)
    public int getSatPower() {
        return prefs.getInt(PreferenceNames.SAT_POWER, 2);
    }

    public void setSatPower(int value) {
        prefs.edit().putInt(PreferenceNames.SAT_POWER, value).apply();
    }

    @ProfilePreference(name = PreferenceNames.TER_POWER)
    public int getTerrestrialPower() {
        return prefs.getInt(PreferenceNames.TER_POWER, 0);
    }

    public void setTerrestrialPower(int value) {
        prefs.edit().putInt(PreferenceNames.TER_POWER, value).apply();
    }

    @ProfilePreference(name = PreferenceNames.WRL_POWER)
    public int getWirelessPower() {
        return prefs.getInt(PreferenceNames.WRL_POWER, 0);
    }

    public void setWirelessPower(int value) {
        prefs.edit().putInt(PreferenceNames.WRL_POWER, value).apply();
    }

    @ProfilePreference(name = PreferenceNames.SAT_CONVERTER)
    public Converter getSatConverter() {
        // Each mode stores its converter as text under its own key, and every mode parses it with
        // Gson into the same Converter class; null when nothing has been stored for that mode.
        String result = prefs.getString(PreferenceNames.SAT_CONVERTER, null);

        if (result!= null)
            return new Gson().fromJson(result,Converter.class);
        return null;
    }

    @ProfilePreference(name = PreferenceNames.TER_CONVERTER)
    public Converter getTerConverter() {
        String result = prefs.getString(PreferenceNames.TER_CONVERTER, null);

        if (result!= null)
            return new Gson().fromJson(result,Converter.class);

        return null;
    }

    @ProfilePreference(name = PreferenceNames.WRL_CONVERTER)
    public Converter getWrlConverter() {
        String result = prefs.getString(PreferenceNames.WRL_CONVERTER, null);

        if (result!= null)
            return new Gson().fromJson(result,Converter.class);

        return null;
    }

    /**
     * Each converter setter writes converter.serialize() under its mode's key, which the matching
     * getter parses with Gson. A null converter fails when serialize() is called.
     */
    public void setSatConverter(Converter converter) {
        prefs.edit().putString(PreferenceNames.SAT_CONVERTER, converter.serialize()).apply();
    }

    public void setTerConverter(Converter converter) {
        prefs.edit().putString(PreferenceNames.TER_CONVERTER, converter.serialize()).apply();
    }

    public void setWrlConverter(Converter converter) {
        prefs.edit().putString(PreferenceNames.WRL_CONVERTER, converter.serialize()).apply();
    }

    public void setEditorSelectedSat(int value) {
        prefs.edit().putInt(PreferenceNames.SAT_EDITOR_SELECTED, value).apply();
    }

    /**
     * Editor selections for each mode are plain ints that default to 0 when unset.
     */
    @ProfilePreference(name = PreferenceNames.SAT_EDITOR_SELECTED)
    public int getEditorSelectedSat() {
        return prefs.getInt(PreferenceNames.SAT_EDITOR_SELECTED, 0);
    }

    public void setEditorSelectedTer(int value) {
        prefs.edit().putInt(PreferenceNames.TER_EDITOR_SELECTED, value).apply();
    }

    @ProfilePreference(name = PreferenceNames.TER_EDITOR_SELECTED)
    public int getEditorSelectedTer() {
        return prefs.getInt(PreferenceNames.TER_EDITOR_SELECTED, 0);
    }

    public void setEditorSelectedWrl(int value) {
        prefs.edit().putInt(PreferenceNames.WRL_EDITOR_SELECTED, value).apply();
    }

    @ProfilePreference(name = PreferenceNames.WRL_EDITOR_SELECTED)
    public int getEditorSelectedWrl() {
        return prefs.getInt(PreferenceNames.WRL_EDITOR_SELECTED, 0);
    }

    /**
     * Packs two indices into one int as 1000 * groupPosition + childPosition, e.g. (3, 17) gives
     * 3017. Splitting it back with / 1000 and % 1000 only works while childPosition stays within
     * 0..999.
     */
    public void setEditorSelectedUnicable(int groupPosition, int childPosition) {
        int value = 1000 * groupPosition + childPosition;
        prefs.edit().putInt(PreferenceNames.UNC_EDITOR_SELECTED, value).apply();
    }

    @ProfilePreference(name = PreferenceNames.UNC_EDITOR_SELECTED)
    public int getEditorSelectedUnicable() {
        // Returns the packed value exactly as stored. Unset reads as 0, which splits into group 0,
        // child 0, the same as an explicit selection of the first child in the first group.
        return prefs.getInt(PreferenceNames.UNC_EDITOR_SELECTED, 0);
    }

    public void setBandsSelected(int value) {
        prefs.edit().putInt(PreferenceNames.BANDS_SELECTED, value).apply();
    }

    @ProfilePreference(name = PreferenceNames.BANDS_SELECTED)
    public int getBandsSelected() {
        return prefs.getInt(PreferenceNames.BANDS_SELECTED, 0);
    }

    @ProfilePreference(name = PreferenceNames.DEBUG_MODE)
    public boolean isDebugMode() {
        prefs.getBoolean(PreferenceNames.DEBUG_MODE, false);
        return false;
    }

    @ProfilePreference(name = PreferenceNames.SPECTRUM_PACK_NUM)
    public int getSpectrumNumPackets() {
        // Parsed from text like the spectrum delay, but every exception is caught, so a missing
        // key and unparseable text both give 3.
        String value = "3";
        int result = 3;

        try {
            value = prefs.getString(PreferenceNames.SPECTRUM_PACK_NUM, value);

            result = Integer.parseInt(value);
        } catch (Exception exc){

        }

        return result;
    }

    @ProfilePreference(name = PreferenceNames.SHOW_TRANSPONDERS)
    public boolean getShowTransponders() {
        return prefs.getBoolean(PreferenceNames.SHOW_TRANSPONDERS, true);
    }

    public void setLastSatSelected(String value) {
        prefs.edit().putString(PreferenceNames.LAST_SAT_SELECTED, value).apply();
    }

    @ProfilePreference(name = PreferenceNames.LAST_SAT_SELECTED)
    public String getLastSatSelected() {
        // Returns the fixed default text shown here until setLastSatSelected() stores a value.
        return prefs.getString(PreferenceNames.LAST_SAT_SELECTED, "0E Nothing selected");
    }

    @ProfilePreference(name = PreferenceNames.TEST_SERIAL)
    public String getTestSerial() {
        return prefs.getString(PreferenceNames.TEST_SERIAL, "");
    }

    public void setTestSerial(String value) {
        prefs.edit().putString(PreferenceNames.TEST_SERIAL, value).apply();
    }

    public void setMeasuresMivSize(float value) {
        prefs.edit().putFloat(PreferenceNames.MEASURES_MIV_SIZE,value).apply();
    }

    /**
     * Each of the four size settings returns -1 until its setter has stored a value; they are all
     * kept as floats.
     */
    @ProfilePreference(name = PreferenceNames.MEASURES_MIV_SIZE)
    public float getMeasuresMivSize() {
        return prefs.getFloat(PreferenceNames.MEASURES_MIV_SIZE, -1f);
    }

    public void setSpectrumMivSize(float value) {
        prefs.edit().putFloat(PreferenceNames.SPECTRUM_MIV_SIZE,value).apply();
    }

    @ProfilePreference(name = PreferenceNames.SPECTRUM_MIV_SIZE)
    public float getSpectrumMivSize() {
        return prefs.getFloat(PreferenceNames.SPECTRUM_MIV_SIZE, -1f);
    }

    public void setMeasuresIndicatorSize(float value) {
        prefs.edit().putFloat(PreferenceNames.MEASURES_INDICATOR_SIZE,value).apply();
    }

    @ProfilePreference(name = PreferenceNames.MEASURES_INDICATOR_SIZE)
    public float getMeasuresIndicatorSize() {
        return prefs.getFloat(PreferenceNames.MEASURES_INDICATOR_SIZE, -1f);
    }

    public void setSpectrumIndicatorSize(float value) {
        prefs.edit().putFloat(PreferenceNames.SPECTRUM_INDICATOR_SIZE,value).apply();
    }

    @ProfilePreference(name = PreferenceNames.SPECTRUM_INDICATOR_SIZE)
    public float getSpectrumIndicatorSize() {
        return prefs.getFloat(PreferenceNames.SPECTRUM_INDICATOR_SIZE, -1f);
    }

    @ProfilePreference(name = PreferenceNames.HARDWARE_ID)
    public String getHardwareId() {
        // null until setHardwareId() has run, so callers must check for it.
        return prefs.getString(PreferenceNames.HARDWARE_ID, null);
    }

    public void setHardwareId(String value) {
        prefs.edit().putString(PreferenceNames.HARDWARE_ID, value).apply();
    }

    @ProfilePreference(name = PreferenceNames.VERSION_APK)
    public String getApkVersion() {
        // Also null until setApkVersion() has stored a value.
        return prefs.getString(PreferenceNames.VERSION_APK, null);
    }

    public void setApkVersion(String value){
        prefs.edit().putString(PreferenceNames.VERSION_APK, value).apply();
    }

    @ProfilePreference(name = PreferenceNames.MESSAGE_VIBRATE)
    public boolean getMessageVibrate() {
        return prefs.getBoolean(PreferenceNames.MESSAGE_VIBRATE, false);
    }

    @ProfilePreference(name = PreferenceNames.MESSAGE_BEEP)
    public boolean getMessageBeep(){
        return prefs.getBoolean(PreferenceNames.MESSAGE_BEEP, true);
    }

    /**
     * Stored as a float and widened to double on return, so the precision stays that of a float
     * even though callers receive a double; 0 when unset.
     */
    @ProfilePreference(name = PreferenceNames.LOADER_LONGITUDE)
    public double getLoaderLongitude() { return prefs.getFloat(PreferenceNames.LOADER_LONGITUDE, 0f); }

    public void setLoaderLongitude(float value) {
        prefs.edit().putFloat(PreferenceNames.LOADER_LONGITUDE, value).apply();
    }

    /**
     * Kept as a long; returns 0 when nothing has been stored.
     */
    @ProfilePreference(name = PreferenceNames.LAST_UPDATE_CHECK)
    public long getLastUpdateCheck() { return prefs.getLong(PreferenceNames.LAST_UPDATE_CHECK, 0); }

    public void setLastUpdateCheck(long value) {
        prefs.edit().putLong(PreferenceNames.LAST_UPDATE_CHECK, value).apply();
    }

    /**
     * Latitude and longitude each default to 0 and are stored as floats under separate keys.
     */
    @ProfilePreference(name = PreferenceNames.USALS_LATITUDE)
    public float getUsalsLatitude() {
        return prefs.getFloat(PreferenceNames.USALS_LATITUDE, 0f);
    }

    public void setUsalsLatitude(float value) {
        prefs.edit().putFloat(PreferenceNames.USALS_LATITUDE, value).apply();
    }

    @ProfilePreference(name = PreferenceNames.USALS_LONGITUDE)
    public float getUsalsLongitude() {
        return prefs.getFloat(PreferenceNames.USALS_LONGITUDE, 0f);
    }

    public void setUsalsLongitude(float value) {
        prefs.edit().putFloat(PreferenceNames.USALS_LONGITUDE, value).apply();
    }

    /**
     * The methods say Cn and the key constant says SN; the getter and setter both use that same
     * constant, and the flag defaults to false.
     */
    @ProfilePreference(name = PreferenceNames.MEASURES_SN_INDICATOR)
    public boolean getMeasuresCnIndicator() { return prefs.getBoolean(PreferenceNames.MEASURES_SN_INDICATOR, false); }

    public void setMeasuresCnIndicator(boolean value) {
        prefs.edit().putBoolean(PreferenceNames.MEASURES_SN_INDICATOR, value).apply();
    }

    @ProfilePreference(name = PreferenceNames.SN_NOISE_FOOTPRINT)
    public float getSnNoiseRollof() {
        // Stored as text. A comma is replaced with a dot before parsing, so "1,5" and "1.5" both
        // give 1.5. The replace runs outside the try. Unparseable text prints the stack trace and
        // leaves the 1.5 default.
        String value = "1.5";
        float result = 1.5f;

        value = prefs.getString(PreferenceNames.SN_NOISE_FOOTPRINT, value)
                     .replace(",",".");
        try {
            result = Float.parseFloat(value);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return result;
    }

    @ProfilePreference(name = PreferenceNames.ENTITY_UNICABLE)
    public String getEntityUnicable() {
        // null until setEntityUnicable() stores a value; the text is kept exactly as given.
        return prefs.getString(PreferenceNames.ENTITY_UNICABLE, null);
    }

    public void setEntityUnicable(String value) {
        prefs.edit().putString(PreferenceNames.ENTITY_UNICABLE, value).apply();
    }

    /**
     * Both spectrum overlay flags default to true, and this class has no setter for either.
     */
    @ProfilePreference(name = PreferenceNames.SHOW_SPECTRUM_CN)
    public boolean getShowSpectrumCn() { return prefs.getBoolean(PreferenceNames.SHOW_SPECTRUM_CN, true); }

    @ProfilePreference(name = PreferenceNames.SHOW_SPECTRUM_RIPPLE)
    public boolean getShowSpectrumRipple() { return prefs.getBoolean(PreferenceNames.SHOW_SPECTRUM_RIPPLE, true); }
}
