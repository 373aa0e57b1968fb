/*
 * Reads the bundled wireless XML resource into WirelessBand objects, each holding the
 * WirelessTransponder entries of its band element. parseXml opens a band and a fresh transponder
 * list at each band start tag and adds a transponder for every transponder tag. At the band end
 * tag it attaches the list, and at the end it passes the collected bands to listener.onParsed when
 * there are any.
 */
package com.eltenex.parsers;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.eltenex.R;
import com.eltenex.base.BaseBand;
import com.eltenex.base.BaseTransponder;
import com.eltenex.base.WirelessBand;
import com.eltenex.base.WirelessTransponder;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class WirelessXmlParser extends BaseXmlParser<BaseBand> {

    public WirelessXmlParser(Context context) {
        super();
        setParser(context.getResources().getXml(R.xml.wireless));
        setXmlFilename("wireless.xml");
    }
    @Override
    void parseXml(@NonNull XmlPullParser parser) {
        WirelessBand band = null;
        ArrayList<BaseBand> result = new ArrayList<>();
        ArrayList<BaseTransponder> transponders = null;

        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                // Logs every pull event type, so a large file produces one debug line per event.
                Log.d(TAG, "event=" + eventType);
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (name.equals("band")) {
                            String bandName = parser.getAttributeValue(null, "name");
                            if (bandName == null) bandName = "EmptyName";
                            band = new WirelessBand(bandName);
                            transponders = new ArrayList<>();
                        }
                        if (name.equals("transponder")) {
                            String sFreq = parser.getAttributeValue(null, "centre_frequency").trim();
                            // Frequency is taken as written, without the division by one million
                            // the terrestrial parser applies; any attribute here that fails to
                            // parse ends the whole parse via the outer catch.
                            int frequency = Integer.parseInt(sFreq);
                            String transponderName = parser.getAttributeValue(null, "name").trim();
                            String sBandwidth = parser.getAttributeValue(null, "bandwidth").trim();
                            int bandwidth = Integer.parseInt(sBandwidth);
                            WirelessTransponder transponder = new WirelessTransponder(frequency, transponderName, bandwidth);
                            transponders.add(transponder);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (name.equals("band")) {
                            if (band != null) band.setTransponders(transponders);
                            result.add(band);
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            // Bands closed before the failure are still delivered.
            e.printStackTrace();
        }

        if (!result.isEmpty()) listener.onParsed(result);
    }
}
