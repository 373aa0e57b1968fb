/*
 * Parses a satellite list from XML, either in full with each satellite's transponders or as
 * satellites only. The result goes to the listener when it is not empty. Both walks build a
 * Satellite at each sat start tag and add it at the matching end tag, and the full walk also
 * collects the transponder children in between and attaches them there.
 */
package com.eltenex.parsers;

import android.content.Context;

import com.eltenex.R;
import com.eltenex.base.BaseBand;
import com.eltenex.base.BaseTransponder;
import com.eltenex.base.Satellite;
import com.eltenex.base.Transponder;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class SatelliteXmlParser extends BaseXmlParser<BaseBand> {

    public SatelliteXmlParser(Context context) {
        super();
        setParser(context.getResources().getXml(R.xml.satellites));
        setXmlFilename("satellites.xml");

    }

    @Override
    void parseXml(XmlPullParser parser) {
        ArrayList<BaseBand> bands = new ArrayList<>();
        try {
            ArrayList<BaseTransponder> tpList = null;
            int eventType = parser.getEventType();
            Satellite band = null;

            // A for loop, so that the continue statements below still advance the parser; in a
            // while loop with next() at the end they would repeat the same event forever.
            for (; eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                String name = parser.getName();

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (name.equals("sat")) {
                            // Splits the name on ( or ) into at most three parts: exactly one
                            // bracket, as in Name(19.2E, gives two parts and the second is used as
                            // the position text; no bracket gives one part and two brackets give
                            // three, and then the numeric position attribute is read instead.
                            String[] components = parser.getAttributeValue(null, "name").split("\\(|\\)", 3);
                            String tmpname = components[0];
                            if (components.length == 2){
                                String position_str = components[1];
                                band = new Satellite(tmpname, position_str);
                            } else {
                                int position = Integer.parseInt(parser.getAttributeValue(null, "position"));
                                band = new Satellite(tmpname, position);
                            }
                            tpList = new ArrayList<>();
                        }

                        if (name.equals("transponder")) {
                            // {frequency, symbol_rate, polarization, fec_inner, system, modulation}
                            String tmp = parser.getAttributeValue(null, "frequency").trim();
                            Transponder transponder = null;
                            try {
                                // Integer division by 1000, so 11727000 becomes 11727; a result of
                                // zero or less, or a non-numeric value, skips the transponder.
                                int frequency = Integer.parseInt(tmp) / 1000;
                                if (frequency > 0) transponder = new Transponder(frequency);
                                if (transponder == null) continue;
                            } catch (NumberFormatException e) {
                                continue;
                            }

                            // polarization and symbol_rate are trimmed before parsing, so if
                            // either is missing, the exception from trim escapes to the outer
                            // catch and ends the walk, keeping only the satellites already closed;
                            // a value that is present but not a number is ignored.
                            tmp = parser.getAttributeValue(null, "polarization").trim();
                            try {
                                transponder.setPolarization(Byte.parseByte(tmp));
                            } catch (NumberFormatException ignored) {}

                            tmp = parser.getAttributeValue(null, "symbol_rate").trim();
                            try {
                                transponder.setSymbolRate(Integer.parseInt(tmp) / 1000);
                            } catch (NumberFormatException ignored) {}

                            // fec_inner, system and modulation are optional: a missing or
                            // non-numeric value leaves that field untouched, and so does a system
                            // or modulation value outside the byte range, such as 200.
                            try {
                                transponder.setFec(Integer.parseInt(parser.getAttributeValue(null, "fec_inner")));
                            } catch (NumberFormatException ignored) {}

                            try{
                                transponder.setSystem(Byte.parseByte(parser.getAttributeValue(null, "system")));
                            } catch (NumberFormatException ignored) {}

                            tmp = parser.getAttributeValue(null, "modulation");
                            try {
                                transponder.setModulation(Byte.parseByte(tmp));
                            } catch (NumberFormatException ignored) {}

                            // A transponder outside any sat element has no list and is dropped.
                            if (tpList != null) {
                                tpList.add(transponder);
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        if (name.equals("sat")) {
                            // The list built since the sat start tag is attached here, and the
                            // next sat starts a new one.
                            if (band != null) band.setTransponders(tpList);
                            bands.add(band);
                        }
                        break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The listener must be set before fetching whenever the document yields a satellite.
        if (!bands.isEmpty()) listener.onParsed(bands);
    }

    @Override
    void parseBandsOnly(XmlPullParser parser) {
        ArrayList<BaseBand> bands = new ArrayList<>();
        try {
            int eventType = parser.getEventType();
            Satellite band = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (name.equals("sat")) {
                            String[] components = parser.getAttributeValue(null, "name").split("\\(|\\)", 3);
                            String tmpname = components[0];
                            if (components.length == 2){
                                String position_str = components[1];
                                band = new Satellite(tmpname, position_str);
                            } else {
                                int position = Integer.parseInt(parser.getAttributeValue(null, "position"));
                                band = new Satellite(tmpname, position);
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        if (name.equals("sat")) {
                            if (band != null) bands.add(band);
                        }
                        break;
                }
                eventType = parser.next();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!bands.isEmpty()) listener.onParsed(bands);
    }
}
