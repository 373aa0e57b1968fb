/*
 * Records a satellite signal-quality check. checkTestPassed copies the device's current
 * transponder, LNB supply readings and signal metrics into plain fields. The getters and serialize
 * then read this snapshot without going back to the device. The verdict keeps the pass set by the
 * base class and also requires lmCn and lmMer to be above zero and pe to be zero.
 */
package com.eltenex.finder500.reports.Check;

import com.eltenex.base.Transponder;
import com.eltenex.finder500.base.DrhdDevice;
import com.eltenex.finder500.base.SignalInfo;

public class SatQualityResultItem extends CheckBaseItem {
    private String transponder;
    private String fec;
    private String modulation;
    private float voltage;
    private int current;
    private float frequencyOffset;
    private float rssi;
    private float snr;
    private float mer;
    private String cber;
    private int pe;
    private float lmCn;
    private float lmMer;

    public String getTransponder() {
        return transponder;
    }

    public String getFec() {
        return fec;
    }

    public String getModulation() {
        return modulation;
    }

    public float getVoltage() {
        return voltage;
    }

    public int getCurrent() {
        return current;
    }

    public float getFrequencyOffset() {
        return frequencyOffset;
    }

    public float getRssi() {
        return rssi;
    }

    public float getSnr() {
        return snr;
    }

    public float getMer() {
        return mer;
    }

    public String getCber() {
        return cber;
    }

    public int getPe() {
        return pe;
    }

    public float getLmCn() {
        return lmCn;
    }

    public float getLmMer() {
        return lmMer;
    }

    public SatQualityResultItem(int testNumber) {
        super(testNumber, "satQlt");
    }

    @Override
    public void checkTestPassed(DrhdDevice device) {
        super.checkTestPassed(device);
        SignalInfo si = device.getSignalInfo();
        // The cast expects the device to hold a Transponder; any other type throws
        // ClassCastException here.
        Transponder tp = (Transponder) device.getTransponder();
        this.transponder = tp.toString();
        // The raw reading is divided by 10, so 132 is stored as 13.2.
        this.voltage = device.getHardwareInfo().getLnb10xV() / 10.0f;
        this.current = device.getHardwareInfo().getLnbA();
        this.frequencyOffset = device.getFrequencyOffset();
        this.rssi = si.getMiPWR().getValue();
        this.snr = si.getMiSNR().getValue();
        this.mer = si.getMiMER().getValue();
        this.cber = si.getMiCBER().valueToString();
        // The cast truncates the reading, so 0.7 becomes 0 and counts as zero in the verdict
        // below.
        this.pe = (int) si.getMiPE().getValue();
        this.lmCn = si.getMiLMcn().getValue();
        this.lmMer = si.getMiLMmer().getValue();
        // A null fec or modulation is stored as an empty string rather than the text "null".
        this.fec = "" + (tp.getFec() == null ? "" : tp.getFec());
        this.modulation = "" + (tp.getModulation() == null ? "" : tp.getModulation());
        // Every condition must hold: for example, lmCn 5.2, lmMer 3.1 and pe 2 fail because pe is
        // not zero.
        this.setTestPassed(isTestPassed() && this.getLmCn() > 0 && this.getLmMer() > 0 && this.getPe() == 0);
    }

    @Override
    public String getExpectedResults() {
        return null;
    }

    @Override
    public String getReportResults() {
        // Only the verdict is reported; the measured values are kept for serialize and the
        // getters.
        return isTestPassed() ? "OK" : "BAD";
    }
}
