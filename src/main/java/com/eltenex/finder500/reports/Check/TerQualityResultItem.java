/*
 * Records a terrestrial signal-quality check in the same way as the satellite item, copying the
 * multiplex text and the signal metrics from the device into fields. Unlike the satellite item,
 * the verdict depends only on whether the device reports a detected FEC. The lmCn, lmMer and pe
 * values are stored but not tested.
 */
package com.eltenex.finder500.reports.Check;

import com.eltenex.base.Multiplex;
import com.eltenex.finder500.base.DrhdDevice;
import com.eltenex.finder500.base.SignalInfo;

public class TerQualityResultItem extends CheckBaseItem {
    private String transponder;
    private String fec;
    private String modulation;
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

    public TerQualityResultItem(int testNumber) {
        super(testNumber, "terQlt");
    }

    @Override
    public void checkTestPassed(DrhdDevice device) {
        super.checkTestPassed(device);
        SignalInfo si = device.getSignalInfo();
        // The cast expects the device to hold a Multiplex; any other type throws
        // ClassCastException here.
        Multiplex tr = (Multiplex) device.getTransponder();
        this.transponder = tr.toString();
        this.rssi = si.getMiPWR().getValue();
        this.snr = si.getMiSNR().getValue();
        this.mer = si.getMiMER().getValue();
        this.cber = si.getMiCBER().valueToString();
        this.pe = (int) si.getMiPE().getValue();
        this.lmCn = si.getMiLMcn().getValue();
        this.lmMer = si.getMiLMmer().getValue();
        if (device.isFecDetected()) {
            // When FEC is detected, fec holds the multiplex cell id and modulation holds its
            // system, not an actual FEC or modulation value.
            this.fec = "" + tr.getCellId();
            this.modulation = "" + tr.getSystem();
        } else {
            // The "---" marker is what both the verdict below and getReportResults test for, so
            // changing it means changing both.
            this.fec = "---";
            this.modulation = "NOT LOCKED";
        }
        // This replaces the base class's pass outright instead of combining with it.
        this.setTestPassed(!fec.equals("---"));
    }

    @Override
    public String getExpectedResults() {
        return null;
    }

    @Override
    public String getReportResults() {
        // Reads the fec marker rather than isTestPassed; after checkTestPassed has run, both give
        // the same answer.
        return getFec().equals("---")?"BAD":"OK";
    }
}
