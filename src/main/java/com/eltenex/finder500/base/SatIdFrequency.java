/*
 * Pairs a fixed frequency with a state that can be changed in place, so a mark can go from 101 to
 * 104 without being recreated.
 */
package com.eltenex.finder500.base;

/**
 * One Sat ID frequency mark of the spectrum view: the frequency (MHz) and its state code
 * (101 carrier, 102 demodulated, 103 no carrier, 104 was 101, 105 was 102).
 */
public class SatIdFrequency {
    private final float frequency;
    private int state;

    public SatIdFrequency(float frequency, int state) {
        this.frequency = frequency;
        this.state = state;
    }

    public float getFrequency() {
        return frequency;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
