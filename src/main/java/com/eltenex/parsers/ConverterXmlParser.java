/*
 * Parses converter definitions from XML and sorts them into one Converters group per
 * Converter.Type. It passes the non-empty groups to the listener. After setRestrictions, only
 * converters with the matching working mode are kept, and of those only the ones that contain the
 * transponder frequency or are of DIRECT type.
 */
package com.eltenex.parsers;

import android.content.Context;

import com.eltenex.R;
import com.eltenex.base.BaseTransponder;
import com.eltenex.finder500.base.Converter;
import com.eltenex.finder500.base.Converters;
import com.eltenex.finder500.interfaces.Constants;

import java.util.ArrayList;
import java.util.ListIterator;

import org.xmlpull.v1.XmlPullParser;

public class ConverterXmlParser extends BaseXmlParser<Converters> {

    /**
     * -1 means no filtering; otherwise it holds the WorkMode ordinal set by setRestrictions.
     */
    private int restrictMode = -1;
    private BaseTransponder transponder = null;

    public ConverterXmlParser(Context context) {
        super();
        setParser(context.getResources().getXml(R.xml.converters));
        setXmlFilename("converters.xml");
    }

    @Override
    void parseXml(XmlPullParser parser) {
        // Groups follow the declaration order of Converter.Type, and the delivered list keeps that
        // order after empty groups are dropped.
        ArrayList<Converters> list = prepareConverters();
        try {
            int eventType = parser.getEventType();


            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();

                if (eventType == XmlPullParser.START_TAG) {

                        if (name.equals("converter")) {
                            /* {mode of working} input
                               {lowfreq, highfreq} input
                               {min_if, max_if} output
                               {title, subtitle} info
                            */
                            int mode = 0;
                            // A missing or non-numeric mode attribute leaves mode at 0; the empty
                            // catch also absorbs the exception that trim throws on a missing
                            // attribute.
                            try {
                                String tmp = parser.getAttributeValue(null, "mode").trim();
                                mode = Integer.parseInt(tmp);
                            } catch (Exception e) {}

                            // lowfreq, highfreq, title and subtitle are required: a missing or bad
                            // value throws to the outer catch, which ends the walk but still
                            // delivers the groups filled so far.
                            int lowfreq = Integer.parseInt(parser.getAttributeValue(null, "lowfreq").trim());
                            int highfreq = Integer.parseInt(parser.getAttributeValue(null, "highfreq").trim());

                            // The last decimal digit of mode picks the defaults: mode 0 or 10
                            // gives 950 and 2150, while mode 1 or 21 gives 0 and 0; a parseable
                            // min_if or max_if attribute overrides either, and an unparseable one
                            // keeps the default.
                            int min_if = mode % 10 == 0 ? 950 : 0;
                            String tmp_min_if = parser.getAttributeValue(null, "min_if");
                            if (tmp_min_if != null) {
                                try {
                                    min_if = Integer.parseInt(tmp_min_if.trim());
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }

                            }
                            int max_if = mode % 10 == 0 ? 2150 : 0;
                            String tmp_max_if = parser.getAttributeValue(null, "max_if");
                            if (tmp_max_if != null) {
                                try {
                                    max_if = Integer.parseInt(tmp_max_if.trim());
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }

                            String title = parser.getAttributeValue(null, "title").trim();
                            String subtitle = parser.getAttributeValue(null, "subtitle").trim();
                            Converter cnv = new Converter(lowfreq, highfreq, min_if, max_if, title, subtitle, mode);

                            boolean accept = true;

                            if (restrictMode != -1) {
                                // transponder must be non-null whenever a converter's mode
                                // matches, because its frequency is read before the DIRECT check.
                                accept = cnv.getWorkingMode() == restrictMode
                                        && (cnv.isContain(transponder.getFrequency())
                                        || cnv.getType() == Converter.Type.DIRECT);
                            }

                            if (accept) {
                                Converter.Type type = cnv.getType();

                                // Each accepted converter goes into the group created for its
                                // type.
                                for (Converters converters : list) {
                                    if (converters.getType() == type) {
                                        converters.add(cnv);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                eventType = parser.next();
                }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ListIterator<Converters> iterator = list.listIterator();
        while (iterator.hasNext()) {
            if(iterator.next().isEmpty()) iterator.remove();
        }
        // No callback happens when every group is empty; otherwise the listener must already be
        // set.
        if (!list.isEmpty()) listener.onParsed(list);

    }

    private ArrayList<Converters> prepareConverters() {
        Converter.Type[] types = Converter.Type.values();
        ArrayList<Converters> converters = new ArrayList<>();
        for (Converter.Type type: types) {
            converters.add(new Converters(type));
        }
        return converters;
    }

    /**
     * Call before fetchXml; the filter stays in force for every later parse on this instance.
     */
    public void setRestrictions(Constants.WorkMode workMode, BaseTransponder transponder){
        restrictMode = workMode.ordinal();
        this.transponder = transponder;
    }
}
