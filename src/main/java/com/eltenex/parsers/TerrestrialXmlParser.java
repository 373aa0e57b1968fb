/*
 * Reads the bundled terrestrial XML resource into a list of TerrestrialBand objects, each holding
 * the Multiplex entries nested in its terrestrial element. The constructor points the inherited
 * parser at R.xml.terrestrial. parseXml and parseBandsOnly walk the same pull events: the first
 * builds bands with their transponders and the second builds bands only. Both keep the open band
 * in a local, add it to the result at its closing tag, and call listener.onParsed only when at
 * least one band was collected.
 */
package com.eltenex.parsers;

import android.content.Context;

import androidx.annotation.NonNull;

import com.eltenex.R;
import com.eltenex.base.BaseBand;
import com.eltenex.base.BaseTransponder;
import com.eltenex.base.Multiplex;
import com.eltenex.base.TerrestrialBand;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class TerrestrialXmlParser extends BaseXmlParser<BaseBand> {
    public TerrestrialXmlParser(Context context) {
        super();
        setParser(context.getResources().getXml(R.xml.terrestrial));
        setXmlFilename("terrestrial.xml");
    }

    @Override
    void parseXml(@NonNull XmlPullParser parser) {
        TerrestrialBand band = null;
        ArrayList<BaseBand> result = new ArrayList<>();
        ArrayList<BaseTransponder> transponders = null;

        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName returns null for text and document events, but name is only compared
                // inside the two tag cases, where it is set.
                String name = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (name.equals("terrestrial")) {
                            String bandName = parser.getAttributeValue(null, "name");
                            if (bandName == null) bandName = "EmptyName";
                            band = new TerrestrialBand(bandName);
                            // A fresh list per band, so transponders never carry over from one
                            // terrestrial element to the next.
                            transponders = new ArrayList<>();
                        }
                        if (name.equals("transponder")) {
                            int frequency = 0;
                            String frq = parser.getAttributeValue(null, "centre_frequency").trim();
                            try {
                                // Integer division by one million: "474000000" gives 474, and
                                // anything under 1000000 gives 0. A value too large for an int
                                // fails to parse and leaves frequency at 0.
                                frequency = Integer.parseInt(frq) / 1000000;
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            int channel = 0;
                            String chnl = parser.getAttributeValue(null, "channel").trim();
                            try {
                                channel = Integer.parseInt(chnl);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            // Unlike frequency and channel, a non-numeric bandwidth is not caught
                            // here; the exception reaches the outer catch and ends the whole
                            // parse.
                            String sBandwidth = parser.getAttributeValue(null, "bandwidth").trim();
                            int bandwidth = Integer.parseInt(sBandwidth);
                            String type = parser.getAttributeValue(null, "type").trim();
                            // Entries whose frequency or channel came out as 0, from a failed
                            // parse or a small frequency, are dropped rather than stored.
                            if (frequency > 0 && channel > 0) {
                                Multiplex multiplex = new Multiplex(frequency, channel, bandwidth, type);
                                transponders.add(multiplex);
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (name.equals("terrestrial")) {
                            // The next terrestrial start tag allocates a new list instead of
                            // clearing this one, so the band's list is not touched afterwards.
                            if (band != null) band.setTransponders(transponders);
                            result.add(band);
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            // Any exception stops the walk; bands already closed stay in result and are still
            // delivered below.
            e.printStackTrace();
        }

        if (!result.isEmpty()) listener.onParsed(result);
    }

    @Override
    void parseBandsOnly(XmlPullParser parser) {
        ArrayList<BaseBand> result = new ArrayList<>();
        TerrestrialBand band = null;
        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (name.equals("terrestrial")) {
                            String bandName = parser.getAttributeValue(null, "name");
                            if (bandName == null) bandName = "EmptyName";
                            // Transponder elements are ignored here, so these bands come back
                            // without a transponder list set.
                            band = new TerrestrialBand(bandName);

                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (name.equals("terrestrial") && band != null) result.add(band);
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!result.isEmpty()) listener.onParsed(result);
    }
}
