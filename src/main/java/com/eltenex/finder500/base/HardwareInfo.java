/*
 * Decodes status packets from the device into smoothed analog readings, version numbers, a
 * hardware ID and self-test results, and reports them to one HardwareInfoListener. Each
 * setServiceInfo call parses a fixed byte layout, persists a changed ID through PreferenceHelper,
 * runs either the update check or the test evaluation depending on updateChecked, feeds the
 * HardwareInfoCollector while collection is active, and finally fires onHardwareInfoChanged.
 * Instances come only from createHardwareInfo. The getters turn the stored values into display
 * text, a battery icon and feature flags keyed on hardVersion.
 */
package com.eltenex.finder500.base;

import android.os.Bundle;

import com.eltenex.R;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.interfaces.Constants;

import java.util.Arrays;
import java.util.Locale;

public class HardwareInfo {
    private static final String TAG = "HardwareInfo";

    private static final int THRESHOLD_BATT = 200;
    private static final int BATT_MMA = 3;

    private static PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
    private String hardwareID;
    // volatile: packetThread sends nothing until it sees a soft version
    private volatile int softVersion, hardVersion;
    private float psu10xV;
    private int batt1000xV;
    private float lnb10xV;
    private int lnbA;
    private boolean charged;
    private int errorCode;
    private byte errorsFlashI2C, buttonTestCounter;
    private HardwareInfoListener listener;

    private static final int MMA = 3;
    private static final int MEASURES_BATT = 20;
    private static final float THRESHOLD_V = 2f;

    private int testsResults = -1, lnbPower;
    private boolean workable, testingSoft;
    private String storedHardwareID = null;

    private HardwareInfoCollector hardwareInfoCollector;
    private boolean collectorActive;
    private boolean updateChecked = false;

    public interface HardwareInfoListener {
        void onHardwareInfoChanged(final HardwareInfo hardwareInfo);
        void onUpdateCheck(int newHard, int newSoft, boolean testingSoft, int testsResults);
        void onTestsResultsError(final int error);
        void onHardwareErrorDetected(final int error);
        void onUpdatedHardwareID(final String newHardwareId);
        void onFirmwareUpdateFail(final int errorCode);
    }

    /**
     * reset runs while listener is still null, so construction fires no callback. The stored ID is
     * loaded before the first packet arrives, so that packet is compared against the persisted
     * value.
     */
    private HardwareInfo() {
        reset();
        checkStoredHID();
        collectorActive =false;
        hardwareInfoCollector = new HardwareInfoCollector(this);
    }

    static HardwareInfo createHardwareInfo(){
        return new HardwareInfo();
    }

    /**
     * Reads two bytes as a big-endian number, so {0x01, 0x02} gives 258. An array of any other
     * length gives 0.
     */
    private static int byte2ToInt(byte[] bytes) {
        if (bytes.length == 2) {
            return bytes[1] & 0xFF | (bytes[0] & 0xFF) << 8;
        }
        return 0;
    }

    private void checkStoredHID() {
        storedHardwareID = preferenceHelper.getHardwareId();
    }

    void setHardwareInfoListener(HardwareInfoListener hardwareInfoListener) {
        listener = hardwareInfoListener;
    }

