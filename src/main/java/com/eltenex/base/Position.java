package com.eltenex.base;

/**
 * Stores the position in tenths of a degree, with west as negative. For example, 130 prints as
 * "13.0E" and -50 as "5.0W".
 */
class Position {
    private int position;

    public Position(int satPosition) {
        setPosition(satPosition);
    }

    public Position(String positionEW) {
        setPosition(positionEW);
    }

    public int getPosition() {
        return position;
    }

    @Override
    public String toString() {
        String s = (Math.abs(position / 10) + "." + Math.abs(position % 10));
        s += (position < 0) ? "W" : "E";
        return s;
    }

    public void setPosition(int position) {
        // The remainder keeps the sign, so 1900 becomes 100 and -1900 becomes -100.
        this.position = (position % 1800);
    }

    public void setPosition(String position) {
        String s = null;
        try {
            // Keeps one digit after the first dot, so "13.05E" is read as 13.0 and stored as 130;
            // with no dot the leading digits are the whole degrees, so "13E" is stored as 130.
            s = position.contains(".") ? position.substring(0, position.indexOf(".") + 2)
                    : position.replaceAll("\\D.*", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.position = (int) (Float.parseFloat(s) * 10);
        // Any W anywhere in the string makes the position negative.
        if (position.contains("W"))
            this.position = -this.position;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Position && ((Position) o).position == position;
    }

    @Override
    public int hashCode() {
        return position;
    }
}
