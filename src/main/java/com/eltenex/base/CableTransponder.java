/*
 * Describes one cable channel by integer frequency, symbol rate and small FEC and modulation
 * codes. It formats the channel as aligned or descriptive text and serializes it with Gson, and it
 * does not extend BaseTransponder.
 */
package com.eltenex.base;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.Locale;

public class CableTransponder implements Serializable {
    int frequency;
    int symbolRate;
    byte fec;
    byte modulation;


    public CableTransponder() {
        frequency = 0;
        symbolRate = 0;
        fec = 0;
        modulation = 0;
    }

    /**
     * fec and modulation are narrowed to byte, which keeps only their low 8 bits.
     */
    public CableTransponder(int frequency, int symbolRate, int fec, int modulation) {
        this.frequency = frequency;
        this.symbolRate = symbolRate;
        this.fec = (byte) fec;
        this.modulation = (byte) modulation;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public int getSymbolRate() {
        return symbolRate;
    }

    public void setSymbolRate(int symbolRate) {
        this.symbolRate = symbolRate;
    }

    public byte getFec() {
        return fec;
    }

    public void setFec(byte fec) {
        this.fec = fec;
    }

    public byte getModulation() {
        return modulation;
    }

    public void setModulation(byte modulation) {
        this.modulation = modulation;
    }


    public String toString() {
        // Values from 1 to 9999 get one leading space so columns line up; 474 and 6900 give "
        // 474Mhz  6900", while 0 gets no padding.
        return String.format(Locale.getDefault(), "%sMhz %s",
                frequency > 0 && frequency < 10000 ? " " + frequency : frequency,
                symbolRate > 0 && symbolRate < 10000 ? " " + symbolRate : symbolRate
        );
    }

    /**
     * Codes 1 to 5 map to QAM orders; any other code, including the default 0, gives an empty
     * string.
     */
    private String getStringModulation() {
        switch (modulation) {
            case 1:
                return "QAM 16";
            case 2:
                return "QAM 32";
            case 3:
                return "QAM 64";
            case 4:
                return "QAM 128";
            case 5:
                return "QAM 256";
        }
        return "";
    }

    /**
     * Codes 1 to 9 are this class's own FEC numbering and differ from the Fec enum's codes;
     * unknown codes give an empty string.
     */
    private String getStringFec() {
        switch (fec) {
            case 1:
                return "1/2";
            case 2:
                return "2/3";
            case 3:
                return "3/4";
            case 4:
                return "4/5";
            case 5:
                return "5/6";
            case 6:
                return "6/7";
            case 7:
                return "7/8";
            case 8:
                return "8/9";
            case 9:
                return "9/10";
        }
        return "";
    }

    /**
     * Unknown codes and a zero symbol rate become empty fields, but their separating spaces
     * remain; 474, 6900, FEC 3 and modulation 5 give "474MHz 3/4 6900 QAM 256".
     */
    public String toInfoString() {
        return String.format(Locale.getDefault(), "%s %s %s %s",
                frequency + "MHz",
                getStringFec(),
                (symbolRate == 0) ? "" : symbolRate,
                getStringModulation()
        );
    }

    public boolean isEmpty() {
        // The entry counts as empty if either frequency or symbol rate is zero.
        return frequency == 0 || symbolRate == 0;
    }

    public String serialize() {
        return new Gson().toJson(this);
    }
}
