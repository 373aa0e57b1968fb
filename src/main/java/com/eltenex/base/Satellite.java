/*
 * Represents a satellite band located by an orbital position in tenths of a degree, negative for
 * west. Position does the parsing and printing of that value, and the transponders are rendered
 * inside a single sat XML element. Equality depends on position alone.
 */
package com.eltenex.base;

import java.util.Comparator;
import java.util.Locale;

public class Satellite extends BaseBand {

    private Position position;

    public Satellite() {
        super("");
        position = new Position(0);
    }

    public Satellite(String name, int satPosition) {
        super(name);
        position = new Position(satPosition);
    }

    public Satellite(String name, String positionEW) {
        super(name);
        position = new Position(positionEW);
    }

    public void setPosition(int position) {
        this.position.setPosition(position);
    }

    public int getPosition() {
        return position.getPosition();
    }

    public void setPosition(String position) {
        this.position.setPosition(position);
    }

    public String getPositionEW() {
        return position.toString();
    }

    @Override
    public String toString() {
        // Position 130 prints as "13.0E", followed by the name.
        return position + " " + getName();
    }

    @Override
    public String toXmlString() {
        String s = "";
        // A satellite with no transponders produces an empty string rather than an empty element.
        if (getSize() > 0) {
            s += String.format(Locale.getDefault(), "\t<sat name=\"%s\" position=\"%s\">\n",
                    this.getName(),
                    this.position.getPosition());
            for (BaseTransponder tr : getTransponders()) {
                s += tr.toXmlString();
            }
            s += "\t</sat>\n";
        }
        return s;
    }


    @Override
    public boolean equals(Object o) {
        // self check
        if (this == o)
            return true;
        // null check
        if (o == null || getClass() != o.getClass())
            return false;

        Satellite satellite = (Satellite) o;

        // Name and transponders are not compared, so two satellites at the same position are
        // equal.
        return (this.position != null) ? this.position.equals(satellite.position)
                : satellite.position == null;

    }

    /**
     * A non-static inner class, so creating one needs an enclosing Satellite.
     */
    class SortByPolarFreq implements Comparator<BaseTransponder> {
        @Override
        public int compare(BaseTransponder o1, BaseTransponder o2) {
            return rankOf(o1) - rankOf(o2);
        }

        private int rankOf(BaseTransponder o) {
            int rank = 0;
            if (o instanceof Transponder) {
                Transponder tr = (Transponder) o;
                // Frequency is truncated to int, and H or L adds 100000; V at 11000 ranks 11000
                // and H at 10800 ranks 110800, so V and R sort first. Other subtypes rank 0.
                rank = (int) (tr.getFrequency() + (tr.getPolarization().isvHigh()?100000:0));
            }
            return rank;
        }


    }
}
