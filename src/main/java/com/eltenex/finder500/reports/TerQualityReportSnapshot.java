/*
 * Renders a terrestrial quality measurement run as one HTML report. The constructor stores the
 * satellite name, a formatted location and a snapshot type as report parameters through the
 * inherited setReportParameter. getReportBody reads those back with device parameters to build an
 * info table. It then builds five tables from the same getResultItems list: a summary of averages
 * and extremes, a combined per-transponder table, and separate C/N, MER and RSSI tables with CSS
 * bar graphs. getReportHeader supplies the stylesheet whose classes those tables use, and
 * getReportFooter closes the body and html tags that the body and header open.
 */
package com.eltenex.finder500.reports;

import android.location.Location;

import com.eltenex.finder500.base.HardwareInfo;
import com.eltenex.finder500.reports.Check.CheckBaseItem;
import com.eltenex.finder500.reports.Check.TerQualityResultItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Every table method casts each entry of getResultItems to TerQualityResultItem, so that list may
 * hold only that item type or the cast throws ClassCastException.
 */
public class TerQualityReportSnapshot extends BaseSnapshot {

    /**
     * Keys under which the constructor stores values that getReportBody reads back; using the
     * constants on both sides keeps the write and the read in step.
     */
    private static final String SAT_NAME = "satName";
    private static final String LOCATION = "location";

    /**
     * location is dereferenced here, so a null location throws at construction rather than when
     * the report is built; satName is stored as given and later printed in the Terrestrial row.
     */
    public TerQualityReportSnapshot (String appVersion, HardwareInfo hardwareInfo, Location location, String satName)
    {
        super(appVersion, hardwareInfo);
        setReportParameter(SAT_NAME, satName);
        setReportParameter(LOCATION, formatLocation(location.getLatitude(), location.getLongitude()));
        // Nothing in this class reads the snapshotType parameter back.
        setReportParameter("snapshotType", "terQuality");
    }

    /**
     * Builds the part between header and footer: a title, the info table, then the five
     * measurement tables, each produced by its own method and joined as plain strings.
     */
    @Override
    protected String getReportBody() {
        String reportTitle = String.format(Locale.getDefault(),
                "<body><h1>%s</h1>", "Proof of Performance" );

        // The date is taken when the body is built, not when the snapshot was constructed, so
        // building the same snapshot twice can print different times; the pattern has minute
        // resolution.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm",Locale.getDefault());

        // The left cell holds eight labels and the right cell the eight values, both separated by
        // br tags, so a label lines up with its value only while both lists keep the same count
        // and order; technician and comment are report parameters this class never sets itself.
        String infoTable = "<table><tr><td class=\"ltclmn\"><h3>\n" +
                "Location:<br>\n" +
                "Date:<br>\n" +
                "Technician:<br>\n" +
                "Software:<br>\n" +
                "Serial:<br>\n" +
                "Hardware ID:<br>\n" +
                "Terrestrial:<br>\n" +
                "Comment:<br>\n</h3></td>\n" +
                String.format(Locale.getDefault(),
                        "<td class=\"rtclmn\"><h3> \n" +
                                "%s<br>\n" +
                                "%s<br>\n" +
                                "%s<br>\n" +
                                "%s<br>\n" +
                                "%s<br>\n" +
                                "%s<br>\n" +
                                "%s<br>\n" +
                                "%s<br>\n</h3></td></tr></table>\n",
                        getReportParameter(LOCATION),
                        sdf.format(Calendar.getInstance().getTime()),
                        getReportParameter("technician"),
                        getDeviceParameter("softVersion"),
                        getDeviceParameter("serial"),
                        getDeviceParameter("hardwareId"),
                        getReportParameter(SAT_NAME),
                        getReportParameter("comment"));

        // Section order is summary, combined table, then the C/N, MER and RSSI detail tables; each
        // is a complete table, so they can be reordered without breaking the markup.
        return reportTitle +
                infoTable +
                getMinMaxReport() +
                getMainTable() +
                getSnrReport()+
                getMerReport() +
                getRssiReport();

    }

