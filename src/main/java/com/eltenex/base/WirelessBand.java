/*
 * Serialises a wireless band to XML by wrapping each carrier's own XML in a band element named
 * after the band.
 */
package com.eltenex.base;

import java.util.Locale;

/**
 * A wireless (GSM/LTE) band holding WirelessTransponder carriers. toXmlString writes the <band>
 * element that WirelessXmlParser reads back.
 */
public class WirelessBand extends BaseBand {

    public WirelessBand(String name) {
        super(name);
    }

    @Override
    public String toXmlString() {
        String s = String.format(Locale.getDefault(), "\t<band name=\"%s\">\n", getName());
        for (BaseTransponder tr : getTransponders()) {
            // Each carrier writes its own complete element, in the order of the band's transponder
            // list.
            s += tr.toXmlString();
        }
        s += "\t</band>\n";
        return s;
    }
}
