/*
 * Maps DVB modulation schemes to the integer codes written in XML. It parses several spellings of
 * each scheme and prints a canonical name that decode accepts back.
 */
package com.eltenex.base;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum DvbModulation {
    QPSK(1),
    PSK8(2),
    APSK16(3),
    APSK32(4),
    QAM16(5),
    QAM64(6),
    QAM256(7);


    public final int value;

    DvbModulation(int v) {
        value = v;
    }

    /**
     * Filled once by the static block from values(), so from() can look up a code directly.
     */
    private static final Map<Integer, DvbModulation> _map = new HashMap<>();

    static {
        for (DvbModulation modulation : DvbModulation.values())
            _map.put(modulation.value, modulation);
    }

    /**
     * Returns null for a code outside 1 to 7.
     */
    public static DvbModulation from(int i) {
        return _map.get(i);
    }


    /**
     * Input is upper-cased before matching, so "8psk" and "8-PSK" both give PSK8; unmatched text
     * returns null, and a null argument throws NullPointerException.
     */
    public static DvbModulation decode(String modulation) {
        DvbModulation r = null;
        switch (modulation.toUpperCase()) {
            case "QPSK":
            case "_QPSK":
                r = QPSK;
                break;
            case "8PSK":
            case "8-PSK":
                r = PSK8;
                break;
            case "16APSK":
            case "16-APSK":
                r = APSK16;
                break;
            case "32APSK":
            case "32-APSK":
                r = APSK32;
                break;
            case "16-QAM":
            case "16QAM":
                r = QAM16;
                break;
            case "64-QAM":
            case "64QAM":
                r = QAM64;
                break;
            case "256-QAM":
            case "256QAM":
                r = QAM256;
                break;
        }
        return r;

    }


    @Override
    public String toString() {
        String m = "";
        // Each name here is also one of decode's cases, so decode(m.toString()) returns m.
        switch (value) {
            case 1:
                m = "QPSK";
                break;
            case 2:
                m = "8PSK";
                break;
            case 3:
                m = "16APSK";
                break;
            case 4:
                m = "32APSK";
                break;
            case 5:
                m = "16QAM";
                break;
            case 6:
                m = "64QAM";
                break;
            case 7:
                m = "256QAM";
                break;
        }
        return m;
    }

    public String toXmlString() {
        // Writes the numeric code with a leading space so it can be appended inside an element;
        // QAM64 gives modulation="6".
        return String.format(Locale.getDefault(), " modulation=\"%d\"", value);
    }
}
