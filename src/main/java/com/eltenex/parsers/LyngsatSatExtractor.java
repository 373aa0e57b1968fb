/*
 * Downloads listing pages with Jsoup and collects the satellites in their tables as SatelliteLyng
 * entries with position text, name and link. The constructors fetch and parse at once; a path
 * containing "packages" is read with the package-table layout, and any other path with the
 * satellite-table layout. getRestrictedSatList then keeps only the entries whose position lies
 * within OFFSET degrees of the user azimuth.
 */
package com.eltenex.parsers;

import android.util.Log;

import com.eltenex.base.SatelliteLyng;

import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

class LyngsatSatExtractor {
    private static final String TAG = "lyngs";
    /**
     * The pattern takes 1 to 3 digits, a dot, up to 2 digits, then one of '*', '°', '|' or
     * whitespace, then E or W in either case; "13.0°E" matches, but "13°E" fails because the dot
     * is required.
     */
    public static final String POSITION_REGEX ="^[0-9]{1,3}\\.[0-9]{0,2}[*\u00b0|*\\s][WweE]";

    private final ArrayList<SatelliteLyng> satellites;
    private static final int OFFSET = 70;
    private int userAzimuth;

    LyngsatSatExtractor(String lyngsatPath) throws IOException {
        satellites = new ArrayList<>();
        if (lyngsatPath.contains("packages")) {
            processPackages(lyngsatPath);
        } else {
            processSatellites(lyngsatPath);
        }
    }

    LyngsatSatExtractor(String[] lyngSatPath) throws IOException {
        satellites = new ArrayList<>();
        for (String path : lyngSatPath) {
            if (path.contains("packages")) {
                processPackages(path);
            } else {
                processSatellites(path);
            }
        }
    }

    private void processSatellites(String lyngsatPath) throws IOException {
        Document doc = Jsoup.connect(lyngsatPath).timeout(100 * 1000).get();
        Elements rows = doc.select("tr");
        // The position is kept across rows so that four-cell rows inherit the position of the last
        // five-cell row; it is empty until such a row is seen.
        String satPos = "";
        for (Element r : rows) {
            Elements eCols = r.select("td");
            // sats with 5 col
            if (eCols.size() == 5 && (eCols.get(4).text().startsWith("1") || eCols.get(4).text().startsWith("0"))) {
                Element link = eCols.get(2).select("a").first();
                satPos = eCols.get(1).text();
                // A position that fails the pattern ends the scan of the whole page, not just this
                // row.
                if (satPos.matches(POSITION_REGEX)) {
                    String url = link.attr("href");
                    String nameSat = link.text();
                    satellites.add(new SatelliteLyng(false, satPos, nameSat, url));
                } else break;
            // sats with name inherit from previous col
            } else if (eCols.size() == 4 && (eCols.get(3).text().startsWith("1") || eCols.get(3).text().startsWith("0"))) {
                Element link = eCols.get(1).select("a").first();
                String url = link.attr("href");
                String nameSat = link.text();
                satellites.add(new SatelliteLyng(false, satPos, nameSat, url));
            }
        }
    }

    private void processPackages(String lyngsatPath) throws IOException {
        Document doc = Jsoup.connect(lyngsatPath).timeout(100 * 1000).get();
        Elements rows = doc.select("tr");
        String satPos;
        for (Element r : rows) {
            Elements eCols = r.select("td");

            // sats with 8 col
            if (eCols.size() == 8 ) {
                // A package row needs a 6-character last cell and a link cell longer than 2
                // characters; the first row that fails either test, or fails the position pattern,
                // ends the scan.
                if (eCols.get(7).text().length() == 6 && eCols.get(3).text().length() > 2) {
                    Element link = eCols.get(3).select("a").first();
                    satPos = eCols.get(1).text();
                    Log.d(TAG, "processPackages: "+satPos);
                    if (satPos.matches(POSITION_REGEX)) {
                        String url = link.attr("href");
                        String nameSat = link.text();
                        if (!nameSat.isEmpty()) {
                            try {
                                // The name is stored with a leading dot; an exception from the
                                // constructor is printed and the row is skipped.
                                SatelliteLyng satelliteLyng = new SatelliteLyng(false, satPos, "." + nameSat, url);
                                satellites.add(satelliteLyng);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    } else break;
                }else break;
            }
        }
    }

    /**
     * Shortest angular distance in degrees between two azimuths on a circle.
     */
    private  int circleDistance(int a, int b) {
        // For 350 and 10 the difference is 340, so the result is 20; % keeps the sign in Java, but
        // negative inputs still work out, e.g. -350 and 10 give 0.
        a %= 360;
        b %= 360;
        int d = Math.abs(a - b);
        return d > 180 ? 360 - d : d;
    }

    private boolean azimuthPassed(String position) {
        String digitDot[] = position.split("\\.", 2);
        int degrees = Integer.parseInt(digitDot[0]);
        // The text after the first dot decides the side: an uppercase W maps 30 to 330, and
        // anything else counts as east. With a user azimuth of 10, 30W gives a distance of 40,
        // which is within 70.
        degrees = (digitDot[1].contains("W")) ? 360 - degrees : degrees;
        return circleDistance(degrees, userAzimuth) <= OFFSET;
    }

    void setUserAzimuth(int userAzimuth) {
        this.userAzimuth = userAzimuth;
    }

    ArrayList<SatelliteLyng> getSatList() {
        // The new list can be changed without touching the stored satellites.
        return new ArrayList<>(satellites);
    }

    /**
     * @return restricted (by user azimuth) list of satellites
     */
    ArrayList<SatelliteLyng> getRestrictedSatList() {
        ArrayList<SatelliteLyng> res = new ArrayList<>();
        for (SatelliteLyng satellite : satellites) {
            if (azimuthPassed(satellite.getPositionEW())) {
                res.add(satellite);
            }
        }
        return res;
    }

    ArrayList<SatelliteLyng> getRestrictedSatList(int userAzimuth) {
        // The azimuth is stored, so later calls without an argument use it too.
        setUserAzimuth(userAzimuth);
        return getRestrictedSatList();
    }
}
