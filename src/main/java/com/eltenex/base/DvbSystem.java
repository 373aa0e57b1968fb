/*
 * Maps DVB-S and DVB-S2 to codes 0 and 1 for lookup, text parsing and XML attributes.
 */
package com.eltenex.base;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum DvbSystem {
    S(0),
    S2(1);

    public final int value;

    DvbSystem(int v) {
        value = v;
    }

    private static final Map<Integer, DvbSystem> _map = new HashMap<>();

    static {
        for (DvbSystem system : DvbSystem.values())
            _map.put(system.value, system);
    }

    public static DvbSystem from(int i) {
        return _map.get(i);
    }

    public static DvbSystem decode(String system) {
        // S2 must be tested first because any text containing "S2" also contains "S"; "DVB-S2"
        // gives S2, "dvb-s" gives S, and text with no S gives null.
        if (system.toUpperCase().contains("S2"))
            return S2;
        if (system.toUpperCase().contains("S"))
            return S;
        return null;
    }

    @Override
    public String toString() {
        String s = "";
        switch (value) {
            case 0:
                s = "S";
                break;
            case 1:
                s = "S2";
                break;
        }
        return s;
    }

    public String toXmlString() {
        // Writes the numeric code; S2 gives system="1".
        return String.format(Locale.getDefault(), " system=\"%d\"", value);
    }
}
