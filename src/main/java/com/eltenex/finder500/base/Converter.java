/*
 * Describes one frequency converter by a low and a high frequency plus an input range, classifies
 * it into a Type from those numbers, and derives from the type the frequency range it covers and
 * which of the two values applies to a given frequency. Both constructors call detectType, which
 * fixes type and reverse and strips the tens digit from workingMode. The setters change
 * frequencies without reclassifying. Equality and hashing use only title, subtitle and
 * workingMode, and serialize writes the fields as JSON through Gson.
 */
package com.eltenex.finder500.base;

import android.util.Log;

import com.google.gson.Gson;

import java.io.Serializable;

public class Converter implements Serializable {
    private int lowFreq;
    private int highFreq;
    private int minIf;
    private int maxIf;
    private String title;
    private String subtitle;
    private int workingMode;
    private Type type = Type.DIRECT;
    private boolean reverse;

    private Converter(int lowFreq, int highFreq, int minIf, int maxIf, int workingMode)
    {
        this.lowFreq = lowFreq;
        this.highFreq = highFreq;
        this.minIf = minIf;
        this.maxIf = maxIf;
        this.title = "";
        this.subtitle = "";
        this.workingMode = workingMode;
        detectType();
    }


    public Converter(int lowFreq, int highFreq, int minIf, int maxIf, String title, String subtitle, int workingMode) {
        this.lowFreq = lowFreq;
        this.highFreq = highFreq;
        this.minIf = minIf;
        this.maxIf = maxIf;
        this.title = title;
        this.subtitle = subtitle;
        this.workingMode = workingMode;
        detectType();
    }

    public static Converter createBandDescriptor(int lowFreq, int highFreq, int minIf, int maxIf, int workingMode) {
        return new Converter(lowFreq, highFreq, minIf, maxIf, workingMode);
    }

    // getters & setters
    public int getLowFreq() {
        return lowFreq;
    }

    public void setLowFreq(int lowFreq) {
        this.lowFreq = lowFreq;
    }

    public int getHighFreq() {
        return highFreq;
    }

    public void setHighFreq(int highFreq) {
        this.highFreq = highFreq;
    }

    public int getMinIf() {
        return minIf;
    }

    public int getMaxIf() {
        return maxIf;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getWorkingMode() {
        return workingMode;
    }

    public String getSubtitle() {
        return subtitle;
    }

    /**
     * type is null only if an instance was filled without a constructor running, such as from JSON
     * without that field. DIRECT is then returned.
     */
    public Type getType() {
        if (type == null)
            return Type.DIRECT;
        return type;
    }

    /**
     * Classification uses lowFreq first. 0 gives DIRECT. Any other value below 4000 gives SI_S.
     * 5150 gives UN_C if highFreq is set, else SI_C. 9750 with minIf 950 (sum 10700 < 18000) gives
     * UN_KU if highFreq is set, else SI_KU. A sum of 18000 or more gives SI_KA.
     */
    private void detectType() {
        if (lowFreq < 4000)
            type = (lowFreq == 0) ? Type.DIRECT : Type.SI_S;
        else if (lowFreq < 7000)
            type = (highFreq > 0) ?  Type.UN_C  : Type.SI_C;
        else if (lowFreq + minIf < 18000)
            type = (highFreq == 0) ? Type.SI_KU :Type.UN_KU;
        else
            type = Type.SI_KA;
        // reverse is never cleared here. For example, workingMode 12 sets reverse and leaves
        // workingMode 2.
        if (type == Type.UN_C || type == Type.SI_C || type == Type.SI_S || workingMode >= 10)
            reverse = true;
        workingMode %= 10;
    }

    public boolean isContain(float sat) {
        return (getMinFreq() <= sat) && (sat <= getMaxFreq());
    }

    public int detectLof(float satFreq) {
        int lof;
        switch (getType()) {
            case UN_KU:
                // Only the two universal types switch to highFreq above the split point. Every
                // other type uses lowFreq.
                lof = isHighBand(satFreq) ? highFreq : lowFreq;
                break;
            case UN_C:
                lof = isHighBand(satFreq) ? highFreq : lowFreq;
                break;
            default:
                lof = getLowFreq();
                break;
        }
        return lof;
    }

    public boolean isHighBand(float sat) {
        // Integer math rounds the midpoint down to a multiple of 100. For example, min 10700 and
        // max 12750 give 23450 / 200 × 100 = 11700, so 11701 and above count as high band.
        return sat > (getMaxFreq() + getMinFreq()) / 200 * 100;
    }

    public int getMinFreq() {
        int min;
        try {
            switch (getType()) {
                case UN_KU:
                    min = lowFreq + minIf;
                    break;
                case UN_C:
                    // For UN_C with low 5150, high 5750 and IF 950..2150, this gives min 3600, and
                    // getMaxFreq gives 5150 − 950 = 4200.
                    min = highFreq - maxIf;
                    break;
                case SI_KU:
                case SI_KA:
                    // Reversed types subtract the input range from lowFreq, so the higher IF maps
                    // to the lower frequency.
                    min = reverse ? lowFreq - maxIf : lowFreq + minIf;
                    break;
                case SI_S:
                case SI_C:
                    min = lowFreq - maxIf;
                    break;
                case DIRECT:
                case UNICABLE:
                default:
                    min = minIf;
                    break;
            }
        } catch (Exception e) {
            Log.d("Converter", "getMinFreq: " + type);
            e.printStackTrace();
            min = minIf;
        }
        return min;
    }

    public int getMaxFreq() {
        int max;
        try {
            switch (getType()) {
                case UN_KU:
                    // highFreq may be set to 0 by setHighFreq after classification, and lowFreq is
                    // then used instead.
                    max = (highFreq == 0 ? lowFreq : highFreq) + maxIf;
                    break;
                case SI_KU:
                case SI_KA:
                    max = reverse ? lowFreq - minIf : lowFreq + maxIf;
                    break;
                case UN_C:
                case SI_S:
                case SI_C:
                    max = lowFreq - minIf;
                    break;
                case UNICABLE:
                case DIRECT:
                default:
                    max = maxIf;
                    break;
            }
        } catch (Exception e) {
            Log.d("Converter", "getMinFreq: " + type);
            e.printStackTrace();
            max = maxIf;
        }
        return max;
    }

    public boolean isReverse() {
        return reverse;
    }

    public String serialize() {
        return new Gson().toJson(this);
    }

    /**
     * Frequencies and type are ignored here: converters with equal title, subtitle and reduced
     * workingMode are equal, which matches hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Converter converter = (Converter) o;

        if (workingMode != converter.workingMode) return false;
        if (!title.equals(converter.title)) return false;
        return subtitle.equals(converter.subtitle);
    }

    @Override
    public int hashCode() {
        int result = title.hashCode();
        result = 31 * result + subtitle.hashCode();
        result = 31 * result + workingMode;
        return result;
    }

    @Override
    public String toString() {
        return "Converter{" +
                "lowFreq=" + lowFreq +
                ", highFreq=" + highFreq +
                ", minIf=" + minIf +
                ", maxIf=" + maxIf +
                ", title='" + title + '\'' +
                ", subtitle='" + subtitle + '\'' +
                ", workingMode=" + workingMode +
                ", type=" + type +
                '}';
    }

    public enum Type
    {
        DIRECT,
        UNICABLE,
        SI_S,
        SI_C,
        UN_C,
        SI_KU,
        UN_KU,
        SI_KA
    }
}
