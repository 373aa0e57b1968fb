/*
 * Builds an HTML signal-quality report for one satellite from the per-transponder result items
 * held by the base snapshot. The constructor stores the satellite name, a formatted location and a
 * snapshot type as report parameters. getReportBody later reads those back, together with device
 * parameters, and appends a header block, a summary of averages and extremes, a full measurement
 * table, and separate C/N, MER and RSSI tables. Each table walks the same getResultItems() list in
 * order. getReportHeader supplies the CSS classes that the table cells and bar divs refer to, and
 * getReportFooter closes the page.
 */
package com.eltenex.finder500.reports;

import android.location.Location;

import com.eltenex.finder500.base.HardwareInfo;
import com.eltenex.finder500.reports.Check.CheckBaseItem;
import com.eltenex.finder500.reports.Check.SatQualityResultItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Every item returned by getResultItems() is cast to SatQualityResultItem, so the list must hold
 * only that type or rendering throws ClassCastException.
 */
public class SatQualityReportSnapshot extends BaseSnapshot {
    /**
     * Keys into the report parameters, shared by the constructor, which writes them, and
     * getReportBody, which reads them.
     */
    private static final String SAT_NAME = "satName";
    private static final String LOCATION = "location";


    /**
     * location must not be null, because its latitude and longitude are read immediately. The
     * app version is passed to the base class.
     */
    public SatQualityReportSnapshot(String appVersion, HardwareInfo hardwareInfo, Location location,
                                    String satName) {
        super(appVersion, hardwareInfo);
        setReportParameter(SAT_NAME, satName);
        // The location is formatted once, here, and stored as a string, so later changes to the
        // Location object do not reach the report.
        setReportParameter(LOCATION, formatLocation(location.getLatitude(),location.getLongitude()));
        // "technician" and "comment" are not set in this class, yet getReportBody and getFilename
        // read them from the report parameters as they stand at render time.
        setReportParameter("snapshotType", "satQuality");
    }

    @Override
    String getFilename(){
        // The name has the form "SAT-" + comment + "." + time in the pattern yyyy.MM.dd-HH.mm. The
        // clock is read on each call, so two calls in different minutes give different names.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd-HH.mm", Locale.getDefault());
        return "SAT-" + getReportParameter("comment") + "." +
                sdf.format(Calendar.getInstance().getTime());
    }

