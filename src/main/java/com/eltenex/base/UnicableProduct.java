/*
 * Describes a unicable device by name, position count, format and a map from channel index to SCR
 * value. Entries arrive through the addScr methods, checkScr can renumber them, and the product
 * leaves as an XML product element or as Gson JSON of its fields.
 */
package com.eltenex.base;

import com.eltenex.sateditor.adapters.ScrItem;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UnicableProduct implements Serializable {
    private String name;
    private int positions;
    private UnicableFormat format;

    private HashMap<Integer, Integer> scrs;

    /**
     * Defaults to one position, EN50494 format and no SCR entries.
     */
    public UnicableProduct(String label) {
        this.name = label;
        this.positions = 1;
        this.format = UnicableFormat.EN50494;
        this.scrs = new HashMap<>();
    }

    public static UnicableProduct createUnicableProduct() {
        return new UnicableProduct("New device");
    }

    public void setFormat(UnicableFormat format) {
        this.format = format;
    }

    public void setPositions(int positions) {
        this.positions = positions;
    }

    public HashMap<Integer, Integer> getScrs() {
        return scrs;
    }

    /**
     * Keys count from 1 over the entries that parse, so "1210,x,1420" gives {1=1210, 2=1420};
     * entries that fail to parse, including ones with spaces, are printed and skipped.
     */
    public void addScr(String str) {
        String[] arr = str.split(",");
        int i = 0;
        for (String s : arr) {
                try {
                    int c = Integer.parseInt(s);
                    scrs.put(++i, c);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
        }
    }



    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }


    public UnicableFormat getFormat() {
        return format;
    }

    public int getPositions() {
        return positions;
    }

    public void addScr(int logicalChannel, int scrChannel) {
        scrs.put(logicalChannel, scrChannel);
    }

    /**
     * The index must be present in the map, since its value is unboxed to int.
     */
    public ScrItem getScrItem(int i) {
        if (scrs!=null) {
            int frequency = scrs.get(i);
            return new ScrItem(i, frequency);
        }
        else {
            return null;
        }
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(),"%s", name);
    }

    public String toXmlString() {
        StringBuilder builder = new StringBuilder();
        // Positions of 0 are left out and a null format drops its attribute.
        builder.append("\t\t<product name=\"").append(name).append('"');
        if (positions != 0)
            builder.append(" positions=\"").append(positions).append('"');

        if (format !=null)
            builder.append(format.toXmlString());

        for (Map.Entry<Integer, Integer> entry : scrs.entrySet() ) {
            builder.append(" scr").append(entry.getKey() + 1) //  x in xml = x + 1 here
                    .append("=\"").append(entry.getValue()).append('"');
        }

        builder.append("/>\n");
        return builder.toString();
    }

    public String serialize() {
        return new Gson().toJson(this);
    }

    /**
     * Keys above 8 decide on their own: an EN50494 product with key 9 still counts as unicable 2.
     */
    public boolean isUnicable2() {
        boolean isUnicable2 = format == UnicableFormat.EN50607
                || format ==  UnicableFormat.JESS
                || format == UnicableFormat.SCD2;

        if (scrs.keySet().size()>0 && Collections.max(scrs.keySet()) > 8) {
            return true;
        } else {
            return isUnicable2;
        }
    }

    /**
     * Shifts every key down by one for non-unicable-2 products, so {1=1210, 2=1420} becomes
     * {0=1210, 1=1420}, which toXmlString writes back as scr1 and scr2; each further call shifts
     * again.
     */
    public void checkScr() {
        if (isUnicable2()) return;

        HashMap<Integer, Integer> correctScr = new HashMap<>();
        for (Map.Entry<Integer, Integer> entry : getScrs().entrySet()) {
             correctScr.put(entry.getKey()-1, entry.getValue());
        }
        scrs = correctScr;
    }
}
