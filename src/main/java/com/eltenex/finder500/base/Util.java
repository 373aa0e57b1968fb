/*
 * Static helpers for byte and hex conversion, battery voltage scales, span lists and DiSEqC
 * packets. prepareSpanList filters the span text entries; getNextSpan and getPreviousSpan step
 * through the filtered list, and decodeSpan turns an entry into an int. makeUsalsGotoCommand takes
 * an angle from calcAzimuth and patches it into a packet that decodeDiseqcCommand builds from
 * bracketed hex text. The span filter reads debug mode from a PreferenceHelper fetched once, when
 * the class loads.
 */
package com.eltenex.finder500.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.interfaces.Constants;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Locale;

public class Util {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();

    /**
     * Reads the first four bytes as a little-endian int, so {0x01, 0x00, 0x00, 0x00} gives 1;
     * fewer than four bytes throw BufferUnderflowException.
     */
    static int byteArrayToIntLittleEndian(byte[] b) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(b);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        return byteBuffer.getInt();
    }

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Each byte becomes two uppercase hex digits, high nibble first, so {0x0A, 0xFF} gives "0AFF";
     * the 0xFF mask keeps a negative byte from giving a negative table index.
     */
    static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Each element contributes only its low 8 bits, as two digits, so 0x1234 gives "34".
     */
    static String bytesToHex(short[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Keeps entries whose number is at most maxValue. If an entry's first word contains "D:", it
     * is a debug entry and its number is the second word, so "D: 300 m" gives 300; otherwise the
     * number is the first word. A debug entry in range is kept, while a plain entry is kept only
     * in debug mode with showAllSpans off. A number that does not parse throws
     * NumberFormatException.
     */
    public static ArrayList<String> prepareSpanList(String[] list, int maxValue, boolean showAllSpans) {
        boolean debugMode = preferenceHelper.isDebugMode();
        ArrayList<String> result = new ArrayList<>();
        for (String span: list) {
            String[] pair = span.split(" ", 3);
            boolean isDebugSpan = (pair[0].contains("D:"));
            int spanValue = Integer.parseInt( pair[isDebugSpan ? 1 : 0] );
            if (spanValue <= maxValue) {
                boolean doAdd = debugMode || isDebugSpan;
                if (showAllSpans && !isDebugSpan) {
                    doAdd = false;
                }
                // Each maxValue has its own span values that are left out even though they are
                // within range.
                if (maxValue == 2000) {
                    switch (spanValue) {
                        case 1600:
                        case 800:
                        case 600:
                            doAdd = false;
                            break;
                    }
                }
                if (maxValue == 1600) {
                    switch (spanValue) {
                        case 1200:
                        case 700:
                            doAdd = false;
                            break;
                    }
                }
                if (maxValue == 1200) {
                    switch (spanValue) {
                        case 700:
                        case 800:
                            doAdd = false;
                            break;
                    }
                }
                if (doAdd) {
                    result.add(span);
                }
            }
        }
        return result;
    }

    /**
     * Matches currentSpan as a string prefix against every filtered entry but the last, and
     * returns the decoded entry after the first match; with no match it returns the last entry. An
     * empty filtered list throws IndexOutOfBoundsException.
     */
    public static int getNextSpan(String[] list, int maxValue, boolean showAllSpans, String currentSpan) {
        ArrayList<String> spans = prepareSpanList(list, maxValue, showAllSpans);
        for (int i = 0; i < spans.size() - 1; i++) {
            if (spans.get(i).startsWith(currentSpan)) {
                return decodeSpan(spans.get(i + 1));
            }
        }
        return decodeSpan( spans.get(spans.size() - 1) );
    }

    public static int getPreviousSpan(String[] list, int maxValue, boolean showAllSpans, String currentSpan) {
        ArrayList<String> spans = prepareSpanList(list, maxValue, showAllSpans);
        // The loop stops above index 1 without changing any result: a match at 1, a match at 0 and
        // no match all return the first entry.
        for (int i = spans.size() - 1; i > 1; i--) {
            if (spans.get(i).startsWith(currentSpan)) {
                return decodeSpan(spans.get(i - 1));
            }
        }
        return decodeSpan( spans.get(0) );
    }

    /**
     * A bare number with no space is negated, so "500" gives -500 while "500 m" gives 500.
     */
    public static int decodeSpan(String raw) {
        int span;
        String[] parts = raw.split(" ", 3);
        boolean isDebugSpan = parts[0].contains(":");
        span = Integer.parseInt(parts[isDebugSpan ? 1 : 0]);
        if (parts.length <= 1) {
            span = -span;
        }
        return span;
    }

    /**
     * Counts the leading table voltages at or above the input and maps the count to a multiple of
     * 10 from 0 to 100. For 8000, the count passes 8600 and 8097 but stops at 7895, so i ends at 3
     * and the result is 80. Anything above 8600 gives 100, and 6774 or below gives 0.
     */
    static int getBatteryPercent(int voltage) {
        int[] volts = {8600, 8097, 7895, 7682, 7498, 7344, 7151, 7034, 6909, 6774, 6561, 6300};
        int i = 1;

        while ((i < 11) && volts[i - 1] >= voltage) i++;

        return (11 - i) * 10;
    }

    /**
     * Strict thresholds give levels 6 down to 0: 7500 exceeds 7292 but not 7727, so it gives 4,
     * and exactly 8400 gives 5.
     */
    static int getBatteryLevel(int voltage) {
        if (voltage > 8400) return 6;
        if (voltage > 7727) return 5;
        if (voltage > 7292) return 4;
        if (voltage > 6945) return 3;
        if (voltage > 6642) return 2;
        if (voltage > 6119) return 1;

        return 0;
    }

    /**
     * Returns null when the package manager cannot find this app's own package.
     */
    public static String getVersionInfo(Context context) {
        String version = null;
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (pInfo != null) version = pInfo.versionName;
        return version;
    }

    /**
     * API 24 and later read the first entry of the locale list, older versions the single locale
     * field; only Russian gives "ru" and every other language gives "en".
     */
    public static String getSystemLocale() {
        Locale current = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            current = Resources.getSystem().getConfiguration().getLocales().get(0);
        } else {
            //noinspection deprecation
            current = Resources.getSystem().getConfiguration().locale;
        }
        return (current.getLanguage().equals((new Locale("ru")).getLanguage())) ? "ru" : "en";
    }

    /**
     * Each search resumes after the previous match, so matches never overlap: "aaaa" with "aa"
     * gives 2.
     */
    public static int substringCount(String s, String sub) {
        int lastIndex = 0;
        int count = 0;
        int subLen = sub.length();

        while (true) {
            lastIndex = s.indexOf(sub, lastIndex);
            if (lastIndex == -1) {
                break;
            }
            lastIndex += subLen;
            ++count;
        }
        return count;
    }

    public static String toUTF8(String string) {
        return new String(string.getBytes(UTF_8), UTF_8);
    }

    /**
     * Byte 0 is the header constant and byte 1 is filled in at the end. Then each
     * whitespace-separated hex token after the last '[' of each ']'-ended group is appended; text
     * outside brackets is skipped and a token that is not hex adds 0. Null input returns null.
     */
    public static byte[] decodeDiseqcCommand(String command) {
        if (command == null) return null;
        ArrayList<Integer> bytes = new ArrayList<>();
        bytes.add(Constants.PACKET_HEADER_BYTE);
        bytes.add(0x00);

        for (String token: command.split("[\\]]")) {
            if (token.length() <= 0) continue;
            String[] vals = token.split("[\\[]");
            if (vals.length > 1) {
                String val = vals[vals.length - 1];
                for (String part: val.split("\\s+")) {
                    int v = 0;
                    try {
                        v = Integer.parseInt(part, 16);
                    } catch (NumberFormatException e) {
                        /* ignore */
                    }
                    bytes.add(v);
                }
            }
        }
        // Pads to an even length with one or two zero bytes, so at least one zero always follows
        // the data.
        byte[] result = new byte[bytes.size() + ( (bytes.size() % 2 == 0)? 2 : 1)];
        for (int i = 0; i < bytes.size(); i++) {
            result[i] = bytes.get(i).byteValue();
        }
        // Byte 1 is 0x50 plus twice the data count: "[E0 31 6E 00 00]" gives seven bytes, five of
        // them data, so 0x50 + 10 = 0x5A, and the array is padded to eight.
        result[1] = 0x50;
        result[1] += ((bytes.size() - 2) << 1);

        return result;
    }

    /**
     * The USALS goto command for the azimuth from the location to the satellite.
     */
    public static byte[] makeUsalsGotoCommand(double lat, double lon, float satLon) {
        double azimuth = calcAzimuth(lat, lon, satLon);
        byte[] command = decodeDiseqcCommand("[E0 31 6E 00 00]");
        // In the decoded template, index 5 holds the sign nibble, 0xE0 for a positive azimuth and
        // 0xD0 for zero or a negative one.
        command[5] = (byte) (azimuth > 0.0 ? 0xE0 : 0xD0);

        // Whole degrees of the azimuth rounded to sixteenths, so 9.985 gives 10 and not 9 with
        // 16/16. Byte 5's low nibble takes the upper four bits and byte 6 the lower four.
        long wholeDegrees = Math.round(Math.abs(azimuth) * 16) / 16;

        command[5] = (byte) (command[5] | (wholeDegrees & 0xFF) >> 4);
        command[6] = (byte) (wholeDegrees & 0xF);

        // Because the whole degrees were rounded to sixteenths, frac lies between -1/32 and 31/32,
        // so sixteenths is always 0 to 15; at 9.985, frac is -0.015 and rounds to 0.
        double frac = Math.abs(azimuth) - wholeDegrees;
        int sixteenths = (int)Math.round(frac/0.0625);

        // Latitude 50, longitude 10 and a satellite at 19.2 give about -11.94 degrees: byte 5 is
        // 0xD0, the whole degrees are 11 (0xB) and 0.94 is 15 sixteenths, so byte 6 is 0xBF.
        command[6] = (byte) ((command[6] << 4) | (sixteenths & 0xF));
        return command;
    }

    /**
     * The tangent of the longitude difference is divided by the sine of the latitude, and atan
     * turns the quotient back into degrees. A northern site gives -90 to 90, and a latitude of
     * zero or below has 180 added.
     */
    public static double calcAzimuth(double lat, double lon, float satLon) {
        double az = Math.toDegrees(
                Math.atan(
                        Math.tan(Math.toRadians(lon) - Math.toRadians(satLon)) / Math.sin(Math.toRadians(lat))
                )
        );

        az += (lat > 0)?0:180;
        return az;
    }

    /**
     * Valid for bits 0 to 7; bit 7 works because conf and mask sign-extend alike.
     */
    public static boolean isBitSet(byte conf, int bit) {
        byte mask = (byte) (1 << bit);
        return ((conf & mask) == mask);
    }

    /**
     * True for the five listed Constants modes and for mode 3; every other mode gives false.
     */
    public static boolean isStartMenuMode(int mode) {
        switch (mode) {
            case Constants.PROGRAM_MODE_STARTMENU:
            case Constants.PROGRAM_MODE_FIRMWARE_UPDATE_REQUEST:
            case Constants.PROGRAM_MODE_CHARGE_OFF:
            case Constants.PROGRAM_MODE_FINAL_TEST_OK:
            case Constants.PROGRAM_MODE_SMT_TEST_OK:
            case 3:
                return true;
        }
        return false;
    }
}