    /**
     * Each item adds one row with its C/N value, a two-colour bar, its LM c/n value and its result
     * text, under a header written once before the loop.
     */
    private String getSnrReport() {
        StringBuilder snr = new StringBuilder();
        snr.append("<br><br><table class=\"tg\">\n" +

                "<thead>\n" +
                "<tr>\n" +
                "<th class=\"tg-yw4l\">N</th>\n" +
                "<th class=\"tg-yw4l\">Transponder</th>\n" +
                "<th class=\"tg-yw4l\">C/N, dB</th>\n" +
                "<th class=\"tg-yw4l\">LM c/n, dB</th>\n" +
                "<th class=\"tg-yw4l\">Result</th>\n" +
                "</tr>\n" +
                "</thead><tbody>\n");

        for (final CheckBaseItem item: getResultItems()) {
            TerQualityResultItem tt = (TerQualityResultItem) item;

            // The green bar is sized by scale of the C/N value over 0 to 40. The red bar sits
            // inside it, so its percent width is relative to the green bar. Its width is 100 minus
            // scale of LM c/n over 0 to the C/N value cast to int, which truncates, for example
            // 12.7 to 12. The doubled percent sign prints a literal percent, and the default
            // locale can turn the decimal point of the %.1f values into a comma.
            snr.append(String.format(Locale.getDefault(),
                    "<tr>\n" +
                            "<td>%d</td>\n" +
                            "<td>%s</td>\n" +
                            "<td>%.1f<div class=\"%s\"><div style=\"width:%d%%; background-color:#00ED52; line-height: 3px;\" ><div style=\"width:%d%%; background-color:#FF4A47; line-height: 3px;\" >&nbsp</div></div></div></td>\n" +
                            "<td>%.1f</td>\n" +
                            "<td>%s</td>\n" +
                            "</tr>\n",
                    tt.getTestNumber(),
                    tt.getTransponder(),
                    tt.getSnr(),"cnt8psk",
                    scale(tt.getSnr(), 0, 40), 100 - scale(tt.getLmCn(), 0, (int)tt.getSnr()),
                    tt.getLmCn(),
                    tt.getReportResults()));
        }

        snr.append("</tbody></table>");

        return snr.toString();
    }

