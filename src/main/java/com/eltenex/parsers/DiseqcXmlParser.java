/*
 * Builds a Diseqc for each version element, attaches the name and command of each following port
 * element to the most recent version, and passes the list to the listener.
 */
package com.eltenex.parsers;

import android.content.Context;

import com.eltenex.R;
import com.eltenex.finder500.base.Diseqc;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class DiseqcXmlParser extends BaseXmlParser<Diseqc> {

    public DiseqcXmlParser(Context context) {
        super();
        setParser(context.getResources().getXml(R.xml.diseqc));
        setXmlFilename("diseqc.xml");
    }

    @Override
    void parseXml(XmlPullParser parser) {
        ArrayList<Diseqc> diseqcs = new ArrayList<>();
        try {
            int eventType = parser.getEventType();

            Diseqc diseqc = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();

                switch (eventType) {
                    case XmlPullParser.START_TAG:

                        // A version is added as soon as its start tag is seen, so an exception
                        // later in the document still leaves it in the delivered list, with the
                        // ports read so far.
                        if (name.equals("version")) {
                            diseqc = new Diseqc(parser.getAttributeValue(null, "name"));
                            diseqcs.add(diseqc);
                        }

                        if (name.equals("port")) {
                            String name_port = parser.getAttributeValue(null, "name");
                            String command = parser.getAttributeValue(null, "command");
                            // Ports that appear before any version are dropped.
                            if(diseqc != null) diseqc.addPort(name_port, command);
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The listener is called only for a non-empty list and must be set by then.
        if (!diseqcs.isEmpty()) listener.onParsed(diseqcs);

    }
}
