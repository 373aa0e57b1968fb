/*
 * Holds one cable network's name, flags and transponder list; the list is handed out and replaced
 * as a whole, so callers edit the same ArrayList the Cable keeps.
 */
package com.eltenex.base;

import java.util.ArrayList;

/**
 * A cable network with its CableTransponder list, as read by CablesXmlParser.
 */
public class Cable {
    private String name;
    private int flags;
    private ArrayList<CableTransponder> transponders = new ArrayList<>();

    public Cable(String name) {
        this.name = name;
    }

    public Cable(String name, int flags) {
        this(name);
        this.flags = flags;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<CableTransponder> getTransponders() {
        return transponders;
    }

    public void setTransponders(ArrayList<CableTransponder> transponders) {
        this.transponders = transponders;
    }

    /**
     * A list set to null through setTransponders counts as empty instead of throwing.
     */
    public int getTransponderCount() {
        return transponders == null ? 0 : transponders.size();
    }

    @Override
    public String toString() {
        return name;
    }
}