    /**
     * Same layout as the C/N table, built from MER and LM mer. The 0 to 40 range for the green bar
     * and the truncated MER upper bound for the red bar are applied the same way.
     */
    private String getMerReport() {
        StringBuilder mer = new StringBuilder();
        mer.append("<br><br><table class=\"tg\">\n" +

                "<thead>\n" +
                "<tr>\n" +
                "<th class=\"tg-yw4l\">N</th>\n" +
                "<th class=\"tg-yw4l\">Transponder</th>\n" +
                "<th class=\"tg-yw4l\">MER, dB</th>\n" +
                "<th class=\"tg-yw4l\">LM mer, dB</th>\n" +
                "<th class=\"tg-yw4l\">Result</th>\n" +
                "</tr>\n" +
                "</thead><tbody>\n");

        for (final CheckBaseItem item: getResultItems()) {
            TerQualityResultItem tt = (TerQualityResultItem) item;

            // The bar container class is written into the template here, while the C/N table
            // passes the same value in as an argument.
            mer.append(String.format(Locale.getDefault(),
                    "<tr>\n" +
                            "<td>%d</td>\n" +
                            "<td>%s</td>\n" +
                            "<td>%.1f<div class=\"cnt8psk\"><div style=\"width:%d%%; background-color:#00ED52; line-height: 3px;\" ><div style=\"width:%d%%; background-color:#FF4A47; line-height: 3px;\" >&nbsp</div></div></div></td>\n" +
                            "<td>%.1f</td>\n" +
                            "<td>%s</td>\n" +
                            "</tr>\n",
                    tt.getTestNumber(),
                    tt.getTransponder(),
                    tt.getMer(),
                    scale(tt.getMer(), 0, 40), 100 - scale(tt.getLmMer(), 0, (int)tt.getMer()),
                    tt.getLmMer(),
                    tt.getReportResults()));
        }

        mer.append("</tbody></table>");

        return mer.toString();
    }
    /**
     * Only one red bar per row, scaled over 10 to 130, and no link-margin column, so this format
     * has one fewer value than the C/N and MER rows.
     */
    private String getRssiReport() {
        StringBuilder rssi = new StringBuilder();
        rssi.append("<br><br><table class=\"tg\"><thead><tr>\n" +
                "<th class=\"tg-yw4l\">N</th>\n" +
                "<th class=\"tg-yw4l\">Transponder</th>\n" +
                "<th class=\"tg-yw4l\">RSSI, dBuV</th>\n" +
                "<th class=\"tg-yw4l\">Result</th>\n" +
                "</tr></thead><tbody>\n");


        for (final CheckBaseItem item: getResultItems()) {
            TerQualityResultItem tt = (TerQualityResultItem) item;
            // The bar range here is 10 to 130, while the combined table scales RSSI over 30 to
            // 110, so the same RSSI value draws bars of different widths in the two tables.
            rssi.append( String.format(Locale.getDefault(),
                    "<tr>\n" +
                            "<td>%d</td>\n" +
                            "<td>%s</td>\n" +
                            "<td>%.1f<div class=\"cnt8psk\"><div style=\"width:%d%%; background-color:#FF4A47; line-height: 3px;\" >&nbsp</div></div></td>\n" +
                            "<td>%s</td>\n" +
                            "</tr>\n", tt.getTestNumber(), tt.getTransponder(),
                    tt.getRssi(), scale(tt.getRssi(), 10, 130), tt.getReportResults()));

        }
        rssi.append("</tbody></table>");

        return rssi.toString();
    }

