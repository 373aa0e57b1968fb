/*
 * Holds one of twelve fraction values (1/2 up to 9/10) as a small byte code, with 0 (UNKNOWN) for
 * anything unrecognised. The code can be set from an int, from fraction text such as "3/4" or bare
 * digits such as "34", or from a montage list position. toString turns the code back into fraction
 * text, and toXmlString writes it as a fec_inner attribute.
 */
package com.eltenex.base;

import java.util.Locale;

public class FecInner {
    public static final int UNKNOWN = 0;
    static final int F12 = 1;
    static final int F23 = 2;
    static final int F34 = 3;
    static final int F56 = 4;
    static final int F78 = 5;
    static final int F89 = 6;
    static final int F13 = 7;
    static final int F14 = 8;
    static final int F25 = 9;
    static final int F35 = 10;
    static final int F45 = 11;
    static final int F910 = 12;
    /**
     * Always holds 0..12, because every setter either range-checks its input or falls back to
     * UNKNOWN.
     */
    private byte value = UNKNOWN;

    public FecInner() {
    }

    public FecInner(int value) {
        setFecInner(value);
    }

    public FecInner(String value) {
        setFecInner(value);
    }

    public byte getValue() {
        return value;
    }

    public void setFecInner(int value) {
        // Only 1..12 are kept, so 13 or -1 becomes UNKNOWN rather than an out-of-range code.
        if (value > UNKNOWN && value < 13) {
            this.value = (byte) value;
        } else {
            this.value = UNKNOWN;
        }
    }

    public void setFecInner(String s) {
        // A null string throws NullPointerException here, because a Java switch on a null String
        // does. Unmatched text such as "3-4" falls to UNKNOWN.
        switch (s) {
            case "1/2":
            case "12":
                value = F12;
                break;
            case "2/3":
            case "23":
                value = F23;
                break;
            case "3/4":
            case "34":
                value = F34;
                break;
            case "5/6":
            case "56":
                value = F56;
                break;
            case "7/8":
            case "78":
                value = F78;
                break;
            case "8/9":
            case "89":
                value = F89;
                break;
            case "1/3":
            case "13":
                value = F13;
                break;
            case "1/4":
            case "14":
                value = F14;
                break;
            case "2/5":
            case "25":
                value = F25;
                break;
            case "3/5":
            case "35":
                value = F35;
                break;
            case "4/5":
            case "45":
                value = F45;
                break;
            case "9/10":
            case "910":
                value = F910;
                break;
            default:
                value = UNKNOWN;
        }
    }

    @Override
    public String toString() {
        switch (value) {
            case F12:
                return "1/2";
            case F23:
                return "2/3";
            case F34:
                return "3/4";
            case F56:
                return "5/6";
            case F78:
                return "7/8";
            case F89:
                return "8/9";
            case F13:
                return "1/3";
            case F14:
                return "1/4";
            case F25:
                return "2/5";
            case F35:
                return "3/5";
            case F45:
                return "4/5";
            case F910:
                return "9/10";
            default:
                // UNKNOWN and any other unmatched code print as an empty string.
                return "";
        }
    }

    @Override
    public boolean equals(Object f) {
        // Two instances are equal only when their byte codes match, so two UNKNOWN values are
        // equal.
        return f instanceof FecInner && ((FecInner) f).getValue() == value;
    }

    void setFromMontage(int pos) {
        // Maps a montage list position to a FEC value
        int[] montage = {8, 7, 9, 1, 10, 2, 3, 11, 4, 6, 12};
        // Each position indexes the table, for example pos 0 gives 8 (F14, "1/4") and pos 3 gives
        // 1 (F12, "1/2"). Positions outside 0..10 give UNKNOWN.
        if (pos >= 0 && pos < montage.length)
            value = (byte) montage[pos];
        else value = UNKNOWN;
    }

    public String toXmlString() {
        byte f = value;
        // Only codes 1..6 are written as they are, and F13 through F910 are written as 0. For
        // example, F34 writes fec_inner="3" and F25 writes fec_inner="0".
        if (value > F89) f = UNKNOWN;
        return String.format(Locale.getDefault(), " fec_inner=\"%1d\"", f);
    }
}
