/*
 * Base for transponders keyed by a frequency in MHz that is never negative. Equality and hashing
 * use only that frequency, isCovered combines it with the bandwidth each subclass reports, and
 * serialize writes the fields as JSON with Gson.
 */
package com.eltenex.base;

import com.google.gson.Gson;

import java.io.Serializable;

public abstract class BaseTransponder implements Serializable {
    private float frequency;

    BaseTransponder() {
        frequency = 0.0f;
    }

    public BaseTransponder(int freq) {
        setFrequency(freq);
    }

    protected void setFrequency(int freq) {
        setFrequency((float) freq);
    }

    public float getFrequency() {
        return frequency;
    }

    public void setFrequency(float frequency) {
        // Negative, zero and NaN inputs all fail the > 0 test and store 0.
        this.frequency = frequency > 0 ? frequency : 0;
    }

    public String serialize() {
        return new Gson().toJson(this);
    }

    public boolean isCovered(float freq) {
        // True when freq lies strictly inside half the bandwidth around this frequency; at 474
        // with 7.5 MHz, 477 is covered (3 < 3.75) but 477.75 is not.
        return Math.abs(getFrequency() - freq) < getBandwidthMhz() / 2;
    }

    public boolean equals(Object o) {

        if (this == o)
            return true;

        if (!(o instanceof BaseTransponder)) {
            return false;
        }

        if (Float.compare(((BaseTransponder) o).frequency, this.frequency) != 0)
            return false;

       return true;

    }

    public int hashCode() {
        // Agrees with equals, which compares only frequency; an unset frequency hashes to 0.
        return (this.frequency != 0) ? Float.floatToIntBits(this.frequency) : 0;
    }


    public abstract float getBandwidthMhz();

    public abstract boolean isEmpty();

    public abstract boolean isSame(BaseTransponder o);

    public abstract void resetSomeParameters();

    public abstract String toInfoString(float tp_frequency, int precision);

    public abstract String toXmlString();

}
