/*
 * Reads cable band definitions from XML into Cable objects, each holding the CableTransponder
 * entries nested in it. A parser built from a File is filled by fetchXML, which opens the file
 * with a new pull parser; one built from a ready XmlPullParser is filled by fetchXMLfromResources.
 * Both turn off namespace processing and hand the parser to parseXMLAndStoreIt, which appends each
 * finished cable to the list the caller passed in.
 */
package com.eltenex.parsers;

import com.eltenex.base.Cable;
import com.eltenex.base.CableTransponder;
import com.eltenex.base.TerrestrialBand;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CablesXmlParser {

    final String TAG = "TerrestrialXmlParser";

    private File xmlInputFile;
    private CablesXmlParserListener listener;
    /**
     * Starts true and is set to false only when a parse reaches the end of the document without an
     * exception.
     */
    public volatile boolean parsingComplete = true;
    private XmlPullParser myparser = null;

    public CablesXmlParser(File xmlfile) {
        this.xmlInputFile = xmlfile;
    }

    public CablesXmlParser(XmlPullParser parser) {
        this.myparser = parser;
    }

    public void setTerrXmlParserListener(CablesXmlParserListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the current cable and its transponder list from a cable start tag to its end tag,
     * where the list is attached and the cable is added to bands. Any exception, such as a missing
     * transponder attribute or a non-numeric flags value, stops the walk, and cables already added
     * stay in bands.
     */
    private void parseXMLAndStoreIt(XmlPullParser parser, ArrayList<Cable> bands) {
        try {
            ArrayList<CableTransponder> tpList = null;
            int eventType = parser.getEventType();
            Cable band = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (name.equals("cable")) {
                            // {name, flags}
                            String tmpname = parser.getAttributeValue(null, "name");
                            if (tmpname == null) {tmpname = "EmptyName";}
                            String tmpValue = parser.getAttributeValue(null, "flags");
                            int tmpflags = 0;
                            if (tmpValue != null) {tmpflags = Integer.parseInt(tmpValue);}
                            band = new Cable(tmpname, tmpflags);
                            tpList = new ArrayList<>();
                        }


                        if (name.equals("transponder")) {
                            // {frequency, symbol_rate, fec_inner, modulation}
                            int tmp_freq = Math.round(Integer.parseInt(parser.getAttributeValue(null, "frequency").trim()) / 1000 / 1000.0F);
                            // Integer division, so 6875000 becomes 6875 and any remainder under
                            // 1000 is dropped.
                            int tmp_sr = Integer.parseInt(parser.getAttributeValue(null, "symbol_rate").trim()) / 1000;
                            int tmp_fec = Integer.parseInt(parser.getAttributeValue(null, "fec_inner").trim());
                            int tmp_modulation = Integer.parseInt(parser.getAttributeValue(null, "modulation").trim());


                            CableTransponder transponder = new CableTransponder(tmp_freq, tmp_sr, tmp_fec, tmp_modulation);

                            // A transponder that comes before any cable tag has no list and is
                            // dropped.
                            if (tpList != null) {
                                tpList.add(transponder);
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        if (name.equals("cable")) {
                            if (band != null) {
                                band.setTransponders(tpList);
                            }

                            bands.add(band);
                        }
                        break;
                }
                eventType = parser.next();
            }
            parsingComplete = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs the File constructor; passing null as the encoding leaves the parser to detect it from
     * the stream.
     */
    public void fetchXML(ArrayList<Cable> bands) {
        try {
            FileInputStream is = new FileInputStream(xmlInputFile);
            BufferedInputStream bis = new BufferedInputStream(is);
            myparser = XmlPullParserFactory.newInstance().newPullParser();
            myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            myparser.setInput(bis, null);
            parseXMLAndStoreIt(myparser, bands);
            bis.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs the XmlPullParser constructor; if the namespace feature cannot be set, the error is
     * printed and parsing still goes ahead.
     */
    public void fetchXMLfromResources(ArrayList<Cable> bands) {

        try {
            myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        parseXMLAndStoreIt(myparser, bands);

    }

    public interface CablesXmlParserListener {
        void onTerrestralParsed(ArrayList<TerrestrialBand> bands);
    }

}
