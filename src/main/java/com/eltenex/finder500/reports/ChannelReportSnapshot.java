/*
 * Builds a per-transponder channel report for one device and location, saved either as JSON or as
 * an HTML page in the Downloads folder. The constructor captures location, versions and serial,
 * and each addCurrentTransponderInfo call snapshots the device's current transponder and signal
 * readings into a row. saveHtmlReport opens the shared writer and then calls the header, table and
 * footer writers in that order, each writing to the same open stream. Gson serialization of this
 * object skips the static file and writer fields and the transient device.
 */
package com.eltenex.finder500.reports;

import android.location.Location;
import android.os.Environment;

import com.eltenex.finder500.base.DrhdDevice;
import com.eltenex.finder500.base.SignalInfo;
import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class ChannelReportSnapshot implements Serializable {
    /**
     * Static, so all instances share the file and writer. The private write methods depend on
     * saveHtmlReport having just assigned reportWriter.
     */
    private static File reportFile;
    private static BufferedWriter reportWriter;

    private String reportID = UUID.randomUUID().toString();
    private String technician;
    private String comment;
    private int softVersion;
    private double latitude;
    private double longitude;
    private String serialNum;
    private Date today;

    private ArrayList <ChannelReportInfo> triArray;
    private String satName;
    /**
     * Transient, so it is left out of both Java serialization and Gson output; the rows hold the
     * values read from it instead.
     */
    private transient DrhdDevice drhdDevice;

    public ChannelReportSnapshot(DrhdDevice device, Location location, String reportedSatellite) {
        drhdDevice = device;
        satName = reportedSatellite;
        // Placeholder technician shown in the report until setTechnician is called.
        technician = "Username";
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        softVersion = device.getHardwareInfo().getSoftVersion();
        serialNum = device.getHardwareInfo().getHardwareID();
        today = new Date();
        triArray = new ArrayList<>();
    }

    public void setTechnician(String username) {
        technician = username;
    }

    public void setComment (String message) {
        comment = message;
    }

    public boolean saveJsonReport () {
        // Always the same file name, so each JSON save replaces the previous one. Unlike the HTML
        // path, this does not create the parent folders.
        String rFName = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + "report.json";
        reportFile = new File(rFName);

        try {
            reportWriter = new BufferedWriter(new FileWriter(reportFile));
        }
        catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        try {
            reportWriter.write(new Gson().toJson(this));
            reportWriter.close();
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }

    public boolean saveHtmlReport () {
        // The name carries the snapshot's creation time to the minute. Two snapshots created
        // within the same minute write to the same file, and the later save overwrites it.
        String rFName = "report_chnl-" + new SimpleDateFormat("yyyy.MM.dd-HH.mm", Locale.getDefault()).format(today);
        rFName = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + rFName + ".html";

        reportFile = new File(rFName);
        reportFile.getParentFile().mkdirs();
        try {
            reportWriter = new BufferedWriter(new FileWriter(reportFile));
            // Order matters: the header opens the page, the table follows, and the footer sums
            // services last. Write errors inside these three are caught locally, so only opening
            // or closing the file can make this return false.
            writeReportHeader();
            writeSnrReport();
            writeReportFooter();
            reportWriter.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void writeReportFooter() {
        // The total is the sum of every row's service count, so rows with 12 and 7 services print
        // 19.
        int nAllServices = 0;
        for (int i = 0; i < triArray.size(); i++) {
            nAllServices += triArray.get(i).services;
        }

        try {
            reportWriter.write(String.format(Locale.getDefault(), "<br><p><p>Total services: %d</paw>\n", nAllServices));
        } catch (IOException e) {
        }
    }

    private void writeSnrReport() {

        try {
            final String tableStart = "<br><br><table class=\"tg\">\n" +
                    "<thead>\n" +
                    "<tr>\n" +
                    "<th class=\"tg-yw4l\">" + "N" + "</th>\n" +
                    "<th class=\"tg-yw4l\">" + "Transponder" + "</th>\n" +
                    "<th class=\"tg-yw4l\">" + "C/N, dB" + "</th>\n" +
                    "<th class=\"tg-yw4l\">" + "LM c/n, dB" + "</th>\n" +
                    "<th class=\"tg-yw4l\">" + "Services" + "</th>\n" +
                    "<th class=\"tg-yw4l\">" + "Network" + "</th>\n" +
                    "<th class=\"tg-yw4l\">" + "Transponder" + "</th>\n" +
                    "</tr>\n" +
                    "</thead><tbody>\n";

            reportWriter.write(tableStart);
            // Rows are numbered from 1 in insertion order. SNR and LM c/n print with one decimal
            // in the default locale, so the decimal separator may be a comma.
            for (int i = 0; i < triArray.size(); i++) {
                ChannelReportInfo item = triArray.get(i);
                reportWriter.write(String.format(Locale.getDefault(), "<tr>\n" +
                                "<td>%d</td>\n" +
                                "<td>%s</td>\n" +
                                "<td>%.1f</td>\n" +
                                "<td>%.1f</td>\n" +
                                "<td>%d</td>\n" +
                                "<td>%s</td>\n" +
                                "<td>%s</td>\n" +
                                "</tr>\n",
                        (i + 1), item.transponder, item.snr, item.lmCn, item.services, item.nitInfo, item.sdsInfo));
            }
            reportWriter.write("</tbody></table>");
        } catch (IOException e) {
        }
    }

    private void writeReportHeader() {
        try {
            final String myCss = "<style type=\"text/css\">\n" +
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
                    "</style>";

            reportWriter.write(myCss);

            String myTitle = "<h1>%s</h1>";
            myTitle = String.format(Locale.getDefault(), myTitle, "Proof of Performance");

            reportWriter.write(myTitle);

            // Same date as in the HTML file name, but with a colon between hours and minutes.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault());

            String blockStart = "<table><tr><td class=\"ltclmn\"><h3>\n" +
                    "Filename:<br>\n" +
                    "Location:<br>\n" +
                    "Date:<br>\n" +
                    "Technician:<br>\n" +
                    "Software:<br>\n" +
                    "Serial:<br>\n" +
                    "Satellite:<br>\n" +
                    "Comment:<br>\n" +
                    "</h3></td>\n";

            reportWriter.write(blockStart);

            final String blockData = "<td class=\"rtclmn\"><h3> \n" +
                    "%s<br>\n" +
                    "%s<br>\n" +
                    "%s<br>\n" +
                    "%s<br>\n" +
                    "%d<br>\n" +
                    "%s<br>\n" +
                    "%s<br>\n" +
                    "%s<br>\n" +
                    "</h3></td></tr></table>\n";

            // Arguments follow the label order in blockStart, and a null comment prints as the
            // text null.
            myTitle = String.format(Locale.getDefault(), blockData,
                    reportFile.getName(),
                    formatLocation(latitude, longitude),
                    sdf.format(today),
                    technician,
                    softVersion,
                    serialNum,
                    satName,
                    comment);
            reportWriter.write(myTitle);
        } catch (IOException e) {
        }
    }

    /**
     * Uses three decimals here, so -33.5 and 18.4 give 33.500S 18.400E; zero is labelled S or W.
     */
    private String formatLocation(double latitude, double longitude) {
        return String.format(Locale.US, "%.3f%s %.3f%s",
                Math.abs(latitude), (latitude > 0) ? "N" : "S",
                Math.abs(longitude), (longitude > 0) ? "E" : "W");
    }

    /**
     * Call once per transponder while the device is tuned to it, because the row reads the device
     * when it is constructed.
     */
    public void addCurrentTransponderInfo () {
        ChannelReportInfo cri = new ChannelReportInfo();
        triArray.add(cri);
    }

    /**
     * An inner class, so its constructor reads the enclosing snapshot's drhdDevice, and every
     * value is fixed when the row is created.
     */
    private class ChannelReportInfo implements Serializable {
        String transponder;
        float snr;
        float lmCn;
        int services;
        String sdsInfo;
        String nitInfo;

        ChannelReportInfo () {
            SignalInfo signalInfo = drhdDevice.getSignalInfo();
            transponder = drhdDevice.getTransponder().toString();
            snr = signalInfo.getMiSNR().getValue();
            lmCn = signalInfo.getMiLMcn().getValue();
            services = drhdDevice.getSignalInfo().getSdtDescriptors().size();
            sdsInfo = drhdDevice.getSignalInfo().getSdsDescriptor().getProviderInfo();
            // Without FEC lock the NIT text is replaced by NOT LOCKED, while the service count and
            // SDS text are still read.
            if (drhdDevice.isFecDetected()) {
                nitInfo = drhdDevice.getSignalInfo().getNitDescriptor();
            }
            else {
                nitInfo = "NOT LOCKED";
            }
        }

        public String serialize () {
            return new Gson().toJson(this);
        }
    }
}