    /**
     * Makes one pass over the items to find the minimum and maximum of five measurements with the
     * test number holding each. In the same pass it sums the values of the items counted for
     * averages, then writes a labelled block per measurement.
     */
    private String getMinMaxReport() {
        StringBuilder mmr = new StringBuilder();
        int counter = 0;
        // RSSI
        float rssiMin = Float.MAX_VALUE, rssiMax = -Float.MAX_VALUE, rssi = 0f;
        int rssiMinN = 0, rssiMaxN = 0;

        // SNR
        float snrMin = Float.MAX_VALUE, snrMax = -Float.MAX_VALUE, snr = 0f;
        int snrMinN = 0, snrMaxN = 0;

        // MER
        float merMin = Float.MAX_VALUE, merMax = -Float.MAX_VALUE, mer = 0f;
        int merMinN = 0, merMaxN = 0;

        // LM SNR
        float lmSnr = 0f, lmSnrMin = Float.MAX_VALUE, lmSnrMax = -Float.MAX_VALUE;
        int lmSnrMinN = 0, lmSnrMaxN = 0;

        // LM MER
        float lmMer = 0f, lmMerMin = Float.MAX_VALUE, lmMerMax = -Float.MAX_VALUE;
        int lmMerMinN = 0, lmMerMaxN = 0;

        mmr.append("<table class=\"tg\"><thead><tr>\n" +
                "<th class=\"tg-yw4l\">Parameter</th>\n" +
                "<th class=\"tg-yw4l\">&nbsp</th>\n" +
                "<th class=\"tg-yw4l\">Value</th>\n" +
                "<th class=\"tg-yw4l\">N</th>\n" +
                "<th class=\"tg-yw4l\">Transponder</th>\n" +
                "</tr></thead><tbody>\n");

        for (final CheckBaseItem item: getResultItems()) {

            TerQualityResultItem tt = (TerQualityResultItem) item;

            // The comparisons use <= and >=, so on a tie the later item wins: RSSI values 50, 60,
            // 50 with test numbers 1, 2, 3 give rssiMinN 3 and rssiMaxN 2.
            if (tt.getRssi() <= rssiMin) {
                rssiMin = tt.getRssi();
                rssiMinN = tt.getTestNumber();
            }
            if (tt.getRssi() >= rssiMax) {
                rssiMax = tt.getRssi();
                rssiMaxN = tt.getTestNumber();
            }

            if (tt.getSnr() <= snrMin) {
                snrMin = tt.getSnr();
                snrMinN = tt.getTestNumber();
            }
            if (tt.getSnr() >= snrMax) {
                snrMax = tt.getSnr();
                snrMaxN = tt.getTestNumber();
            }

            if (tt.getLmCn() <= lmSnrMin) {
                lmSnrMin = tt.getLmCn();
                lmSnrMinN = tt.getTestNumber();
            }
            if (tt.getLmCn() >= lmSnrMax) {
                lmSnrMax = tt.getLmCn();
                lmSnrMaxN = tt.getTestNumber();
            }

            if (tt.getMer() <= merMin) {
                merMin = tt.getMer();
                merMinN = tt.getTestNumber();
            }
            if (tt.getMer() >= merMax) {
                merMax = tt.getMer();
                merMaxN = tt.getTestNumber();
            }

            if (tt.getLmMer() <= lmMerMin) {
                lmMerMin = tt.getLmMer();
                lmMerMinN = tt.getTestNumber();
            }
            if (tt.getLmMer() >= lmMerMax) {
                lmMerMax = tt.getLmMer();
                lmMerMaxN = tt.getTestNumber();
            }

            // only transponders with a known FEC count towards the averages
            if (!tt.getFec().equals("---")) {
                // Extremes cover all items, but sums and counter cover only counted ones. RSSI 40,
                // 50, 60 with the third FEC "---" gives average 45 "used 2/3 transponders", yet
                // minimum 40, maximum 60 and divergence 20.
                counter++;
                rssi+=tt.getRssi();
                snr += tt.getSnr();
                lmSnr += tt.getLmCn();
                mer += tt.getMer();
                lmMer += tt.getLmMer();

            }
        }

        // With no items there are no extremes to look up, and the table keeps only its header.
        if (getResultItems().isEmpty()) return mmr.append("</tbody></table>").toString();
        // Otherwise the RSSI rows are always written, and the average shows 0 when no item counted.
        // Each test number is looked up at position testNumber-1, so test numbers must be 1-based
        // positions in getResultItems().
        mmr.append(String.format(Locale.getDefault(), "<tr><td>RSSI, dBuV</td><td>Average</td><td align=\"right\">%.1f</td><td>&nbsp</td><td>used %d/%d transponders</td></tr>\n",(counter==0) ? 0f : rssi/counter, counter, getResultItems().size()));
        // The transponder name shown beside an extreme is fetched by position from the list, not
        // taken from the item that set the extreme during the loop.
        TerQualityResultItem tqr = (TerQualityResultItem)getResultItems().get(rssiMinN-1);
        mmr.append(String.format(Locale.getDefault(), "<tr><td>&nbsp</td><td>Minimal</td><td align=\"right\">%.1f</td><td>%d</td><td>%s</td></tr>\n", rssiMin,rssiMinN, tqr.getTransponder()));
        tqr = (TerQualityResultItem)getResultItems().get(rssiMaxN-1);
        mmr.append(String.format(Locale.getDefault(), "<tr><td>&nbsp</td><td>Maximal</td><td align=\"right\">%.1f</td><td>%d</td><td>%s</td></tr>\n", rssiMax,rssiMaxN,tqr.getTransponder()));
        // Divergence is the spread between the tracked maximum and minimum, so it includes items
        // left out of the average.
        mmr.append(String.format(Locale.getDefault(), "<tr><td>&nbsp</td><td>Divergence</td><td align=\"right\">%.1f</td><td>&nbsp</td><td>&nbsp</td></tr>\n", rssiMax - rssiMin));
        mmr.append("<tr><td class=\"tg-yw42\" colspan=\"5\"></td></tr>\n");
        // The C/N, MER, LM c/n and LM mer blocks are written only when at least one item counted.
        // Dividing by counter inside this block therefore never divides by zero, while the RSSI
        // block above guards its average with the ternary instead.
        if (counter > 0) {
            mmr.append(String.format(Locale.getDefault(), "<tr><td>C/N, dB</td><td>Average</td><td align=\"right\">%.1f</td><td>&nbsp</td><td>used %d/%d transponders</td></tr>\n", snr/counter,counter,getResultItems().size()));
            tqr = (TerQualityResultItem)getResultItems().get(snrMinN-1);
            mmr.append(String.format(Locale.getDefault(), "<tr><td>&nbsp</td><td>Minimal</td><td align=\"right\">%.1f</td><td>%d</td><td>%s</td></tr>\n", snrMin,snrMinN,tqr.getTransponder()));
            tqr = (TerQualityResultItem)getResultItems().get(snrMaxN-1);
            mmr.append(String.format(Locale.getDefault(), "<tr><td>&nbsp</td><td>Maximal</td><td align=\"right\">%.1f</td><td>%d</td><td>%s</td></tr>\n", snrMax,snrMaxN,tqr.getTransponder()));
            mmr.append(String.format(Locale.getDefault(), "<tr><td>&nbsp</td><td>Divergence</td><td align=\"right\">%.1f</td><td>&nbsp</td><td>&nbsp</td></tr>\n", snrMax - snrMin));
            // Each empty full-width row styled tg-yw42 draws a thin coloured separator between
            // measurement blocks.
            mmr.append("<tr><td class=\"tg-yw42\" colspan=\"5\"></td></tr>\n");
            mmr.append(String.format(Locale.getDefault(), "<tr><td>MER, dB</td><td>Average</td><td align=\"right\">%.1f</td><td>&nbsp</td><td>used %d/%d transponders</td></tr>\n", mer/counter, counter, getResultItems().size()));
            tqr = (TerQualityResultItem)getResultItems().get(merMinN-1);
            mmr.append(String.format(Locale.getDefault(), "<tr><td>&nbsp</td><td>Minimal</td><td align=\"right\">%.1f</td><td>%d</td><td>%s</td></tr>\n", merMin,merMinN,tqr.getTransponder()));
            tqr = (TerQualityResultItem)getResultItems().get(merMaxN-1);
            mmr.append(String.format(Locale.getDefault(), "<tr><td>&nbsp</td><td>Maximal</td><td align=\"right\">%.1f</td><td>%d</td><td>%s</td></tr>\n", merMax,merMaxN,tqr.getTransponder()));
            mmr.append(String.format(Locale.getDefault(), "<tr><td>&nbsp</td><td>Divergence</td><td align=\"right\">%.1f</td><td>&nbsp</td><td>&nbsp</td></tr>\n", merMax - merMin));
            mmr.append("<tr><td class=\"tg-yw42\" colspan=\"5\"></td></tr>\n");
            mmr.append(String.format(Locale.getDefault(), "<tr><td>LM c/n, dB</td><td>Average</td><td align=\"right\">%.1f</td><td>&nbsp</td><td>used %d/%d transponders</td></tr>\n", lmSnr/counter, counter, getResultItems().size()));
            tqr = (TerQualityResultItem)getResultItems().get(lmSnrMinN-1);
            mmr.append(String.format(Locale.getDefault(), "<tr><td>&nbsp</td><td>Minimal</td><td align=\"right\">%.1f</td><td>%d</td><td>%s</td></tr>\n", lmSnrMin,lmSnrMinN,tqr.getTransponder()));
            tqr = (TerQualityResultItem)getResultItems().get(lmSnrMaxN-1);
            mmr.append(String.format(Locale.getDefault(), "<tr><td>&nbsp</td><td>Maximal</td><td align=\"right\">%.1f</td><td>%d</td><td>%s</td></tr>\n", lmSnrMax,lmSnrMaxN,tqr.getTransponder()));
            mmr.append(String.format(Locale.getDefault(), "<tr><td>&nbsp</td><td>Divergence</td><td align=\"right\">%.1f</td><td>&nbsp</td><td>&nbsp</td></tr>\n", lmSnrMax - lmSnrMin));
            mmr.append("<tr><td class=\"tg-yw42\" colspan=\"5\"></td></tr>\n");
            mmr.append(String.format(Locale.getDefault(), "<tr><td>LM mer, dB</td><td>Average</td><td align=\"right\">%.1f</td><td>&nbsp</td><td>used %d/%d transponders</td></tr>\n", lmMer/counter, counter, getResultItems().size()));
            tqr = (TerQualityResultItem)getResultItems().get(lmMerMinN-1);
            mmr.append(String.format(Locale.getDefault(), "<tr><td>&nbsp</td><td>Minimal</td><td align=\"right\">%.1f</td><td>%d</td><td>%s</td></tr>\n", lmMerMin,lmMerMinN,tqr.getTransponder()));
            tqr = (TerQualityResultItem)getResultItems().get(lmMerMaxN-1);
            mmr.append(String.format(Locale.getDefault(), "<tr><td>&nbsp</td><td>Maximal</td><td align=\"right\">%.1f</td><td>%d</td><td>%s</td></tr>\n", lmMerMax,lmMerMaxN,tqr.getTransponder()));
            mmr.append(String.format(Locale.getDefault(), "<tr><td>&nbsp</td><td>Divergence</td><td align=\"right\">%.1f</td><td>&nbsp</td><td>&nbsp</td></tr>\n", lmMerMax - lmMerMin));
            mmr.append("<tr><td class=\"tg-yw42\" colspan=\"5\"></td></tr>\n");

        }
        mmr.append("</tbody></table>");

        return mmr.toString();
    }

/**
 * Writes one row per item with all five measurements, CBER, PE and the result. RSSI, C/N and MER
 * get bar graphs, and the link-margin columns show plain numbers.
 */
private String getMainTable() {
    StringBuilder mc = new StringBuilder();
    mc.append("<br><br><table class=\"tg\">\n" +
            "<thead>\n" +
            "<tr>\n" +
            "<th class=\"tg-yw4l\">N</th>\n" +
            "<th class=\"tg-yw4l\">Transponder</th>\n" +
            "<th class=\"tg-yw4l\">RSSI, dBuV</th>\n" +
            "<th class=\"tg-yw4l\">C/N, dB</th>\n" +
            "<th class=\"tg-yw4l\">LM c/n, dB</th>\n" +
            "<th class=\"tg-yw4l\">MER, dB</th>\n" +
            "<th class=\"tg-yw4l\">LM mer, dB</th>\n" +
            "<th class=\"tg-yw4l\">&nbsp CBER &nbsp</th>\n" +
            "<th class=\"tg-yw4l\">PE</th>\n" +
            "<th class=\"tg-yw4l\">Result</th>\n" +
            "</tr>\n" +
            "</thead><tbody>\n");

            for (final CheckBaseItem item: getResultItems()) {

                TerQualityResultItem tt = (TerQualityResultItem) item;

                // C/N is scaled over -5 to 40, and its red bar over 0 to the truncated C/N plus 5,
                // so C/N -3.4 gives (int) -3 + 5 = 2. MER is scaled over 0 to 30 here, not the 0
                // to 40 of the MER table. PE is printed with %d, so getPe must return an integral
                // type or String.format throws IllegalFormatConversionException. CBER goes through
                // %s as its string form.
                mc.append(String.format(Locale.getDefault(),
                        "<tr>\n" +
                                "<td>%d</td>\n" +
                                "<td>%s</td>\n" +
                                "<td>%.1f<div class=\"cnt100px\"><div style=\"width:%d%%; background-color:#FF4A47; line-height: 3px;\" >&nbsp</div></div></td>\n" +
                                "<td>%.1f<div class=\"%s\"><div style=\"width:%d%%; background-color:#00ED52; line-height: 3px;\" ><div style=\"width:%d%%; background-color:#FF4A47; line-height: 3px;\" >&nbsp</div></div></div></td>\n" +
                                "<td>%.1f</td>\n" +
                                "<td>%.1f<div class=\"cnt100px\"><div style=\"width:%d%%; background-color:#00ED52; line-height: 3px;\" ><div style=\"width:%d%%; background-color:#FF4A47; line-height: 3px;\" >&nbsp</div></div></div></td>\n" +
                                "<td>%.1f</td>\n" +
                                "<td>%s</td>\n" +
                                "<td>%d</td>\n" +
                                "<td>%s</td>\n" +
                                "</tr>\n",
                        tt.getTestNumber(),
                        tt.getTransponder(),
                        tt.getRssi(), scale(tt.getRssi(), 30, 110),
                        tt.getSnr(), "cnt100px", scale(tt.getSnr(), -5, 40), 100 - scale(tt.getLmCn(), 0, (int)tt.getSnr() + 5),
                        tt.getLmCn(),
                        tt.getMer(), scale(tt.getMer(), 0, 30), 100 - scale(tt.getLmMer(), 0 , (int)tt.getMer()),
                        tt.getLmMer(),
                        tt.getCber(),tt.getPe(), tt.getReportResults()));
            }

            mc.append("</tbody></table>");

            return mc.toString();
        }



