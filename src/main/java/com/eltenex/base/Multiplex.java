/*
 * Models a DVB-T or DVB-T2 terrestrial multiplex. The constructor sets frequency, system, channel
 * and bandwidth, then resets the finer tuning details to unknown. Byte codes with -1 sentinels
 * mark unknown values, and the text formatters leave those fields out.
 */
package com.eltenex.base;

import java.io.Serializable;
import java.util.Locale;

public class Multiplex extends BaseTransponder implements Serializable {
    private byte channel;
    // Bandwidth
    // 0-8M
    // 1-7M
    // 2-6M
    // 3-5M
    // 4-1.7M
    private byte bandwidth;
    //0-DVB-T 1-DVB-T2
    private byte system;
    /**
     * Guard interval code 0 to 6 as decoded by decodeGI; -1 means unknown.
     */
    private byte guardInterval;
    /**
     * FFT size code read by decodeFFT; -1 means unknown.
     */
    private byte fftSize;
    private int cellId;
    private int netId;
    private int plp;
    /**
     * Null when unset, or when setConstellation or setCodeRate got text that was not recognized.
     */
    private DvbModulation constellation;
    private Fec codeRate;


    public static Multiplex createMultiplex(){
        return new Multiplex();
    }
    private Multiplex() {
        this(0, 0, 0, "DVB-T2");
    }

    public Multiplex(int frequency, int channel, int bandwidth, String system) {
        this.setFrequency(frequency);
        // System must be stored before bandwidth because setBandwidth validates against it; in the
        // reverse order, the default system 0 would cap bandwidth at 2 and reject 1.7M for a T2
        // multiplex.
        this.setSystem(system);
        this.setChannel(channel);
        this.setBandwidth(bandwidth);
        resetSomeParameters();
    }

    /**
     * Also run by the constructor, so each new multiplex starts with these details unknown.
     */
    public void resetSomeParameters(){
        constellation=null;
        codeRate=null;
        guardInterval=-1;
        fftSize = -1;
        cellId = -1;
        netId = -1;
        plp = -1;
    }


    @Override
    public boolean equals(Object o) {
        // Compares only frequency, channel, bandwidth and system; equal objects therefore share a
        // frequency, which keeps the inherited frequency-based hashCode consistent with this
        // method.
        if (!(o instanceof Multiplex)) return false;
        Multiplex tr = (Multiplex) o;
        return this.getFrequency() == tr.getFrequency()
                && this.channel == tr.channel
                && this.bandwidth == tr.bandwidth
                && this.system == tr.system;
    }


    // Getters-Setters

    public byte getChannel() {
        return channel;
    }

    public void setChannel(int ch) {
        this.channel = (byte) ch;
    }

    public byte getBandwidth() {
        return bandwidth;
    }

    public void setBandwidth(int bw) {
        // Out-of-range codes store -1, which the formatters show as no bandwidth.
        this.bandwidth = (byte) ((isValidBandwidth(bw))? bw:-1);
    }

    public byte getSystem() {
        return system;
    }

    public void setSystem(byte st) {
        this.system = st;
    }

    public void setSystem(String system) {
         // Preset to -1 so that unrecognized text leaves the multiplex empty by isEmpty; matching
         // trims the text and ignores case.
         this.system = -1;
        switch (system.toUpperCase().trim()) {
            case "T":
            case "DVB-T":
                this.system = 0;
                break;
            case "T2":
            case "DVB-T2":
                this.system = 1;
                break;
        }
    }

    public String toString() {
        // 474 MHz, channel 5, bandwidth 1 and system 1 give "  474M  CH5 7M T2": frequency padded
        // to five characters, a single-digit channel padded by one space, and bandwidth shown as 8
        // minus the code.
        return String.format(Locale.getDefault(), "%5.0fM %s %s%s",
                getFrequency(),
                ((channel < 10) ? " " : "") + "CH" + channel,
                (bandwidth == 4) ? "1.7M " : (bandwidth == -1) ? "" : (8 - bandwidth) + "M ",
                (system == 1) ? "T2" : (system==0)?"T":""
        );
    }

    public byte getGuardInterval() {
        return guardInterval;
    }

    public void setGuardInterval(byte guardInterval) {
        this.guardInterval = guardInterval;
    }

