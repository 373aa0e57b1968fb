/*
 * Base for pull parsers that read a bundled XML list but prefer a cached copy of the same file
 * when one exists. A subclass sets a resource parser and a file name in its constructor, and the
 * caller sets a listener before fetching. fetchXml or fetchBandsOnly picks a parser and hands it
 * to parseXml or parseBandsOnly, which build the list and pass it to the listener.
 */
package com.eltenex.parsers;

import com.eltenex.finder500.helpers.XmlResourcesHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class BaseXmlParser<T> {
    /**
     * One helper instance is shared by every parser; for xmlFilename it returns a cached file or
     * null.
     */
    private static final XmlResourcesHelper xmlResHelper = XmlResourcesHelper.getInstance();
    final String TAG = getClass().getSimpleName();

    private String xmlFilename;
    private XmlPullParser parser = null;
    ParserListener<T> listener = null;

    BaseXmlParser() {}

    public void setParserListener(ParserListener<T> listener){
        this.listener = listener;
    }

    void setParser(XmlPullParser parser){
        this.parser = parser;
    }

    public void setXmlFilename(String name){
        xmlFilename = name;
    }

    // return bands and transpoders lists
    public void fetchXml() {

        // A non-null file replaces the resource parser in the parser field with a fresh parser
        // reading that file; otherwise the parser set by the subclass is used as it is.
        File cachedFile = xmlResHelper.getXmlFile(xmlFilename);

        if (cachedFile != null) {
            try {
                FileInputStream is = new FileInputStream(cachedFile);
                BufferedInputStream bis = new BufferedInputStream(is);
                parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setInput(bis, null);
                parseXml(parser);
                bis.close();
            } catch (XmlPullParserException | IOException e) {
                e.printStackTrace();
            }
        } else parseXml(parser);
    }

    // return bands list only
    public void fetchBandsOnly() {

        File cachedFile = xmlResHelper.getXmlFile(xmlFilename);

        if (cachedFile != null) {
            try {
                FileInputStream is = new FileInputStream(cachedFile);
                BufferedInputStream bis = new BufferedInputStream(is);
                parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setInput(bis, null);
                parseBandsOnly(parser);
                bis.close();
            } catch (XmlPullParserException | IOException e) {
                e.printStackTrace();
            }
        } else parseBandsOnly(parser);
    }

    abstract void parseXml(XmlPullParser parser);

    /**
     * Does nothing unless overridden, so fetchBandsOnly on a parser without an override delivers
     * no list.
     */
    void parseBandsOnly(XmlPullParser parser){}

    // Typed by element: BaseBand for the satellite/terrestrial/wireless lists, Diseqc,
    // UnicableManufacturer and Converters for the others.
    public interface ParserListener<T>{
        void onParsed(final ArrayList<T> bands);
    }

}
