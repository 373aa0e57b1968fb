/*
 * Holds a reading shown in scientific notation and maps it to a scale number built from its
 * exponent and mantissa. Unlike the parent, values are stored unclamped and unaveraged, and
 * readings at or past either bound are marked invalid.
 */
package com.eltenex.finder500.base.measures;

import com.eltenex.finder500.base.Division;

import java.util.Locale;

public class FractionalMeasureItem extends FloatMeasureItem {

    @Override
    public float getScaleValue() {
        float result;
        float v = getValue();
        // Example: 2.5e-05 takes the last two characters 05, so 5, and subtracts round((2.5 - 1) *
        // 1.011) / 10 = 0.2, giving 4.8; the exponent's sign is not read.
        String formatted = String.format(Locale.US, "%1.1e", v);

        result = Float.parseFloat(formatted.substring(formatted.length() - 2, formatted.length()));
        result -= Math.round((Float.parseFloat(formatted.substring(0, 3)) - 1) * 1.011f) / 10f;
        return result;
    }

    @Override
    public String valueToString() {
        String str;
        if (isValid()) {
            // Bounds come from the division data via addDivision; in range, "-0" is stripped so
            // 2.5e-05 prints as 2.5e-5.
            if (getScaleValue() < getMinValue()) {
                str = String.format(Locale.US, ">1.0e-%.0f", getMinValue());
            } else if (getScaleValue() > getMaxValue()) {
                str = String.format(Locale.US, "<1.0e-%.0f", getMaxValue());
            } else str = String.format(Locale.US, "%1.1e", getValue()).replace("-0", "-");

        } else {
            str = "-.-";
        }
        return str;
    }

    @Override
    public void addDivision(Float data, String title) {
        Division <Float> division = new Division<>(data, title);
        division.setLabel(String.format("-%s", division.getLabel()));
        super.addDivision(division);
        // Reapplying the new minimum leaves the item invalid, because setValue treats a value at
        // the minimum as out of range.
        setValue(getMinValue());
    }

    @Override
    public void setValue(float newValue) {

        if (newValue <= getMinValue()) {
            valid = false;
            value = newValue;
        } else if (newValue >= getMaxValue()) {
            valid = false;
            value = newValue;
        } else {
            valid = true;
            value = newValue;
        }

        if (listener != null)
            listener.onItemChanged(this);
    }
}
