/*
 * Holds a channel described by centre frequency, bandwidth and name, and renders it as text, XML
 * and a short info string. isSame compares frequency and bandwidth, isEmpty checks frequency only,
 * and resetSomeParameters clears just the name.
 */
package com.eltenex.base;

import android.graphics.Color;

import java.util.Locale;

public class WirelessTransponder extends BaseTransponder {
    private int bandwidth;
    private String name;

    public static WirelessTransponder createWirelessTransponder() {
        return new WirelessTransponder();
    }


    /**
     * Used by the factory; starts with zero bandwidth and an empty name.
     */
    private WirelessTransponder() {
        bandwidth = 0;
        this.name = "";
    }

    public WirelessTransponder(int frequency, String name, int bandwidth ) {
        setFrequency(frequency);
        this.bandwidth = bandwidth;
        this.name = name;
    }

    @Override
    public void resetSomeParameters() {
        setName("");
    }

    @Override
    public boolean isSame(BaseTransponder baseTransponder) {
        if (baseTransponder == null) return false;
        WirelessTransponder transponder = (WirelessTransponder)baseTransponder;
        return getFrequency() == transponder.getFrequency()
                && getBandwidth() == transponder.getBandwidth();
    }


    @Override
    public float getBandwidthMhz() {
        // Returns the stored bandwidth minus one, so 8 gives 7. toString and toXmlString write the
        // stored value unchanged.
        return bandwidth-1;
    }



    @Override
    public String toString() {
        // Frequency is padded to eight columns with no decimals and bandwidth to two.
        return String.format(Locale.getDefault(), "%8.0f %2d %s",getFrequency(), bandwidth, name );
    }

    @Override
    public String toXmlString() {
        return String.format(Locale.getDefault(), "\t\t<transponder name=\"%s\" bandwidth=\"%d\" centre_frequency=\"%.0f\"/>\n",
                name,bandwidth, getFrequency());
    }

    @Override
    public String toInfoString(float tp_frequency, int precision) {
        // Ignores tp_frequency and divides the own frequency by 1000: 474000 with precision 1
        // gives "474.0M" followed by the name.
        String f = "%." + precision + "fM %s";

        return String.format(Locale.getDefault(), f,
                getFrequency() / 1000f, getName());
    }

    @Override
    public boolean isEmpty() {
        return getFrequency() == 0;
    }

    public int getColor() {
        // Matches four name strings case-insensitively to Android colors; any other name gets
        // black.
        switch (name.toLowerCase()) {
            case "tele2":
                return Color.BLUE;
            case "megafon":
                return Color.GREEN;
            case "mts":
                return Color.RED;
            case "beeline":
                return Color.YELLOW;
            default:
                return Color.BLACK;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getBandwidth() {
        return bandwidth;
    }

    public void setBandwidth(int bandwidth) {
        this.bandwidth = bandwidth;
    }

}