    void setServiceInfo(final Bundle bundle) {
        setServiceInfo(bundle.getByteArray("nit_sdt_buffer"));
    }
    /**
     * The buffer must hold at least 28 bytes, because index 27 is read. The analog readings are
     * masked to 10 bits (0 to 1023) and parsed first, so the charged flag below uses the freshly
     * smoothed supply value.
     */
    void setServiceInfo(final byte[] buffer) {

        // raw 10-bit ADC readings
        setBatt1000xV(byte2ToInt(Arrays.copyOfRange(buffer, 2, 4)) & 0x3FF);
        setLnb10xV(byte2ToInt(Arrays.copyOfRange(buffer, 4, 6)) & 0x3FF);
        setPsu10xV(byte2ToInt(Arrays.copyOfRange(buffer, 6, 8)) & 0x3FF);
        setLnbA(byte2ToInt(Arrays.copyOfRange(buffer, 8, 10)) & 0x3FF);
        // Bit 0 of byte 10 counts as charging only while the supply value is above 80.
        charged = ((Util.isBitSet(buffer[10], 0))&(getPsu10xV() > 80f));
        // Takes bits 1 to 3 of byte 10, giving a value from 0 to 7; for 0x0B the result is 5.
        lnbPower =(buffer[10] & 0x0E)>>1 & 0xFF;
        hardVersion = (buffer[11]) & 0xFF;
        testingSoft = buffer[12] != 0;
        softVersion = (buffer[13]) & 0xFF;
        hardwareID = Util.bytesToHex(Arrays.copyOfRange(buffer, 14, 22));
        // The ID is written to preferences and announced only when it changes. reset empties
        // hardwareID but keeps storedHardwareID, so reconnecting the same unit fires no callback.
        if (!hardwareID.equals(storedHardwareID)) {
            preferenceHelper.setHardwareId(hardwareID);
            storedHardwareID = hardwareID;
            if (listener!=null) {
                listener.onUpdatedHardwareID(storedHardwareID);
            }
        }
        errorsFlashI2C = buffer[22];
        buttonTestCounter = buffer[23];
        int tests = buffer[27] & 0xf;
        if (hardVersion > 0) {
            // Until setUpdateChecked(true) is called, every packet with a nonzero hardware version
            // sends onUpdateCheck again, and test results are not evaluated.
            if (!this.updateChecked) {
                if (listener!=null) {
                    listener.onUpdateCheck(hardVersion, softVersion, testingSoft, testsResults);
                }
            } else {
                // testsResults starts at -1 and tests ranges from 0 to 15, so the first evaluation
                // always counts as a change. testsResults is stored only when a listener exists.
                if ((tests != testsResults) && (listener != null)) {
                    testsResults = tests;
                    this.errorCode = 0;
                    workable = true;

                    if ((hardVersion == 133) && (softVersion >= 43) && tests == 0)
                        this.errorCode = 8;
                    // For hardware 134, each cleared test bit becomes an error bit: tests 0x0B
                    // gives errorCode 4, and all four bits set gives 0.
                    if (hardVersion == 134)
                        this.errorCode = tests ^ 0x0F;

                    // A nonzero flash/I2C byte adds 256, so any code above 255 includes that
                    // error.
                    if (errorsFlashI2C != 0)
                        this.errorCode += 256;

                    if (this.errorCode > 0) {
                        workable = false;
                        listener.onTestsResultsError(this.errorCode);
                    }
                }
            }
        }
        if (isCollectorActive()) {
            hardwareInfoCollector.addValues();
        }
        if (listener != null) {
            listener.onHardwareInfoChanged(this);
        }
    }

    public float getPsu10xV() {
        return psu10xV;
    }

    private void setPsu10xV(final int adcValue) {
        // Scales the 10-bit reading, so 512 gives about 103.4. A jump larger than THRESHOLD_V is
        // taken at once, while smaller changes move a third of the way: an old value of 100 and a
        // new one of 101 give 100.33.
        float currentPsu10xV = (float) (adcValue * 206.84799999999998 / 1024.0);
        if (Math.abs(this.psu10xV - currentPsu10xV) > THRESHOLD_V) {
            this.psu10xV = currentPsu10xV;
        } else
            this.psu10xV = (this.psu10xV * 2 + currentPsu10xV) / 3;
    }

    public int getBatt1000xV() {
        return batt1000xV;
    }

    private void setBatt1000xV(final int adcValue) {
        // Same scheme in integer arithmetic: 512 gives 5836, and the averaged result truncates.
        int currentBatt1000xV = (int) (adcValue * 11673.6F / 1024.0F);
        if (Math.abs(this.batt1000xV - currentBatt1000xV) > THRESHOLD_BATT) {
            this.batt1000xV = currentBatt1000xV;
        } else
            this.batt1000xV = (this.batt1000xV * 2 + currentBatt1000xV) / 3;
    }

    public float getLnb10xV() {
        return lnb10xV;
    }

    private void setLnb10xV(final int adcValue) {
        // After scaling, 3.3 is subtracted and the result is clamped at zero, so readings of 16 or
        // less report 0.
        float currentLnb10xV = (float) Math.max(0.0, adcValue * 206.84799999999998 / 1024.0 - 3.3f);
        if (Math.abs(this.lnb10xV - currentLnb10xV) > THRESHOLD_V) {
            this.lnb10xV = currentLnb10xV;
        } else
            this.lnb10xV = (currentLnb10xV + this.lnb10xV * 2) / 3;
    }

    public int getLnbA() {
        return lnbA;
    }

    private void setLnbA(final int adcValue) {
        // The factor is about 1.23 per count, so 100 gives 123. Steps larger than 5 are taken
        // directly, and smaller ones are smoothed.
        int lnbCurrent = (int) (adcValue * 40.96 * 20.0 / 13.0 / 1024.0 / 0.05f);

        if (Math.abs(this.lnbA - lnbCurrent) > 5) {
            this.lnbA = lnbCurrent;
        } else
            this.lnbA = (lnbCurrent + this.lnbA * 2) / 3;
    }

    private boolean isCharged() {
        return charged;
    }