    @Override
    protected String getReportBody(){
        // Sections are appended in a fixed order: the title, the label/value block, the min/max
        // summary, the main table, then the C/N, MER and RSSI tables.
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.getDefault(), "<h1>%s</h1>",
                "Proof of Performance"));

        // The report date is the time getReportBody runs, not the time the snapshot was built, and
        // it is read separately from the clock used in getFilename.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault());
        // This left column holds nine labels and the right column below holds nine %s slots. Their
        // order must match the argument list line by line, or values appear beside the wrong
        // label.
        sb.append("<table><tr><td class=\"ltclmn\"><h3>\n" +
                "Location:<br>\n" +
                "Date:<br>\n" +
                "Technician:<br>\n" +
                "Software:<br>\n" +
                "Application:<br>\n" +
                "Hardware ID:<br>\n" +
                "Model:<br>\n" +
                "Satellite:<br>\n" +
                "Comment:<br>\n" +
                "</h3></td>\n");

        // Locale.getDefault() is passed to every String.format here, so decimal separators in the
        // report follow the device locale, for example a comma instead of a point.
        sb.append(String.format(Locale.getDefault(), "" +
                        "<td class=\"rtclmn\"><h3> \n" +
                        "%s<br>\n" +
                        "%s<br>\n" +
                        "%s<br>\n" +
                        "%s<br>\n" +
                        "%s<br>\n" +
                        "%s<br>\n" +
                        "%s<br>\n" +
                        "%s<br>\n" +
                        "%s<br>\n" +
                        "</h3></td></tr></table>\n",
                getReportParameter(LOCATION),
                sdf.format(Calendar.getInstance().getTime()),
                getReportParameter("technician"),
                getDeviceParameter("softVersion"),
                getDeviceParameter("appVersion"),
                getDeviceParameter("hardwareId"),
                getDeviceParameter("modelId"),
                getReportParameter(SAT_NAME),
                getReportParameter("comment")));

        sb.append(getMinMaxReport());
        sb.append(getMainTable());
        sb.append(getSnrReport());
        sb.append(getMerReport());
        sb.append(getRssiReport());

        return sb.toString();
    }

    /**
     * One row per result item. The RSSI bar is a single red div whose CSS width is the percentage
     * returned by scale(rssi, 30, 110) inside a 400px grey container.
     */
    private String getRssiReport(){
        StringBuilder sb = new StringBuilder();
        sb.append("<br><br><table class=\"tg\"><thead><tr>\n" +
                "<th class=\"tg-yw4l\">N</th>\n" +
                "<th class=\"tg-yw4l\">Transponder</th>\n" +
                "<th class=\"tg-yw4l\">FEC</th>\n" +
                "<th class=\"tg-yw4l\">Modulation</th>\n" +
                "<th class=\"tg-yw4l\">RSSI, dBuV</th>\n" +
                "<th class=\"tg-yw4l\">Result</th>\n" +
                "</tr></thead><tbody>\n");
        for (CheckBaseItem item : getResultItems()) {
            // The N column shows getTestNumber() + 1, so a test number of 0 is printed as 1.
            SatQualityResultItem i = (SatQualityResultItem)item;
            sb.append(String.format(Locale.getDefault(),
                    "<tr>\n" +
                            "<td>%d</td>\n" +
                            "<td>%s</td>\n" +
                            "<td>%s</td>\n" +
                            "<td>%s</td>\n" +
                            "<td>%.1f<div class=\"cnt8psk\">" +
                            "<div style=\"width:%d%%; background-color:#FF4A47; line-height: 3px;\" >&nbsp</div>" +
                            "</div></td>\n" +
                            "<td>%s</td>\n" +
                            "</tr>\n",
                    i.getTestNumber() + 1, i.getTransponder(), i.getFec(),
                    i.getModulation(), i.getRssi(), scale(i.getRssi(), 30, 110), i.getReportResults()));

        }
        sb.append("</tbody></table>");
        return sb.toString();
    }

    /**
     * Each MER cell draws a green div whose percentage width comes from scale(mer, 0, 30), with a
     * red div nested inside it.
     */
    private String getMerReport(){
        StringBuilder sb = new StringBuilder();
        sb.append("<br><br><table class=\"tg\">\n" +
                "<thead>\n" +
                "<tr>\n" +
                "<th class=\"tg-yw4l\">N</th>\n" +
                "<th class=\"tg-yw4l\">Transponder</th>\n" +
                "<th class=\"tg-yw4l\">FEC</th>\n" +
                "<th class=\"tg-yw4l\">Modulation</th>\n" +
                "<th class=\"tg-yw4l\">MER, dB</th>\n" +
                "<th class=\"tg-yw4l\">LM mer, dB</th>\n" +
                "<th class=\"tg-yw4l\">Result</th>\n" +
                "</tr>\n" +
                "</thead><tbody>\n");
        for (CheckBaseItem item : getResultItems()) {
            SatQualityResultItem i = (SatQualityResultItem)item;
            // Because the red div sits inside the green one, its percentage is relative to the
            // green bar's width, not to the container. Its width is 100 minus scale(lmMer, 0,
            // (int) mer). The cast truncates, so a MER of 12.8 uses 12 as the upper bound.
            sb.append(String.format(Locale.getDefault(),
                    "<tr>\n" +
                            "<td>%d</td>\n" +
                            "<td>%s</td>\n" +
                            "<td>%s</td>\n" +
                            "<td>%s</td>\n" +
                            "<td>%.1f<div class=\"cnt8psk\">" +
                            "<div style=\"width:%d%%; background-color:#00ED52; line-height: 3px;\" >" +
                            "<div style=\"width:%d%%; background-color:#FF4A47; line-height: 3px;\" >&nbsp</div>" +
                            "</div></div></td>\n" +
                            "<td>%.1f</td>\n" +
                            "<td>%s</td>\n" +
                            "</tr>\n",
                    i.getTestNumber() + 1, i.getTransponder(), i.getFec(),
                    i.getModulation(), i.getMer(), scale(i.getMer(), 0, 30),
                    100-scale(i.getLmMer(), 0, (int)i.getMer()),
                    i.getLmMer(), i.getReportResults()));

        }
        sb.append("</tbody></table>");
        return sb.toString();
    }

    /**
     * Same bar layout as the MER table, but for C/N. The green bar runs from -5 to a maximum that
     * depends on the transponder string, and the red inner bar is based on the LM c/n value.
     */
    private String getSnrReport(){
        StringBuilder sb = new StringBuilder();
        sb.append("<br><br><table class=\"tg\">\n" +
                "<thead>\n" +
                "<tr>\n" +
                "<th class=\"tg-yw4l\">N</th>\n" +
                "<th class=\"tg-yw4l\">Transponder</th>\n" +
                "<th class=\"tg-yw4l\">FEC</th>\n" +
                "<th class=\"tg-yw4l\">Modulation</th>\n" +
                "<th class=\"tg-yw4l\">C/N, dB</th>\n" +
                "<th class=\"tg-yw4l\">LM c/n, dB</th>\n" +
                "<th class=\"tg-yw4l\">Result</th>\n" +
                "</tr>\n" +
                "</thead><tbody>\n");
        for (CheckBaseItem item : getResultItems()) {
            SatQualityResultItem i = (SatQualityResultItem)item;
            int scaleMax;
            String tableWidth;
            // A transponder string that contains "S2" gets the 0..30 range, wait, the -5..30 range
            // and the 400px cnt8psk container. Any other gets -5..15 and the 230px cntQpsk
            // container. For example, a C/N of 10 is plotted against 15 for a plain transponder
            // and against 30 for an S2 one.
            if (!i.getTransponder().contains("S2")) {
                scaleMax = 15;
                tableWidth = "cntQpsk";
            } else {
                scaleMax = 30;
                tableWidth = "cnt8psk";
            }
            // The red inner width is 100 - scale(lmCn, 0, (int) snr + 5). With snr 9.7 the upper
            // bound is 9 + 5 = 14. The +5 matches the -5 offset of the outer C/N scale.
            sb.append(String.format(Locale.getDefault(),
                    "<tr>\n" +
                            "<td>%d</td>\n" +
                            "<td>%s</td>\n" +
                            "<td>%s</td>\n" +
                            "<td>%s</td>\n" +
                            "<td>%.1f<div class=\"" + tableWidth + "\">" +
                            "<div style=\"width:%d%%; background-color:#00ED52; line-height: 3px;\" >" +
                            "<div style=\"width:%d%%; background-color:#FF4A47; line-height: 3px;\" >&nbsp</div>" +
                            "</div></div></td>\n" +
                            "<td>%.1f</td>\n" +
                            "<td>%s</td>\n" +
                            "</tr>\n",
                    i.getTestNumber() + 1, i.getTransponder(), i.getFec(),
                    i.getModulation(), i.getSnr(), scale(i.getSnr(), -5, scaleMax),
                    100-scale(i.getLmCn(), 0, (int)i.getSnr() + 5),
                    i.getLmCn(), i.getReportResults()));

        }
        sb.append("</tbody></table>");
        return sb.toString();
    }

    /**
     * The widest table, with one row per item and every measured value: offset, LNB voltage and
     * current, FEC, modulation, RSSI, C/N, LM c/n, MER, LM mer, CBER, PE and the result text.
     */
    private String getMainTable(){
        StringBuilder sb = new StringBuilder();
        sb.append("<br><br><table class=\"tg\">\n" +
                "<thead>\n" +
                "<tr>\n" +
                "<th class=\"tg-yw4l\">N</th>\n" +
                "<th class=\"tg-yw4l\">Transponder</th>\n" +
                "<th class=\"tg-yw4l\">Offset, MHz </th>\n" +
                "<th class=\"tg-yw4l\">LNB</th>\n" +
                "<th class=\"tg-yw4l\">FEC</th>\n" +
                "<th class=\"tg-yw4l\">Modulation</th>\n" +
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
        //Table body
        for (CheckBaseItem item : getResultItems()) {
            SatQualityResultItem i = (SatQualityResultItem)item;
            String tableWidth;
            int scaleMax;
            // The same "S2" rule as in getSnrReport picks the C/N range, but here the container
            // classes are the narrower cnt58px and cnt100px so that the many columns fit.
            if (!i.getTransponder().contains("S2")) {
                tableWidth = "cnt58px";
                scaleMax = 15;
            } else {
                tableWidth = "cnt100px";
                scaleMax = 30;
            }
            // The argument list is consumed strictly left to right against the %d/%s/%f slots,
            // including the two width values for each nested bar. Adding or removing a column
            // means editing the format string and the arguments in step. The offset is printed
            // with %+.3f so the sign always shows, for example +0.125 or -0.040.
            sb.append(String.format(Locale.getDefault(),
                    "<tr>\n" +
                            "<td>%d</td>\n" +
                            "<td>%s</td>\n" +
                            "<td>%+.3f</td>\n" +
                            "<td>%.1fV %dmA</td>\n" +
                            "<td>%s</td>\n" +
                            "<td>%s</td>\n" +
                            "<td>%.1f<div class=\"cnt100px\">" +
                            "<div style=\"width:%d%%; background-color:#FF4A47; line-height: 3px;\" >&nbsp</div>" +
                            "</div></td>\n" +
                            "<td>%.1f<div class=\"" + tableWidth + "\">" +
                            "<div style=\"width:%d%%; background-color:#00ED52; line-height: 3px;\" >" +
                            "<div style=\"width:%d%%; background-color:#FF4A47; line-height: 3px;\" >&nbsp</div>" +
                            "</div></div></td>\n" +
                            "<td>%.1f</td>\n" +
                            "<td>%.1f<div class=\"cnt100px\">" +
                            "<div style=\"width:%d%%; background-color:#00ED52; line-height: 3px;\" >" +
                            "<div style=\"width:%d%%; background-color:#FF4A47; line-height: 3px;\" >&nbsp</div>" +
                            "</div></div></td>\n" +
                            "<td>%.1f</td>\n" +
                            "<td>%s</td>\n" +
                            "<td>%d</td>\n" +
                            "<td>%s</td>\n" +
                            "</tr>\n",
                    i.getTestNumber() + 1, i.getTransponder(), i.getFrequencyOffset(),
                    i.getVoltage(), i.getCurrent(), i.getFec(), i.getModulation(), i.getRssi(),
                    scale(i.getRssi(), 30, 110), i.getSnr(), scale(i.getSnr(), -5, scaleMax),
                    100-scale(i.getLmCn(), 0, (int)i.getSnr() + 5),
                    i.getLmCn(), i.getMer(), scale(i.getMer(), 0, 30),
                    100-scale(i.getLmMer(), 0, (int)i.getMer()),
                    i.getLmMer(), i.getCber(), i.getPe(), i.getReportResults()));

        }
        sb.append("</tbody></table>");
        return sb.toString();
    }

    /**
     * Builds the summary table in one pass over the items, then writes grouped rows for offset,
     * LNB power, RSSI, C/N, MER, LM c/n and LM mer. Each group is separated by a thin coloured
     * row.
     */
    private String getMinMaxReport(){
        StringBuilder sb = new StringBuilder();
        sb.append("<table class=\"tg\"><thead><tr>\n" +
                "<th class=\"tg-yw4l\">Parameter</th>\n" +
                "<th class=\"tg-yw4l\">&nbsp</th>\n" +
                "<th class=\"tg-yw4l\">Value</th>\n" +
                "<th class=\"tg-yw4l\">N</th>\n" +
                "<th class=\"tg-yw4l\">Transponder</th>\n" +
                "</tr></thead><tbody>\n");

        final float maxFloat = Float.MAX_VALUE, minFloat = -Float.MAX_VALUE;
        int passedCount = 0;
        // These indexes store getTestNumber(), not loop positions. Later they are passed to
        // getResultItems().get(), so the lookup of the transponder name relies on each item's test
        // number equalling its position in the list.
        int maxRssiIndex = 0, minRssiIndex = 0,
                maxSnrIndex = 0, minSnrIndex = 0,
                maxMerIndex = 0, minMerIndex = 0,
                maxLmCnIndex = 0, minLmCnIndex = 0,
                maxLmMerIndex = 0, minLmMerIndex = 0,
                maxOffsetIndex = 0, minOffsetIndex = 0;

        // The minimum trackers start at Float.MAX_VALUE and the maximum trackers at
        // -Float.MAX_VALUE, so the first item always replaces them.
        float rssi = 0, snr = 0, mer = 0, lmCn=0, lmMer=0, offset = 0,
                minRssi = maxFloat, minSnr = maxFloat, minMer = maxFloat,
                minLmCn = maxFloat, minLmMer = maxFloat, maxOffset = minFloat,
                minOffset = maxFloat, maxRssi = minFloat, maxSnr = minFloat, maxMer = minFloat,
                maxLmCn = minFloat, maxLmMer = minFloat,
                horizontalPower = 0, verticalPower = 0, horizontal = 0, vertical = 0;

        // Extremes are taken over all transponders, averages only over passed ones
        for (CheckBaseItem item : getResultItems()) {
            SatQualityResultItem i = (SatQualityResultItem)item;
            // The measurement comparisons use <= and >=, so when two items tie, the later item
            // wins and its test number is reported.
            if (i.getRssi() <= minRssi){
                minRssi = i.getRssi();
                minRssiIndex = i.getTestNumber();
            }
            if (i.getRssi() >= maxRssi){
                maxRssi = i.getRssi();
                maxRssiIndex = i.getTestNumber();
            }
            if (i.getSnr() <= minSnr){
                minSnr = i.getSnr();
                minSnrIndex= i.getTestNumber();
            }
            if (i.getSnr() >= maxSnr){
                maxSnr = i.getSnr();
                maxSnrIndex = i.getTestNumber();
            }
            if (i.getLmCn() <= minLmCn){
                minLmCn = i.getLmCn();
                minLmCnIndex = i.getTestNumber();
            }
            if (i.getLmCn() >= maxLmCn){
                maxLmCn = i.getLmCn();
                maxLmCnIndex = i.getTestNumber();
            }
            if (i.getMer() <= minMer){
                minMer = i.getMer();
                minMerIndex= i.getTestNumber();
            }
            if (i.getMer() >= maxMer){
                maxMer = i.getMer();
                maxMerIndex = i.getTestNumber();
            }

            if (i.getLmMer() <= minLmMer){
                minLmMer = i.getLmMer();
                minLmMerIndex= i.getTestNumber();
            }
            if (i.getLmMer() >= maxLmMer){
                maxLmMer = i.getLmMer();
                maxLmMerIndex = i.getTestNumber();
            }

            // The offset uses strict < and >, so on a tie the first item keeps the minimum or
            // maximum, unlike the measurement trackers above.
            if (i.getFrequencyOffset() < minOffset) {
                minOffset = i.getFrequencyOffset();
                minOffsetIndex = i.getTestNumber();
            }

            if (i.getFrequencyOffset() > maxOffset) {
                maxOffset = i.getFrequencyOffset();
                maxOffsetIndex = i.getTestNumber();
            }

            // Only items that pass contribute to the sums and to passedCount. The "used X/Y" rows
            // therefore compare passed items against the full list size.
            if (i.isTestPassed()){
                rssi += i.getRssi();
                snr += i.getSnr();
                lmCn += i.getLmCn();
                mer += i.getMer();
                lmMer += i.getLmMer();
                offset += i.getFrequencyOffset();

                // Items whose LNB voltage is above 15.5 V count as horizontal, and all others as
                // vertical. Power is current times voltage divided by 1000. For example, 18.0 V at
                // 350 mA gives 6.3 W, and 13.0 V at 300 mA gives 3.9 W.
                if (i.getVoltage() > 15.5) {
                    // horizontal and vertical are floats, which is why the "used" counts below are
                    // printed with %.0f rather than %d.
                    horizontalPower += i.getCurrent() * i.getVoltage() / 1000.0F;
                    horizontal++;
                } else {
                    verticalPower += i.getCurrent() * i.getVoltage() / 1000.0F;
                    vertical++;
                }
                passedCount++;
            }
        }

        // Everything below divides by passedCount, so the whole summary is skipped when no item
        // passed, and the table then holds only its header row. A positive passedCount also
        // guarantees the list is non-empty before the get() calls.
        if (passedCount > 0) {
            //Fill offset data
            sb.append(String.format(Locale.getDefault(),
                    "<tr><td>Offset, MHz</td><td>Average</td>" +
                            "<td align=\"right\">%+.3f</td>" +
                            "<td></td><td>used %d/%d transponders</td></tr>\n",
                    offset / passedCount, passedCount, getResultItems().size()));
            // The Minimal and Maximal rows show the index plus one in the N column, matching the
            // numbering of the per-item tables.
            SatQualityResultItem oMin = (SatQualityResultItem)getResultItems().get(minOffsetIndex);
            sb.append(String.format(Locale.getDefault(),
                    "<tr><td>&nbsp</td><td>Minimal</td>" +
                            "<td>%+.3f</td>" +
                            "<td>%d</td><td>%s</td></tr>\n",
                    minOffset, minOffsetIndex + 1, oMin.getTransponder()));
            SatQualityResultItem oMax = (SatQualityResultItem)getResultItems().get(maxOffsetIndex);
            sb.append(String.format(Locale.getDefault(),
                    "<tr><td>&nbsp</td><td>Maximal</td>" +
                            "<td>%+.3f</td>" +
                            "<td>%d</td><td>%s</td></tr>\n",
                    maxOffset, maxOffsetIndex + 1, oMax.getTransponder()));
            // Divergence is the spread max minus min over all items, passed or not. Offsets of
            // -0.050 and +0.120 give 0.170.
            sb.append(String.format(Locale.getDefault(),
                    "<tr><td>&nbsp</td><td>Divergence</td>" +
                            "<td>%.3f</td><td></td><td></td></tr>\n",
                    maxOffset - minOffset));
            sb.append("<tr><td class=\"tg-yw42\" colspan=\"5\"></td></tr>\n");
            // Each polarisation average divides by its own count and shows 0 when no passed item
            // fell into that group. This guards the case where, for example, every passed item was
            // horizontal.
            sb.append(String.format(Locale.getDefault(),
                    "<tr><td>Power, W</td><td>Horizontal avg.</td><td align=\"right\">%.1f</td>" +
                            "<td></td><td>used %.0f/%d transponders</td></tr>\n",
                    horizontal == 0 ? 0 : horizontalPower/horizontal, horizontal,
                    getResultItems().size()));
            sb.append(String.format(Locale.getDefault(),
                    "<tr><td>&nbsp</td><td>Vertical avg.</td><td align=\"right\">%.1f</td>" +
                            "<td></td><td>used %.0f/%d transponders</td></tr>\n",
                    vertical == 0 ? 0 : verticalPower/vertical, vertical,
                    getResultItems().size()));

            sb.append("<tr><td class=\"tg-yw42\" colspan=\"5\"></td></tr>\n");

            //Fill RSSI data
            sb.append(String.format(Locale.getDefault(),
                    "<tr><td>RSSI, dBuV</td><td>Average</td><td align=\"right\">%.1f</td><td>&nbsp</td>" +
                            "<td>used %d/%d transponders</td></tr>\n",
                    rssi / passedCount, passedCount, getResultItems().size()));
            // The RSSI, C/N, MER, LM c/n and LM mer groups all follow the same four-row pattern:
            // an average over passed items, then the minimum and maximum with their item numbers
            // and transponders, then the divergence.
            SatQualityResultItem rMin = (SatQualityResultItem)getResultItems().get(minRssiIndex);
            sb.append(String.format(Locale.getDefault(),
                    "<tr><td>&nbsp</td><td>Minimal</td>" +
                            "<td align=\"right\">%.1f</td>" +
                            "<td>%d</td><td>%s</td></tr>\n",
                    minRssi, minRssiIndex+1, rMin.getTransponder()));
            SatQualityResultItem rMax = (SatQualityResultItem)getResultItems().get(maxRssiIndex);
            sb.append(String.format(Locale.getDefault(),
                    "<tr><td>&nbsp</td><td>Maximal</td>" +
                            "<td align=\"right\">%.1f</td>" +
                            "<td>%d</td><td>%s</td></tr>\n",
                    maxRssi, maxRssiIndex+1,rMax.getTransponder()));
            // With a minimum of 52.3 and a maximum of 68.1, the divergence row shows 15.8.
            sb.append(String.format(Locale.getDefault(),
                    "<tr><td>&nbsp</td><td>Divergence</td>" +
                            "<td align=\"right\">%.1f</td><td>&nbsp</td><td>&nbsp</td></tr>\n",
                    maxRssi - minRssi));

            sb.append("<tr><td class=\"tg-yw42\" colspan=\"5\"></td></tr>\n");

            //Fill SNR data
            sb.append(String.format(Locale.getDefault(),
                    "<tr><td>C/N, dB</td><td>Average</td><td align=\"right\">%.1f</td><td>&nbsp</td>" +
                            "<td>used %d/%d transponders</td></tr>\n",
                    snr / passedCount, passedCount, getResultItems().size()));
            SatQualityResultItem cnMin = (SatQualityResultItem)getResultItems().get(minSnrIndex);
            sb.append(String.format(Locale.getDefault(),
                    "<tr><td>&nbsp</td><td>Minimal</td>" +
                            "<td align=\"right\">%.1f</td>" +
                            "<td>%d</td><td>%s</td></tr>\n",
                    minSnr, minSnrIndex+1,cnMin.getTransponder()));
            SatQualityResultItem cnMax = (SatQualityResultItem)getResultItems().get(maxSnrIndex);
            sb.append(String.format(Locale.getDefault(),
                    "<tr><td>&nbsp</td><td>Maximal</td>" +
                            "<td align=\"right\">%.1f</td>" +
                            "<td>%d</td><td>%s</td></tr>\n",
                    maxSnr, maxSnrIndex+1, cnMax.getTransponder()));
            sb.append(String.format(Locale.getDefault(),
                    "<tr><td>&nbsp</td><td>Divergence</td>" +
                            "<td align=\"right\">%.1f</td><td>&nbsp</td><td>&nbsp</td></tr>\n",
                    maxSnr - minSnr));

            sb.append("<tr><td class=\"tg-yw42\" colspan=\"5\"></td></tr>\n");

            //Fill MER data
            sb.append(String.format(Locale.getDefault(),
                    "<tr><td>MER, dB</td><td>Average</td><td align=\"right\">%.1f</td><td>&nbsp</td>" +
                            "<td>used %d/%d transponders</td></tr>\n",
                    mer / passedCount, passedCount, getResultItems().size()));
            SatQualityResultItem merMin = (SatQualityResultItem)getResultItems().get(minMerIndex);
            sb.append(String.format(Locale.getDefault(),
                    "<tr><td>&nbsp</td><td>Minimal</td>" +
                            "<td align=\"right\">%.1f</td>" +
                            "<td>%d</td><td>%s</td></tr>\n",
                    minMer, minMerIndex+1, merMin.getTransponder()));
            SatQualityResultItem merMax = (SatQualityResultItem)getResultItems().get(maxMerIndex);
            sb.append(String.format(Locale.getDefault(),
                    "<tr><td>&nbsp</td><td>Maximal</td>" +
                            "<td align=\"right\">%.1f</td>" +
                            "<td>%d</td><td>%s</td></tr>\n",
                    maxMer, maxMerIndex+1, merMax.getTransponder()));
            sb.append(String.format(Locale.getDefault(),
                    "<tr><td>&nbsp</td><td>Divergence</td>" +
                            "<td align=\"right\">%.1f</td><td>&nbsp</td><td>&nbsp</td></tr>\n",
                    maxMer - minMer));
            sb.append("<tr><td class=\"tg-yw42\" colspan=\"5\"></td></tr>\n");

            //Fill LM C/n data
            sb.append(String.format(Locale.getDefault(),
                    "<tr><td>LM c/n, dB</td><td>Average</td><td align=\"right\">%.1f</td><td>&nbsp</td>" +
                            "<td>used %d/%d transponders</td></tr>\n",
                    lmCn / passedCount, passedCount, getResultItems().size()));
            SatQualityResultItem lmCnMin = (SatQualityResultItem)getResultItems().get(minLmCnIndex);
            sb.append(String.format(Locale.getDefault(),
                    "<tr><td>&nbsp</td><td>Minimal</td>" +
                            "<td align=\"right\">%.1f</td>" +
                            "<td>%d</td><td>%s</td></tr>\n",
                    minLmCn, minLmCnIndex+1, lmCnMin.getTransponder()));
            SatQualityResultItem lmCnMax = (SatQualityResultItem)getResultItems().get(maxLmCnIndex);
            sb.append(String.format(Locale.getDefault(),
                    "<tr><td>&nbsp</td><td>Maximal</td>" +
                            "<td align=\"right\">%.1f</td>" +
                            "<td>%d</td><td>%s</td></tr>\n",
                    maxLmCn, maxLmCnIndex+1, lmCnMax.getTransponder()));
            sb.append(String.format(Locale.getDefault(),
                    "<tr><td>&nbsp</td><td>Divergence</td>" +
                            "<td align=\"right\">%.1f</td><td>&nbsp</td><td>&nbsp</td></tr>\n",
                    maxLmCn - minLmCn));

            sb.append("<tr><td class=\"tg-yw42\" colspan=\"5\"></td></tr>\n");

            //Fill LM MER data
            sb.append(String.format(Locale.getDefault(),
                    "<tr><td>LM mer, dB</td><td>Average</td><td align=\"right\">%.1f</td><td>&nbsp</td>" +
                            "<td>used %d/%d transponders</td></tr>\n",
                    lmMer / passedCount, passedCount, getResultItems().size()));
            SatQualityResultItem lmMerMin = (SatQualityResultItem)getResultItems().get(minLmMerIndex);
            sb.append(String.format(Locale.getDefault(),
                    "<tr><td>&nbsp</td><td>Minimal</td>" +
                            "<td align=\"right\">%.1f</td>" +
                            "<td>%d</td><td>%s</td></tr>\n",
                    minLmMer, minLmMerIndex+1, lmMerMin.getTransponder()));
            SatQualityResultItem lmMerMax = (SatQualityResultItem)getResultItems().get(maxLmMerIndex);
            sb.append(String.format(Locale.getDefault(),
                    "<tr><td>&nbsp</td><td>Maximal</td>" +
                            "<td align=\"right\">%.1f</td>" +
                            "<td>%d</td><td>%s</td></tr>\n",
                    maxLmMer, maxLmMerIndex+1, lmMerMax.getTransponder()));
            sb.append(String.format(Locale.getDefault(),
                    "<tr><td>&nbsp</td><td>Divergence</td>" +
                            "<td align=\"right\">%.1f</td><td>&nbsp</td><td>&nbsp</td></tr>\n",
                    maxLmMer - minLmMer));
            sb.append("<tr><td class=\"tg-yw42\" colspan=\"5\"></td></tr>\n");
        }

        // The table is always closed, whether or not the summary rows were written.
        sb.append("</tbody></table>");
        return sb.toString();
    }

    /**
     * This closes the html and body tags for the page whose head is produced by getReportHeader.
     */
    @Override
    protected String getReportFooter(){
        return "</body></html>";
    }

    /**
     * Opens the html element and defines every CSS class used in this class. These are tg for
     * tables, tg-yw4l for headers, tg-yw42 for separator rows, cnt* for the grey bar containers
     * and ltclmn/rtclmn for the label and value columns. Renaming a class here requires the same
     * change in the report methods.
     */
    @Override
    protected String getReportHeader() {
        final String tableStyle =
                "<html><head><style type=\"text/css\">\n" +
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
        return tableStyle;
    }

}
