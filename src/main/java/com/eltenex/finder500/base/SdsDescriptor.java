/*
 * Parses descriptor byte arrays into text fields for satellite and transmission details.
 * descriptor[0] selects the layout. Tag 3 carries the orbital position and direction. Tag 11
 * carries frequency, position, direction, polarization, modulation, symbol rate and FEC. Other
 * tags are ignored. Multi-digit values are packed two decimal digits per byte, so they are read by
 * printing the bytes as hex and parsing those digits as decimal. Fields keep their last values
 * until clear or a new descriptor overwrites them, and isDetected decides whether the position
 * getters return anything.
 */
package com.eltenex.finder500.base;

import java.util.Locale;

public class SdsDescriptor {

    private static final String TAG = SdsDescriptor.class.getSimpleName();
    private String frequency;
    private String fecInner;
    private String polarization;
    private String orbitalPosition;
    private String westEast;
    /**
     * The direction from each tag is kept separately so the two can be compared.
     */
    private String westEastTag3;
    private String westEastTag11;
    private String modulationSystem;
    private String modulationType;
    private String symbolRate;

    /**
     * Starts with all fields empty, so isDetected stays false until a direction is parsed.
     */
    SdsDescriptor() {
        clear();
    }

    public void clear() {
        frequency = "";
        orbitalPosition = "";
        westEast = "";
        polarization = "";
        modulationSystem = "";
        modulationType = "";
        symbolRate = "";
        fecInner = "";
        westEastTag3 = "";
        westEastTag11 = "";
    }

    /**
     * The array must be long enough for its tag: 4 bytes for tag 3 and 12 for tag 11. The packed
     * digits must be 0-9. Otherwise the indexing or parseInt throws.
     */
    public void update(byte[] descriptor) {
        switch(descriptor[0]) {
            case 3:
                // Example: bytes 0x01, 0x30 give "1" + "3" + "." + "0" = "13.0"; the first byte is
                // printed without padding.
                orbitalPosition = String.format("%X", descriptor[1]);
                orbitalPosition += String.format("%02X", descriptor[2]).charAt(0);
                orbitalPosition += ".";
                orbitalPosition += String.format("%02X", descriptor[2]).charAt(1);

                // Bit 7 of the flag byte gives E when set and W otherwise.
                westEastTag3 = ((descriptor[3] & 0x80) == 0x80) ? "E" : "W";

                // Direction comes from whichever descriptor arrived. If both are set and disagree,
                // it is cleared so isDetected() turns false, until they agree again.
                if (westEastTag11.equals("") || westEastTag11.equals(westEastTag3)) {
                    westEast = westEastTag3;
                } else if (!westEastTag11.equals(westEastTag3)) {
                    westEast = "";
                }
                break;

            case 11:
                frequency = "";

                // Example: 01 17 66 00 gives "01176600", which parses as 1176600 and is divided by
                // 100 to 11766.
                for (int i = 0; i < 4; i++)
                    frequency += String.format("%02X", descriptor[i + 1]);
                frequency = String.format(Locale.getDefault(), "%d",Integer.parseInt(frequency) / 100);

                orbitalPosition = String.format("%X", descriptor[5]);
                orbitalPosition += String.format("%02X", descriptor[6] /* меньшие цифры в меридиане */).charAt(0);
                orbitalPosition += ".";
                orbitalPosition += String.format("%02X", descriptor[6]).charAt(1);

                westEastTag11 = ((descriptor[7] & 0x80) == 0x80) ? "E" : "W";

                if (westEastTag3.equals("") || westEastTag11.equals(westEastTag3)) {
                    westEast = westEastTag11;
                } else if (!westEastTag11.equals(westEastTag3)) {
                    westEast = "";
                }

                // Bits 6-5 index into "HVLR". With flag byte 0xA5 those bits are 01, giving V; bit
                // 2 is set, giving S2; and the low bits 01 give QPSK.
                polarization = String.copyValueOf("HVLR".toCharArray(), (descriptor[7] & 0x60) >> 5, 1);

                switch (descriptor[7] & 0x04) {
                    case 0x00:
                        modulationSystem = "S";
                        break;

                    case 0x04:
                        modulationSystem = "S2";
                        break;
                }

                switch (descriptor[7] & 3) {
                    case 1:
                        modulationType = "QPSK";
                        break;

                    case 2:
                        modulationType = "8PSK";
                        break;

                    case 3:
                        modulationType = "16-QAM";
                        break;

                    default:
                        modulationType = "";
                        break;
                }

                symbolRate = "";

                for (int i = 0; i < 3; i++)
                    symbolRate += String.format("%02X", descriptor[i + 8]);
                // Six digits from three bytes plus the high digit of byte 11 make seven digits.
                // For example, 02 75 00 03 gives "0275000", which parses as 275000 and is divided
                // by 10 to 27500.
                symbolRate += String.format("%02X", descriptor[11]).charAt(0);
                symbolRate = String.format(Locale.getDefault(), "%d", Integer.parseInt(symbolRate) / 10);

                // The low five bits of the same byte hold the FEC code, so 0x03 gives 3/4;
                // unlisted codes leave the field empty.
                switch (descriptor[11] & 0x1F) {
                    case 1:
                        fecInner = "1/2";
                        break;

                    case 2:
                        fecInner = "2/3";
                        break;

                    case 3:
                        fecInner = "3/4";
                        break;

                    case 4:
                        fecInner = "5/6";
                        break;

                    case 5:
                        fecInner = "7/8";
                        break;

                    case 6:
                        fecInner = "8/9";
                        break;

                    default:
                        fecInner = "";
                        break;
                }
                break;
        }
    }

    public String getPolarization() {
        return polarization;
    }

    String getFecInner() {
        return fecInner;
    }

    String getModulationType() {
        return modulationType;
    }

    public String getOrbitalPosition() {
        return isDetected() ? orbitalPosition : "";
    }

    public String getWestEast() {
        return isDetected() ? westEast : "";
    }

    public boolean isDetected() {
        // A position of "00.0" counts as not detected.
        return !orbitalPosition.equals("00.0") && !westEast.isEmpty();
    }

    /**
     * Builds the same text as toString. The order is frequency, polarization, symbol rate, FEC,
     * modulation type and system; each non-empty field except the system is followed by a space.
     * Example: "11766 V 27500 3/4 QPSK S2".
     */
    public String getProviderInfo() {
        String str = "";

        if (!frequency.isEmpty()) {
            str += frequency + " ";
        }

        if (!polarization.isEmpty()) {
            str += polarization + " ";
        }

        if (!symbolRate.isEmpty()) {
            str += symbolRate + " ";
        }

        if (!fecInner.isEmpty()) {
            str += fecInner + " ";
        }

        if (!modulationType.isEmpty()) {
            str += modulationType + " ";
        }

        if (!modulationSystem.isEmpty()) {
            str += modulationSystem;
        }

        return str;
    }

    @Override
    public String toString() {
        String str = "";

        if (!frequency.isEmpty()) {
            str += frequency + " ";
        }

        if (!polarization.isEmpty()) {
            str += polarization + " ";
        }

        if (!symbolRate.isEmpty()) {
            str += symbolRate + " ";
        }

        if (!fecInner.isEmpty()) {
            str += fecInner + " ";
        }

        if (!modulationType.isEmpty()) {
            str += modulationType + " ";
        }

        if (!modulationSystem.isEmpty()) {
            str += modulationSystem ;
        }

        return str;
    }
}