    public int getSoftVersion() {
        return softVersion;
    }

    public int getHardVersion() {
        return hardVersion;
    }

    private boolean isMxlEnable() {
        return (hardVersion == 133 || hardVersion == 134);
    }

    /**
     * Every feature flag depends only on hardVersion: 133 and 134 enable satellite, terrestrial
     * and wireless, while 85 enables wireless only.
     */
    public boolean isSatEnable() {
        return isRdaEnable();
    }

    public boolean isWrlEnable() {
        return (isRdaEnable() || isIrohaEnable());
    }

    private boolean isIrohaEnable() {
        return (hardVersion == 85);
    }

    public boolean isTerEnable() {
        return isMxlEnable();
    }

    private boolean isRdaEnable() {
        return (hardVersion == 133 || hardVersion == 134);
    }

    /**
     * Landscape shows LNB voltage and current; portrait shows the supply only when it is above 10.
     * Stored values are divided by 10 for display. When the hardware version is 0 the result is
     * empty.
     */
    public String getSmallInfo(final boolean isPortrait) {
        String info = "";
        if (hardVersion > 0) {
            if (!isPortrait) {
                info += String.format(Locale.getDefault(),"LNB:%.1fV %dmA", getLnb10xV()/10, getLnbA());
            } else if (getPsu10xV() > 10f) {
                info += String.format(Locale.getDefault(),"DC:%.1fV", getPsu10xV() / 10f);
            }
        }
        return info;
    }

    public String getHardwareName() {
        switch (getHardVersion()) {
            case 1:
                return "500S";
            case 2:
                return "500T";
            case 3:
                return "500 Combo";
            default:
                return "Finder";
        }
    }

    /**
     * Shows no icon while both versions are 0, and a charge or DC icon when the supply is above
     * 80. Otherwise the icon follows Util.getBatteryLevel. Levels 6 and 0 raise a listener error
     * on every call, and level 6 falls through to the full icon.
     */
    public int getServiceIcon() {
        int battLevel;
        if ((hardVersion == 0) && (softVersion == 0)) {
            return R.drawable.ic_batt_none;
        } else {
            if (getPsu10xV() > 80f) {
                if (isCharged()) {
                    return R.drawable.ic_batt_charge;
                } else {
                    return R.drawable.ic_batt_dc;
                }
            } else {
                battLevel = Util.getBatteryLevel(batt1000xV);
                switch (battLevel) {
                    case 6:
                        if (listener != null) {
                            listener.onHardwareErrorDetected(Constants.ERROR_BATTERY_CHARGE);
                        }
                        // falls through to the full battery icon
                    case 5:
                        return R.drawable.ic_batt_100;
                    case 4:
                        return R.drawable.ic_batt_80;
                    case 3:
                        return R.drawable.ic_batt_60;
                    case 2:
                        return R.drawable.ic_batt_40;
                    case 1:
                        return R.drawable.ic_batt_20;
                    case 0:
                        if (listener != null)
                            listener.onHardwareErrorDetected(Constants.ERROR_BATTERY_LOW);
                        return R.drawable.ic_batt_0;
                    default:
                        return R.drawable.ic_batt_none;
                }
            }
        }
    }

    /**
     * A 16-character ID is split into four dash-separated groups of four characters. An ID of any
     * other length, including the empty one after reset, is returned unchanged.
     */
    public String getHardwareID() {
        if (hardwareID.length() == 16)
            return hardwareID.substring(0, 4) + "-" + hardwareID.substring(4, 8) + "-" + hardwareID.substring(8, 12) + "-" + hardwareID.substring(12);
        else return hardwareID;
    }

    /**
     * Setting testsResults back to -1 makes the next evaluation report again. lnbPower, errorCode,
     * workable, testingSoft and storedHardwareID keep their values, and the smoothing restarts
     * from zero.
     */
    public void reset() {
        psu10xV = 0;
        batt1000xV = 0;
        lnb10xV = 0;
        lnbA = 0;
        charged = false;
        softVersion = hardVersion = 0;
        hardwareID = "";
        updateChecked = false;
        testsResults = -1;
        if (listener != null)
            listener.onHardwareInfoChanged(this);
    }

    private boolean isCollectorActive() {
        return collectorActive;
    }

    int getTestsResults() {
        return testsResults;
    }

    public boolean isUpdateChecked() {
        return updateChecked;
    }

    void setUpdateChecked(boolean updateChecked) {
        this.updateChecked = updateChecked;
    }

    public int getLnbPower() {
        return lnbPower;
    }

    public boolean isWorkable() {
        return workable;
    }

    public boolean isTestingSoft() {
        return testingSoft;
    }
}
