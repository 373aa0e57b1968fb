/*
 * Shared values for the app: request and message codes, string keys for preferences and bundles,
 * asset file names, spectrum and reflector limits, packet and program mode numbers, error codes
 * and help-page base addresses. Every field of an interface is implicitly public static final, and
 * each nested enum is implicitly static, so callers read them through the interface name without
 * any instance.
 */
package com.eltenex.finder500.interfaces;

public interface Constants {

    int ACTIVITY_UNICABLE_SELECT = 0x01;

    /**
     * MainActivityInterface stores and reads the last chosen value of this enum through
     * setLastScaleMode and getLastScaleMode.
     */
    enum ScaleViewMode {PWR, SNR, MER, CBER, SN}

    /**
     * Passed together with an index to MainActivityInterface.selectTransponder.
     */
    enum WorkMode {WM_SAT, WM_TER, WM_WRL}

    enum DiseqcMode {
        UNICABLE,
        USALS,
        DISEQC_12_ELEVATION,
        DISEQC_12,
        DISEQC_11,
        DISEQC_10,
        DISEQC_OFF
    }

    enum Container {SPECTRUM, MEASURES}

    short PACKET_SIZE = 100;
    /**
     * Message codes are distinct values, so a switch over them matches at most one case; a new
     * code must not reuse an existing number.
     */
    int MESSAGE_STATE_CHANGE = 1;
    int MESSAGE_DEVICE_NAME = 4;
    int MESSAGE_TOAST = 5;
    int MESSAGE_PROGRESS_CHANGE = 6;
    int MESSAGE_PROGRESS_START = 7;
    int MESSAGE_PROGRESS_STOP = 8;
    int MESSAGE_SYSINFO = 11;
    int MESSAGE_BUFFER = 13;
    String DEVICE_NAME = "device_name";
    String BUFFER = "buffer";
    String TOAST = "toast";
    String DIR_SD = "Download";
    String APP_PREF = "settings";
    String APP_PREF_LONGITUDE = "longitude";
    String APP_PREF_LATITUDE = "latitude";

    int SPECTRUM_BUFFER = 104;
    byte BUFFER_X = 3;
    float SPECTRUM_DB_RATE = 6.314f;
    int SPECTRUM_MAX_LEVEL = 254;
    int TIMER_PERIOD = 130;

    float SIGNAL_ROLLOF = 0.75f;
    int REFL_MIN = 0;
    int REFL_MAX = 110;
    int REFL_STEP = 5;

    float GAIN_28MHZ_LIMIT = 2f;
    float GAIN_FULL_LIMIT = 10f;

    String CONVERTERS_XML = "converters.xml";
    String DISEQC_XML = "diseqc.xml";
    String DEVICE_MAC = "device_mac";
    String WORK_MODE = "working_mode";
    String DRHD_BIN = "drhd.bin";
    String SHOW_MODES = "show_modes";
    /**
     * Packet modes take 0 to 9 and program modes start at 16, so the two groups share no value.
     */
    int PACKET_MODE_SAT_SNR = 0;
    int PACKET_MODE_TER_SNR = 1;
    int PACKET_MODE_CAB_SNR = 2;
    int PACKET_MODE_SERVICE = 3;
    int PACKET_MODE_BLINDSCAN = 4;
    int PACKET_MODE_DISEQC_COMMAND = 5;
    int PACKET_MODE_SPECTRUM_RDA = 6;
    int PACKET_MODE_SPECTRUM_RDA_CAL = 7;
    int PACKET_MODE_SPECTRUM_MXL = 8;
    int PACKET_MODE_SPECTRUM_MXL_CAL = 9;

    int PROGRAM_MODE_SPECTRUM = 16;
    int PROGRAM_MODE_CONSTELLATION = 17;
    int PROGRAM_MODE_MEASURES = 18;
    int PROGRAM_MODE_BLINDSCAN = 19;
    int PROGRAM_MODE_SERVICE = 20;
    int PROGRAM_MODE_DISEQC = 21;
    int PROGRAM_MODE_STARTMENU = 22;
    int PROGRAM_MODE_FIRMWARE_UPDATE_REQUEST = 23;
    int PROGRAM_MODE_ERROR = 24;
    int PROGRAM_MODE_SMT_TEST_OK = 25;
    int PROGRAM_MODE_FINAL_TEST_OK = 26;
    int PROGRAM_MODE_CHARGE_OFF = 27;
    /**
     * Error codes sit at 500 to 503, clear of both mode ranges.
     */
    int ERROR_BATTERY_LOW = 500;
    int ERROR_BATTERY_CHARGE = 501;
    int ERROR_LNB_OVERLOAD = 502;
    int ERROR_BATTERY_LOW_OVERLOAD = 503;
    String TEST_DEV_SMT = "testDevSmt";
    String TEST_DEV_FIN = "testDevFin";

    String ERROR_CODE = "errorMessage";
    int PACKET_HEADER_BYTE = 0x3D;
    String SAT_XML = "satellites.xml";
    String TER_XML = "terrestrial.xml";
    String WRL_XML = "wireless.xml";
    String TRANSPONDER = "transponder";
    String NIT_SDT_BUFFER = "nit_sdt_buffer";
    String TRANSPONDER_SELECTOR = "transponder_selector";
    String UNICABLE_XML = "unicable.xml";

    String PACKET_COUNTER = "packetCounter";
    String LAST_POWER_MODE = "lastPowerMode";

    /**
     * HelpActivity and ManualWebFragment append a language folder directly after this value, so it
     * must keep its trailing slash.
     */
    String HELP_WEB_PATH = "https://vendor.example/manual_500/";
    String HELP_WEB_PATH_BACKUP = "http://mirror.example/manual_500/";

    String SATELLITES_JSON_PATH = "http://mirror.example/manual_500/satellites/";

    String SATELLITES_JSON_PATH_BACKUP = "https://satlist.example/";

    long LOCATION_UPDATE_INTERVAL = 10000; // 10 sec
    long LOCATION_FASTEST_INTERVAL = 2000; // 2 sec
    String PACKET_COUNTER_ERROR = "err_pc";
    String RESTRICTED = "restricted";
    String PREFERENCE_FRAGMENT = "preference_fragment";
    String TAG_COMMENT = "comment";
    String TAG_MAC = "mac_address";
    String TAG_MODE = "mode";
    String TAG_SERIAL = "serial";
    String TAG_TECHNICIAN = "technician";
    boolean IS_DEBUG = false;
}
