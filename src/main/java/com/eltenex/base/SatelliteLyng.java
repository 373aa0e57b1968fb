/*
 * Extends Satellite with a changeable selection flag and a fixed link, so one object can be ticked
 * and unticked in a list while its link stays the one it was built with.
 */
package com.eltenex.base;

/**
 * A satellite from the downloaded list: position and name, the link of its transponder list and
 * whether the user selected it for loading.
 */
public class SatelliteLyng extends Satellite {
    private boolean selected;
    private final String lyngsat_href;

    /**
     * pos is the position text, e.g. "13.0E" or "30.0°W".
     */
    public SatelliteLyng(boolean selected, String pos, String name, String href) {
        super(name, pos);
        this.selected = selected;
        this.lyngsat_href = href;
    }

    /**
     * extra is passed empty by every caller and is not used.
     */
    public SatelliteLyng(boolean selected, String pos, String name, String link, String extra) {
        // Delegates to the four-argument constructor, so both build the same object.
        this(selected, pos, name, link);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getLyngsat_href() {
        return lyngsat_href;
    }
}
