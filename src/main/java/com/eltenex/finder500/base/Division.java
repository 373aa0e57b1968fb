/*
 * Holds one labelled value of any Comparable type, a side (LEFT, RIGHT or NONE) parsed from text,
 * and a float relative value that starts at zero and is set by callers. Divisions sort by their
 * underlying value.
 */
package com.eltenex.finder500.base;

import java.util.Locale;

public class Division <T extends Comparable> implements Comparable <Division>{
    private String label;
    private T value;
    DivPosition position;
    private float relativeValue;

    public enum DivPosition {
        LEFT,
        RIGHT,
        NONE,
    }

    public Division(T value,String position){
        this.value = value;
        // Matching ignores case and surrounding spaces, so " left " gives LEFT. Any other text
        // gives NONE, and a null position throws NullPointerException.
        switch (position.toUpperCase().trim()){
            case "LEFT":
                this.position = DivPosition.LEFT;
                break;
            case "RIGHT":
                this.position = DivPosition.RIGHT;
                break;
            default:
                this.position = DivPosition.NONE;
                break;
        }
        // The default label is the value's text parsed as a float and rounded to no decimals in US
        // format, so 12.6 gives "13". A value whose toString is not numeric throws
        // NumberFormatException here.
        this.label =String.format(Locale.US,"%.0f",Float.parseFloat(value.toString()));
        relativeValue = 0;
    }

    public T getValue() {
        return value;
    }

    public DivPosition getPosition() {
        return position;
    }

    public float getRelativeValue() {
        return relativeValue;
    }

    public void setRelativeValue(float relativeValue) {
        this.relativeValue = relativeValue;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public int compareTo(Division o) {
        return this.value.compareTo(o.getValue());
    }
}
