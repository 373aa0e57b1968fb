/*
 * Lists forward error correction rates with integer codes. It parses compact and slashed
 * spellings, prints the slashed form, and writes the code as an XML attribute.
 */
package com.eltenex.base;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Codes 1 to 6 hold 1/2 to 8/9 without 4/5, and the remaining rates follow at 7 to 12, so code
 * order is not the order of the rates.
 */
public enum Fec {
    F12(1),
    F23(2),
    F34(3),
    F56(4),
    F78(5),
    F89(6),
    F13(7),
    F14(8),
    F25(9),
    F35(10),
    F45(11),
    F910(12);

    public final int value;

    Fec(int v) {
        value = v;
    }

    private static final Map<Integer, Fec> _map = new HashMap<>();

    static {
        for (Fec fec : Fec.values())
            _map.put(fec.value, fec);
    }

    /**
     * Returns null for a code outside 1 to 12.
     */
    public static Fec from(int i) {
        return _map.get(i);
    }

    /**
     * Matching is exact and case-sensitive: "3/4" and "34" give F34, any other text gives null,
     * and a null argument throws NullPointerException from the string switch.
     */
    public static Fec decode(String fec) {
        Fec r = null;
        switch (fec) {
            case "12":
            case "1/2":
                r = F12;
                break;
            case "23":
            case "2/3":
                r = F23;
                break;
            case "34":
            case "3/4":
                r = F34;
                break;
            case "56":
            case "5/6":
                r = F56;
                break;
            case "78":
            case "7/8":
                r = F78;
                break;
            case "89":
            case "8/9":
                r = F89;
                break;
            case "13":
            case "1/3":
                r = F13;
                break;
            case "14":
            case "1/4":
                r = F14;
                break;
            case "25":
            case "2/5":
                r = F25;
                break;
            case "35":
            case "3/5":
                r = F35;
                break;
            case "45":
            case "4/5":
                r = F45;
                break;
            case "910":
            case "9/10":
                r = F910;
                break;
        }
        return r;

    }


    @Override
    public String toString() {
        String f = "";
        // Produces the slashed spelling, which is one of decode's cases, so decode(f.toString())
        // returns f.
        switch (value) {
            case 1:
                f = "1/2";
                break;
            case 2:
                f = "2/3";
                break;
            case 3:
                f = "3/4";
                break;
            case 4:
                f = "5/6";
                break;
            case 5:
                f = "7/8";
                break;
            case 6:
                f = "8/9";
                break;
            case 7:
                f = "1/3";
                break;
            case 8:
                f = "1/4";
                break;
            case 9:
                f = "2/5";
                break;
            case 10:
                f = "3/5";
                break;
            case 11:
                f = "4/5";
                break;
            case 12:
                f = "9/10";
                break;
        }
        return f;
    }

    public String toXmlString() {
        // Only codes 1 to 6 are written as they are, and F13 to F910 are written as 0; F78 gives
        // fec_inner="5", while F45 gives fec_inner="0".
        return String.format(Locale.getDefault(), " fec_inner=\"%1d\"", (value > 6) ? 0 : value);

    }
}
