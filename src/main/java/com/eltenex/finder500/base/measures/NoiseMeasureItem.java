/*
 * Adds a noise margin to a measured value: getLM gives how far the value lies above the margin,
 * and isNoiseOk needs a valid value at or above it.
 */
package com.eltenex.finder500.base.measures;

public class NoiseMeasureItem extends FloatMeasureItem {
    private float noiseMargin = Float.MAX_VALUE;

    public float getNoiseMargin() {
        return noiseMargin;
    }

    public void setNoiseMargin(float noiseMargin) {
        this.noiseMargin = noiseMargin;
    }

    public float getLM() {
        return value - noiseMargin;
    }

    public boolean isNoiseOk() {
        return valid && value >= noiseMargin;
    }

}
