package com.eltenex.finder500.base.measures;

import com.eltenex.finder500.base.Division;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Holds one float reading kept within [minValue, maxValue] and smoothed over averageCount samples.
 * Every setValue or addDivision reports to the listener.
 */
public class FloatMeasureItem {

    private static final String TAG = FloatMeasureItem.class.getSimpleName();
    FloatMeasureItemListener listener;
    private int averageCount = 1;
    protected float value = 0;
    private ArrayList<Division<Float>> divisions = new ArrayList<>();
    private float maxValue = Float.MAX_VALUE;

    public void setMeasureItemListener(FloatMeasureItemListener listener) {
        this.listener = listener;
    }
    private float minValue = -Float.MAX_VALUE;
    private int accuracy = 1;
    boolean valid = false;

    public interface FloatMeasureItemListener {
        void onItemChanged(FloatMeasureItem item);
    }

    public float getValue() {
        return value;
    }

    public void setValue(float newValue) {
        // The NaN check is needed because comparisons with NaN are false. Without it, NaN would
        // reach the averaging branch and poison every later average. Low or NaN readings become
        // minValue and are invalid; high readings become maxValue and stay valid. -Float.MAX_VALUE
        // is the "no reading" marker (SignalInfo.lostCarrier) also where it is the minimum:
        // averaged as a reading, it would overflow to -Infinity.
        if (newValue < minValue || newValue == -Float.MAX_VALUE || Float.isNaN(newValue)) {
            value = minValue;
            valid = false;
        } else if (newValue > maxValue) {
            value = maxValue;
            valid = true;
        } else {
            // running average over averageCount samples while the previous value is a valid
            // reading; after a reset to minValue the new sample starts afresh
            if (valid && value <= maxValue && value >= minValue) value = (value * (averageCount - 1) + newValue) / averageCount;
            else value = newValue;

            // Example with averageCount 4: value 10 and a new sample of 14 give (10*3+14)/4 = 11.
            valid =true;
        }

        if (listener != null)
            listener.onItemChanged(this);
    }


    /**
     * The base class returns the raw value; subclasses map it to a scale position.
     */
    public float getScaleValue () {
        return value;
    }

    public String valueToString() {
        String str;
        if (isValid()) {
            // A value at maxValue, including a clamped one, is shown as ">max".
            if (value < getMaxValue()) {
                str = String.format(Locale.US, "%." + accuracy + "f", value);
            } else {
                str = String.format(Locale.US, ">%." + accuracy + "f", maxValue);
            }
        } else {
            str = "-.-";
        }

        // This only matches at accuracy 1, e.g. -0.04 formats as "-0.0".
        if (str.equals("-0.0")) str = "0.0";
        return str;
    }

    public float getMinValue() {
        return minValue;
    }

    public void setMinValue(float minValue) {
        this.minValue = minValue;
    }

    public float getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
    }

    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    /**
     * Divisions are emptied, but minValue and maxValue keep the bounds derived from the last
     * divisions.
     */
    public void clear() {
        divisions.clear();
        valid = false;
        value = minValue;
    }

    public ArrayList<Division<Float>> getDivisions() {
        return divisions;
    }

    /**
     * The bounds are re-derived from the largest and smallest division. The current reading is
     * replaced by the new minimum, while the valid flag is left as it was.
     */
    public void addDivision(Division<Float> division) {
        divisions.add(division);
        maxValue = Collections.max(divisions).getValue();
        minValue = value = Collections.min(divisions).getValue();
        if (listener != null)
            listener.onItemChanged(this);
    }

    public void addDivision(Float data, String title) {
        addDivision(new Division<>(data, title));
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Invalidating also drops the reading back to minValue.
     */
    public void setValid(boolean valid) {
        this.valid = valid;
        if (!valid) value = minValue;
    }

    @Override
    public String toString() {
        return "FloatMeasureItem{" +
                "value=" + value +
                ", minValue=" + minValue +
                ", maxValue=" + maxValue +
                ", valid=" + valid +
                '}';
    }

    /**
     * 1 disables smoothing; n gives each new in-range sample a weight of 1/n.
     */
    public void setMma(int mma) {
        this.averageCount = mma;
    }
}
