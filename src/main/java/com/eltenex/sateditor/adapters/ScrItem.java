/*
 * Holds an scr number and a frequency as a fixed pair, compared by both fields and turned into
 * JSON with Gson.
 */
package com.eltenex.sateditor.adapters;

import com.google.gson.Gson;

import java.io.Serializable;

public class ScrItem implements Serializable {

    private int scr , frequency;

    public ScrItem(int scr, int frequency) {
        this.scr = scr;
        this.frequency = frequency;
    }


    public int getScr() {
        return scr;
    }

    public int getFrequency() {
        return frequency;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ScrItem)) return false;

        ScrItem item = (ScrItem)o;

        if (getScr() != item.getScr()) return false;
        if (getFrequency() != item.getFrequency()) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines both fields as 31 * scr + frequency, so scr 1 with frequency 1210 hashes to
        // 1241, which agrees with equals.
        int result = getScr();
        result = 31 * result + getFrequency();
        return result;
    }

    public String serialize() {
        Gson mapper = new Gson();
        return mapper.toJson(this);
    }

}
