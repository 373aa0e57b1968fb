/*
 * Holds the key strings under which PreferenceHelper stores each setting in the default shared
 * preferences. The class and its constants are package-private, so only code in this package can
 * refer to them. Each value is distinct, so no two settings share a slot. Changing a value leaves
 * any data saved under the old key unread, and the getter then falls back to its default.
 */
package com.eltenex.finder500.helpers;

class PreferenceNames {
    static final String MAX_SPECTRUM_DELAY = "max_spectrum_delay";
    static final String SPECTRUM_MMA = "spectrum_mma";
    static final String TECHNICIAN_NAME = "technician_name";
    static final String SHOW_SPECTRUM_MAX = "show_spectrum_max";
    static final String SHOW_SPECTRUM_MIN = "show_spectrum_min";
    static final String SHOW_SPECTRUM_AVG = "show_spectrum_avg";
    static final String SHOW_SPECTRUM_LEVELS = "show_spectrum_levels";

    static final String DISEQC_TYPE = "diseqc_type";
    static final String MAC_ADDRESS = "mac_address";
    static final String REF_LEVEL_SAT = "ref_level_sat";
    static final String REF_LEVEL_TER = "ref_level_ter";
    static final String REF_LEVEL_WRL = "ref_level_wrl";
    static final String MAC_AUTOCONNECT = "mac_autoconnect";

    /**
     * Constant names and stored key strings do not always match, as here and for the editor,
     * version and message keys below. Code reads by value, so the value is what must stay stable.
     */
    static final String REFLEVEL_CAL = "ref_level_cal";

    static final String SPAN_SAT = "span_sat";
    static final String SPAN_TER = "span_ter";
    static final String SPAN_WRL = "span_wrl";

    static final String WORKING_MODE = "working_mode";
    static final String SAT_TRANSPONDER = "sat_transponder";
    static final String TER_TRANSPONDER = "ter_transponder";
    static final String WRL_TRANSPONDER = "wrl_transponder";
    static final String SAT_POWER = "sat_power";
    static final String TER_POWER = "ter_power";
    static final String WRL_POWER = "wrl_power";

    static final String SAT_CONVERTER = "sat_converter";
    static final String TER_CONVERTER = "ter_converter";
    static final String WRL_CONVERTER = "wrl_converter";

    static final String SAT_EDITOR_SELECTED = "sat_selected";
    static final String TER_EDITOR_SELECTED = "ter_selected";
    static final String WRL_EDITOR_SELECTED = "wrl_selected";

    /**
     * Holds the single packed group and child int written by setEditorSelectedUnicable().
     */
    static final String UNC_EDITOR_SELECTED = "unc_selected";
    static final String BANDS_SELECTED = "bands_selected";

    static final String DEBUG_MODE = "debug_mode";
    static final String SPECTRUM_PACK_NUM = "spectrum_pack_num";
    static final String SPECTRUM_PACK_TYPE = "spectrum_pack_type";
    static final String SHOW_TRANSPONDERS = "show_transponders";
    static final String LAST_SAT_SELECTED = "last_sat_selected";

    static final String TEST_SERIAL = "test_serial";

    static final String MEASURES_MIV_SIZE = "measures_miv_size";
    static final String SPECTRUM_MIV_SIZE = "spectrum_miv_size";
    static final String MEASURES_INDICATOR_SIZE = "measures_indicator_size";
    static final String SPECTRUM_INDICATOR_SIZE = "spectrum_indicator_size";

    static final String HARDWARE_ID = "hardware_id";
    /**
     * The key text is just "version", so anything else that writes that key in the same
     * preferences file shares it.
     */
    static final String VERSION_APK = "version";

    static final String MESSAGE_VIBRATE = "key_vibrate";
    static final String MESSAGE_BEEP = "key_beep";

    static final String LOADER_LONGITUDE = "loader_longitude";
    static final String LAST_UPDATE_CHECK = "last_update_check";

    //usals latitude and longitude "usals_lan" & "usals_long"
    static final String USALS_LATITUDE = "usals_lan";
    static final String USALS_LONGITUDE = "usals_long";

    /**
     * The constant name says SN but the key text says cn; PreferenceHelper uses this constant for
     * both the getter and the setter of the Cn indicator.
     */
    static final String MEASURES_SN_INDICATOR = "meas_cn_indicator";
    static final String SN_NOISE_FOOTPRINT = "sn_noise_footprint";
    static final String SN_SIGNAL_FOOTPRINT = "sn_signal_footprint";

    static final String ENTITY_UNICABLE = "entity_unicable";

    static final String SHOW_SPECTRUM_CN = "show_cn_spectrum";
    static final String SHOW_SPECTRUM_RIPPLE = "show_ripple_spectrum";
}
