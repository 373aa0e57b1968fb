/*
 * Serialises a terrestrial band to XML by wrapping each transponder's own XML in a terrestrial
 * element named after the band.
 */
package com.eltenex.base;

import java.util.Locale;

/**
 * A terrestrial band (a location) holding Multiplex transponders. toXmlString writes the
 * <terrestrial> element that TerrestrialXmlParser reads back.
 */
public class TerrestrialBand extends BaseBand {

    public TerrestrialBand(String name) {
        super(name);
    }

    @Override
    public String toXmlString() {
        String s = String.format(Locale.getDefault(), "\t<terrestrial name=\"%s\">\n", getName());
        for (BaseTransponder tr : getTransponders()) {
            // Each transponder supplies its complete element, so the band only adds the enclosing
            // tags.
            s += tr.toXmlString();
        }
        s += "\t</terrestrial>\n";
        return s;
    }
}
