/*
 * Holds one device test run: device identity and report fields in two string maps, plus an ordered
 * list of check results, and derives pass status and BTQ statistics from them. Subclasses supply
 * the HTML header, body, footer and filename that ReportController writes, and serialize turns the
 * snapshot into JSON with Gson. Each addReportItem call recomputes the BTQ minimum and average
 * into the report map, so getMinBtq and getAvgBtq read values that method keeps current.
 */
package com.eltenex.finder500.reports;

import com.eltenex.finder500.base.HardwareInfo;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.reports.Check.CheckBaseItem;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseSnapshot implements Serializable {
    private static final String APPLICATION = "application";
    private static final String BTQ_AVG = "btqAvg";
    private static final String BTQ_MIN = "btqMin";

    static final String MODEL_ID = "modelId";
    static final String HARDWARE_ID = "hardwareId";
    static final String SOFT_VERSION = "softVersion";
    public static final String COMMENT = "comment";
    public static final String TECHNICIAN = "technician";
    public static final String MAC_ADDRESS = "macAddress";
    static final String APP_VERSION = "appVersion";
    static final String SNAPSHOT_TYPE = "snapshotType";

    public static final String SERIAL = "serial";

    private final ArrayList<CheckBaseItem> resultItems;
    private HashMap<String, String> deviceInfo = new HashMap<>();
    private HashMap<String, String> reportInfo;
    private static PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();

    private final Logger log;

    BaseSnapshot(String appVersion, HardwareInfo hardwareInfo) {
        deviceInfo.put(SOFT_VERSION, Integer.toString(hardwareInfo.getSoftVersion()));
        deviceInfo.put(HARDWARE_ID, hardwareInfo.getHardwareID());
        // The hard version is stored in base 16, so a value of 255 is kept as "ff".
        deviceInfo.put(MODEL_ID, Integer.toString(hardwareInfo.getHardVersion(), 16));
        deviceInfo.put(APP_VERSION, appVersion);

        reportInfo = new HashMap<>();
        reportInfo.put(APPLICATION, preferenceHelper.getApkVersion());
        resultItems = new ArrayList<>();

        this.log = LoggerFactory.getLogger(BaseSnapshot.class);
    }

    /**
     * Combines every item with logical AND, so one failed check makes the whole snapshot fail, and
     * an empty list counts as passed.
     */
    public boolean isAllTestsPassed() {
        boolean bAllPassed = true;
        for (CheckBaseItem item : resultItems) {
            bAllPassed = bAllPassed && item.isTestPassed();
        }
        return bAllPassed;
    }

    /**
     * Reads the value addReportItem stored. Before any item is added the key is absent, parseInt
     * fails on it and 0 is returned.
     */
    public int getMinBtq() {
        int m = 0;
        try {
            m = Integer.parseInt(getReportParameter(BTQ_MIN));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return m;
    }

    public int getAvgBtq() {
        int a = 0;
        try {
            a = Integer.parseInt(getReportParameter(BTQ_AVG));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return a;
    }

    public void setDeviceParameter(String paramName, String value) {
        deviceInfo.put(paramName, value);
    }

    public void setReportParameter(String paramName, String value) {
        reportInfo.put(paramName, value);
    }

    String getDeviceParameter(String paramName) {
        return deviceInfo.get(paramName);
    }

    String getReportParameter(String paramName) {
        return reportInfo.get(paramName);
    }

    public ArrayList<CheckBaseItem> getResultItems() {
        return resultItems;
    }

    public void addReportItem(CheckBaseItem newItem) {
        resultItems.add(newItem);

        // Recomputes over all items rather than updating incrementally. The minimum starts at 100,
        // so it never exceeds 100. The average uses integer division, and the size is at least 1
        // after the add: BTQs 70 and 85 give min 70 and avg 77.
        int btqSum = 0;
        int btqMin = 100;
        for (CheckBaseItem item : resultItems) {
            btqSum += item.getBtq();
            btqMin = Math.min(btqMin, item.getBtq());
        }

        setReportParameter(BTQ_MIN, Integer.toString(btqMin));
        setReportParameter(BTQ_AVG, Integer.toString(btqSum / resultItems.size()));
    }

    public String serialize() {
        return new Gson().toJson(this);
    }

    /**
     * Prints magnitudes with six decimals and a hemisphere letter, and zero counts as S or W; for
     * example, -33.5 and 18.4 give 33.500000S 18.400000E.
     */
    String formatLocation(double latitude, double longitude) {
        return String.format(Locale.US, "%f%s %f%s",
                Math.abs(latitude), (latitude > 0) ? "N" : "S",
                Math.abs(longitude), (longitude > 0) ? "E" : "W");
    }

    /**
     * Maps signal linearly onto 0..100 between min and max, so 7.5 with 5..10 gives 50. At or
     * below min it returns 0, and above max the result exceeds 100.
     */
    int scale(float signal, int min, int max) {
        if (signal > min) {
            return (int) ((100 * signal - (100 * min)) / (max - min));
        }

        return 0;
    }

    protected abstract String getReportHeader();
    protected abstract String getReportBody();
    protected abstract String getReportFooter();
    abstract String getFilename();
}
