/*
 * Holds a named band and its transponder list, which subclasses render to XML through toXmlString;
 * getSize and getTransponders work on that same list object.
 */
package com.eltenex.base;

import java.util.ArrayList;

public abstract class BaseBand {
    private String name;
    private ArrayList<BaseTransponder> transponders;

    private BaseBand() {
        transponders = new ArrayList<>();
    }

    /**
     * Package-private, so only subclasses in this package can chain to it; this() runs first so
     * the list exists before the name is set.
     */
    BaseBand(String sName) {
        this();
        name = sName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<BaseTransponder> getTransponders() {
        return transponders;
    }

    public void setTransponders(ArrayList<BaseTransponder> transponders) {
        this.transponders = transponders;
    }

    public int getSize() {
        return transponders.size();
    }

    @Override
    public String toString() {
        return getName();
    }

    public abstract String toXmlString();
}