    /**
     * Builds the name from a fixed prefix and the current time at minute resolution, so two
     * reports saved within the same minute get the same name; no extension is added here.
     */
    @Override
    String getFilename() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd-HH.mm", Locale.getDefault());
        return "report_ter" + "-" + sdf.format(Calendar.getInstance().getTime());
    }

    /**
     * Closes the body tag opened at the start of getReportBody and the html tag opened by
     * getReportHeader.
     */
    @Override
    protected String getReportFooter()
    {
        return "</body>" +
                "</html>";
    }

    /**
     * Opens the html document and head, defines the table, bar and info-column classes referenced
     * by the body tables, and closes the head; the body tag itself comes from getReportBody.
     */
    @Override
    protected String getReportHeader() {
        return "<html>" +
                "<head>" +
                "<style type=\"text/css\">\n" +
                ".tg  {border-collapse:collapse;border-spacing:0;border-color:#999;}\n" +
                ".tg td{font-family:Arial, sans-serif;padding:5px;border-style:solid;border-width:1px;overflow:hidden;word-break:normal;border-color:#999;color:#444;background-color:#F7FDFA;}\n" +
                ".tg th{font-family:Arial, sans-serif;font-weight:normal;padding:10px 5px;border-style:solid;border-width:1px;overflow:hidden;word-break:normal;border-color:#777;color:#fff;background-color:#26ADE4;}\n" +
                ".tg .tg-yw4l{vertical-align:top}\n" +
                ".tg .tg-yw42{vertical-align:top; background-color:#26ADE4;padding:0px; height:4px}\n" +
                ".cnt100px {width: 100px; background-color: #eee; float:bottom;}\n" +
                ".cnt58px {width: 58px; background-color: #eee; float:bottom;}\n" +
                ".cnt8psk {width: 400px; background-color: #eee; float:bottom;}\n" +
                ".cntQpsk {width: 230px; background-color: #eee; float:bottom;}\n" +
                ".ltclmn {font-family:Arial, sans-serif; float: left; width:15%%; text-align:right; margin-right: 10px}\n" +
                ".rtclmn {font-family:Arial, sans-serif; float: left; width:80%%; text-align:left;}\n" +
                "</style></head>";
    }
}