    private String decodeGI() {
        String r = "";
        switch (guardInterval) {
            case 0:
                r = "GI:1/32";
                break;
            case 1:
                r = "GI:1/16";
                break;
            case 2:
                r = "GI:1/8";
                break;
            case 3:
                r = "GI:1/4";
                break;
            case 4:
                r = "GI:1/128";
                break;
            case 5:
                r = "GI:19/128";
                break;
            case 6:
                r = "GI:19/256";
                break;
        }
        return r;
    }

    public void setConstellation(String modulation) {
        constellation = DvbModulation.decode(modulation);
    }

    public long getCellId() {
        return cellId;
    }

    public void setCellId(int cellId) {
        this.cellId = cellId;
    }

    public long getNetId() {
        return netId;
    }

    public void setNetId(int netId) {
        this.netId = netId;
    }

    private String decodeFFT() {
        // Shifts 1 left by the code to get the size in K, so 1 gives "2K" and 3 gives "8K".
        return (fftSize == -1) ? "" : String.format(Locale.getDefault(), "%dK", 1 << fftSize);
    }

    public byte getFftSize() {
        return fftSize;
    }

    public void setFftSize(byte fftSize) {
        this.fftSize = fftSize;
    }

    /**
     * Each known value is appended with a trailing space, and the ids are printed as four-digit
     * uppercase hex; cellId 26 gives "CELL:001A ".
     */
    public String getNetInfo() {
        String r = "";
        if (cellId !=-1)
            r += String.format(Locale.getDefault(), "CELL:%04X ", cellId);
        if (netId != -1)
            r += String.format(Locale.getDefault(), "NET:%04X ", netId);
        if (plp != -1)
            r += String.format(Locale.getDefault(), "PLPN:%d ", plp);
        return r;
    }

    public void setCodeRate(String rate) {
        codeRate=Fec.decode(rate);
    }

    public void setPlp(byte plpId) {
        // Masking reads the byte as unsigned, so (byte)200 stores 200, and this setter never
        // stores -1.
        plp = (plpId & 0xFF);
    }

    public String toXmlString() {
        // The MHz value is printed without decimals and then six zeros, so 474 becomes 474000000
        // Hz; any system other than 0 is written as DVB-T2.
        return String.format(Locale.getDefault(),
                "\t\t<transponder bandwidth=\"%d\" centre_frequency=\"%.0f000000\" channel=\"%d\" type=\"%s\" />\n",
                bandwidth,
                getFrequency(),
                channel,
                (system == 0) ? "DVB-T" : "DVB-T2"
        );
    }

    @Override
    public String toInfoString(float tp_frequency, int precision) {
        // Unlike toString, unknown or zero fields disappear without padding; frequency 474 with GI
        // code 2, system 1 and bandwidth -1 gives "  474M GI:1/8 T2".
        return String.format(Locale.getDefault(), "%5.0fM %s%s%s%s%s%s%s",
                getFrequency(),
                (channel == 0) ? "" : "CH" + channel + " ",
                decodeGI().isEmpty() ? "" : decodeGI() + " ",
                decodeFFT().isEmpty() ? "" : decodeFFT() + " ",
                (codeRate == null) ? "" : codeRate.toString() + " ",
                (constellation == null) ? "" : constellation.toString() + " ",
                (bandwidth == 4) ? "1.7M " : (bandwidth == -1) ? "" : (8 - bandwidth) + "M ",
                (system == 1) ? "T2" : (system==0)?"T":""
        );
    }

    @Override
    public boolean isEmpty() {
        return getSystem()==-1;
    }

    private boolean isValidBandwidth(int b){
        // DVB-T (0) allows codes 0 to 2 (8M to 6M); any other stored system allows 0 to 4, down to
        // 1.7M.
        int mb=(system==0)?2:4;
        return b >= 0 && b<=mb;
    }

    @Override
    public boolean isSame(BaseTransponder o) {
        if(o == null)
            return false;
        // A non-null argument of another BaseTransponder subtype throws ClassCastException here.
        Multiplex t = (Multiplex) o;
        return getFrequency()==t.getFrequency()
                && getBandwidth()==t.getBandwidth()
                && getSystem()==t.getSystem()
                && getChannel()==t.getChannel();
    }

    @Override
    public float getBandwidthMhz() {
        // Code 4 gives 1.65 and -1 gives 0; other codes give 8 minus the code minus 0.5, so code 2
        // gives 5.5 and a 2.75 MHz half-window in isCovered.
        return (bandwidth==4)?1.65f:(bandwidth==-1)?0f:(8-bandwidth-0.5f);
    }
}
