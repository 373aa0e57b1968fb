/*
 * Enumerates six unicable command formats, each with a fixed numeric code, and converts them to
 * and from codes, names and an XML attribute.
 */
package com.eltenex.base;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings("ALL")
public enum UnicableFormat {
    EN50607(0),
    DISEQC(1),
    JESS(2),
    SCD2(3),
    EN50494(4),
    UniSEqC(5);
    public final int value;

    UnicableFormat(int i) {value=i;}

    /**
     * Filled once from values() so from(int) is a map lookup; an unknown code yields null.
     */
    private final static Map<Integer, UnicableFormat> _map = new HashMap<>();
    static {
        for (UnicableFormat value : UnicableFormat.values())
            _map.put(value.value, value);
    }

    public static UnicableFormat from(int i) {
        return _map.get(i);
    }

    /**
     * Upper-casing first makes matching ignore case, so the mixed-case names from toString, such
     * as DiSEqC, decode back to the same constant; unknown names give null.
     */
    public static UnicableFormat decode(String format) {
        switch (format.toUpperCase()) {
            case "EN50607"  : return EN50607;
            case "DISEQC"   : return DISEQC;
            case "JESS"     : return JESS;
            case "SCD2"     : return SCD2;
            case "EN50494"  : return EN50494;
            case "UNISEQC"  : return UniSEqC;
        }
        return null;
    }

    public String toString() {
        switch (value) {
            case 0: return "EN50607";
            case 1: return "DiSEqC";
            case 2: return "JESS";
            case 3: return "SCD2";
            case 4: return "EN50494";
            case 5: return "UNISEQC";
        }
        return "";
    }

    String toXmlString() {
        return String.format(Locale.getDefault(), " format=\"%s\"", this.toString());
    }
}
