/*
 * Reads one listing page with Jsoup and turns its DVB-S table rows into Transponder objects
 * holding frequency, symbol rate, polarization and DVB system. The constructor fetches and parses
 * at once: a path containing "packages" is read with the package-table layout, and any other path
 * with the satellite-table layout. Network errors are printed, not thrown, which leaves whatever
 * was parsed. getKuTransponders and getCTransponders return copies split by frequency range.
 */
package com.eltenex.parsers;

import android.util.Log;

import com.eltenex.base.BaseTransponder;
import com.eltenex.base.DvbSystem;
import com.eltenex.base.Polarization;
import com.eltenex.base.Transponder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

class LyngsatTpExtractor {
    private final static String TAG = "TranspExtr";
    private String lyngsatPath;
    private ArrayList<Transponder> transponders;

    LyngsatTpExtractor(String lyngsatPath) {
        this.lyngsatPath = lyngsatPath;
        transponders = new ArrayList<>();
        if (lyngsatPath.contains("packages")) {
            processPackages();
        } else {
            processSatellite();
        }
    }

    private void processSatellite() {

        try {
            Document doc = Jsoup.connect(lyngsatPath).timeout(100 * 1000).get();
            Elements rows = doc.select("tr");
            for (Element r : rows) {
                Elements eCols = r.select("td");
                // A satellite-page row has exactly 9 cells, with the system in cell 5 and the
                // symbol rate in cell 6.
                if (eCols.size() == 9 && eCols.get(5).text().contains("DVB-S")) {
                    // The text is split on spaces and non-breaking spaces into at most three
                    // parts: frequency first, then polarization.
                    String frPlusPol[] = eCols.get(1).text().split("[\\s\\xA0]+", 3);
                    String freqArr[] = frPlusPol[0].split(" ",3);
                    // Only the whole part is kept, so "11747.5" becomes 11747.
                    String freq = freqArr[0].contains(".") ? freqArr[0].split("\\.",2)[0] : freqArr[0];
                    int frequency = 0;
                    try {
                        frequency = Integer.parseInt(freq);
                    }catch (NumberFormatException e){
                        // A frequency that is not a number ends the whole page, while a bad symbol
                        // rate skips only that row.
                        return;
                    }
                    Polarization polarization = Polarization.decode(frPlusPol[1]);
                    // The symbol rate is the text before the first whitespace or hyphen, so
                    // "27500-3/4" gives 27500. A row with no numeric symbol rate is skipped.
                    int symbRate;
                    try {
                        symbRate = Integer.parseInt(eCols.get(6).text().split("\\s|-", 3)[0]);
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    // Only the first word of the system cell is used, e.g. "DVB-S2" from "DVB-S2
                    // 8PSK".
                    DvbSystem dvbSystem = DvbSystem.decode(eCols.get(5).text().split("\\s",2)[0]);
                    transponders.add(new Transponder(
                            frequency,
                            symbRate,
                            polarization,
                            null,
                            dvbSystem));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void processPackages() {

        try {
            Document doc = Jsoup.connect(lyngsatPath).timeout(100 * 1000).get();
            Elements rows = doc.select("tr");
            for (Element r : rows) {
                Elements eCols = r.select("td");
                // A package row needs more than 8 cells and carries frequency, system and symbol
                // rate together in its first cell.
                if (eCols.size() > 8) {
                    if (eCols.get(0).text().contains("DVB-S")) {
                        Log.d(TAG, "Parsing "+ lyngsatPath);
                        // For cell text "11747 H DVB-S2 SR 27500 FEC 3/4" the pieces are "11747 H
                        // ", "-S2 ", " 27500 " and " 3/4": frequency with polarization, the system
                        // without its DVB prefix, then the symbol rate.
                        String frequencyPolarization[] = eCols.get(0).text().split("DVB|SR|FEC", 10);
                        // Fewer than three pieces means there is no symbol-rate piece, so the row
                        // is skipped.
                        if (frequencyPolarization.length < 3) continue;
                        String freqPolArr[] = frequencyPolarization[0].split(" ",3);
                        String freq = freqPolArr[0].contains(".") ? freqPolArr[0].split("\\.",2)[0] : freqPolArr[0];
                        // Rows whose frequency or symbol rate is not a whole number are skipped.
                        int frequency, symbRate;
                        Polarization polarization;
                        try {
                            frequency = Integer.parseInt(freq);
                            polarization = Polarization.decode(freqPolArr[1].trim());
                            symbRate = Integer.parseInt(frequencyPolarization[2].trim());
                        } catch (NumberFormatException e) {
                            continue;
                        }
                        DvbSystem dvbSystem = DvbSystem.decode(frequencyPolarization[1]);
                        Log.d(TAG, frequency +" "+ polarization+" "+symbRate+" "+dvbSystem);
                        Transponder transponder = new Transponder(
                                frequency,
                                symbRate,
                                polarization,
                                null,
                                dvbSystem);
                        transponders.add(transponder);
                        Log.d(TAG, " transponder  " + transponder.toString());

                    }
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    ArrayList<BaseTransponder> getKuTransponders() {
        List<BaseTransponder> tlst = new ArrayList<BaseTransponder>();
        for (Transponder tp: transponders) {
            // The frequency must be strictly between 7000 and 13000; a frequency of exactly 7000,
            // or of 13000 and above, is in neither list.
            if ( (7000f < tp.getFrequency()) && (tp.getFrequency() < 13000f) ) {
                // Each result is a new Transponder built from the stored one.
                tlst.add(new Transponder(tp));
            }
        }
        return (ArrayList<BaseTransponder>) tlst;
    }

    ArrayList<BaseTransponder> getCTransponders() {
        List<BaseTransponder> tlst = new ArrayList<BaseTransponder>();
        for (Transponder tp: transponders) {
            if ( 7000f > tp.getFrequency() ) {
                tlst.add(new Transponder(tp));
            }
        }
        return (ArrayList<BaseTransponder>) tlst;
    }
}
