/*
 * Turns the averaged spectrum held by a SpectrumInfo into a signal-to-noise figure and
 * gain-flatness figures, mapping frequencies to bin indices with the span reported by a BasePort.
 * setBasePort and updateFrequencies must run before calcSignalNoiseValue, because bin positions
 * depend on minFrequency and stripWidth. calcSignalNoiseValue averages the bins under the signal
 * band, takes the lowest bins on each side as noise, converts both to levels against the reference
 * level and stores their difference in miSN. calcGainRipple scans all averaged bins for minimum,
 * maximum, mean and the steepest change across a seven-bin window.
 */
package com.eltenex.finder500.base;

import com.eltenex.finder500.base.measures.FloatMeasureItem;
import com.eltenex.finder500.base.ports.BasePort;
import com.eltenex.finder500.interfaces.Constants;

import java.util.List;

public class SpectrumCalculator
{
    private BasePort    basePort;
    private int         minFrequency;
    private int         maxFrequency;
    private float       stripWidth;
    private int         refLevel;
    /**
     * signalBandWidth and noiseBandWidth are half-widths applied on each side of the centre
     * frequency, so each band spans twice its value.
     */
    private float       signalBandWidth; private float signalAvg;
    private float       noiseBandWidth; private float       noiseRollof;
    private float       noiseMin;
    private FloatMeasureItem miSN;
    private SpectrumInfo spectrumInfo;
    private float           gainFbMin; private float     gainFbMax;
    /**
     * The max28 indices bound the seven-bin window with the largest level difference; getMax28Left
     * and getMax28Right read the current averaged levels at these indices, not the values seen
     * when the window was found.
     */
    private float           avgFBLevel; private int        max28GainLeftIndex; private int max28GainRightIndex; 
    /**
     * miSN is configured once here with mma 5 and accuracy 1; each later calculation only sets its
     * value or marks it invalid.
     */
    SpectrumCalculator(SpectrumInfo info)
    {
        spectrumInfo = info;
        miSN = new FloatMeasureItem();
        miSN.setMma(5);
        miSN.setAccuracy(1);
    }

    public float getNoiseBandWidth()
    {
        return noiseBandWidth;
    }

    public float getSignalBandWidth()
    {
        return signalBandWidth;
    }

    public float getNoiseMin()
    {
        return noiseMin;
    }

    public float getSignalAvg()
    {
        return signalAvg;
    }

    void setNoiseRollof(float v)
    {
        noiseRollof = v;
    }

    public int getMinFrequency()
    {
        return minFrequency;
    }

    public int getMaxFrequency()
    {
        return maxFrequency;
    }

    public float getStripWidth()
    {
        return stripWidth;
    }

    void setBasePort(BasePort p)
    {
        basePort = p;
    }

    void updateFrequencies()
    {
        minFrequency = basePort.getSpanFrameBegin();
        maxFrequency = minFrequency + basePort.getSpan();
        // Width of one bin in frequency units: a span of 300 over 300 bins gives 1 per bin. A zero
        // span gives a zero strip width, which getFrequencyPosition divides by.
        stripWidth = Math.abs(maxFrequency - minFrequency) / (float)(spectrumInfo.getSize());
    }

    void calcSignalNoiseValue(float freq)
    {
        int iSignalLeft, iSignalRight;
        int iNoiseLeft, iNoiseRight;
        //содержимое буферов == уровни на экране на данный момент
        List<Float> bufLevel = spectrumInfo.getAvgLevels();
        float signalAvgSum;
        // A zero transponder bandwidth leaves no band to measure, so the result is invalid and the
        // averages are cleared; noiseBandWidth keeps its previous value in that case.
        signalBandWidth = basePort.getTransponder().getBandwidthMhz() * Constants.SIGNAL_ROLLOF / 2;
        if (signalBandWidth == 0) {
            miSN.setValid(false);
            signalAvg = 0;
            noiseMin = 0;
            return;
        }
        iSignalLeft = Math.round(getFrequencyPosition(freq - signalBandWidth));
        iSignalRight = Math.round(getFrequencyPosition(freq + signalBandWidth));
        noiseBandWidth = basePort.getTransponder().getBandwidthMhz() * noiseRollof / 2;
        iNoiseLeft = Math.round(getFrequencyPosition(freq - noiseBandWidth));
        // The extra bin widens the right noise edge by one position before it is clamped to the
        // last bin.
        iNoiseRight = Math.round(getFrequencyPosition(freq + noiseBandWidth) + 1);
        iNoiseLeft = Math.max(iNoiseLeft, 0);
        iNoiseRight = Math.min(iNoiseRight, spectrumInfo.getSize() - 1);
        // If the centre falls outside the bins the result is invalid, while signalAvg and noiseMin
        // keep their previous values.
        int iCenter = Math.round(getFrequencyPosition(freq));
        if ((iCenter < 0) || (iCenter >= spectrumInfo.getSize())) {
            miSN.setValid(false);
            return;
        }
        // Signal averaging then starts at the centre bin, and with iNoiseLeft equal to iSignalLeft
        // the left noise loop runs zero times.
        if (iSignalLeft < 0) {
            //для обрезанных слева каналов
            iNoiseLeft = iSignalLeft = iCenter;
        }
        if (iSignalRight >= spectrumInfo.getSize()) {
            //для обрезанных справа каналов
            iSignalRight = iCenter;
            iNoiseRight = iCenter;
        }
        // Equal edges mean a single bin, which also avoids dividing by zero. Otherwise the range
        // is half-open: left 10 and right 14 average bins 10 to 13 over 4.
        if (iSignalLeft == iSignalRight)
            signalAvg = bufLevel.get(iSignalLeft);
        else {
            signalAvgSum = 0;
            //суммируем мощность на участке сигнала
            for (int i = iSignalLeft; i < iSignalRight; i++) {
                signalAvgSum += bufLevel.get(i);
            }
            signalAvg = signalAvgSum / (iSignalRight - iSignalLeft);
        }
        // Signal and noise are both converted to levels, so the stored value is a difference of
        // levels, not of normalized bin values.
        float signalLevel = spectrumValueToLevel(signalAvg);
        //минимум шума посчитать
        float noiseLeftMin = Float.MAX_VALUE;
        float noiseRightMin = Float.MAX_VALUE;
        for (int i = iNoiseLeft; i < iSignalLeft; i++) {
            noiseLeftMin = Math.min(bufLevel.get(i), noiseLeftMin);
        }
        for (int i = iSignalRight; i < iNoiseRight; i++) {
            noiseRightMin = Math.min(bufLevel.get(i), noiseRightMin);
        }
        // The noise floor is the mean of the left and right minima. A channel cut off at one edge
        // has no noise bins on that side and takes the other side's minimum alone; with none on
        // either side there is no noise floor and the value is invalid.
        if (noiseLeftMin == Float.MAX_VALUE) noiseLeftMin = noiseRightMin;
        if (noiseRightMin == Float.MAX_VALUE) noiseRightMin = noiseLeftMin;
        noiseMin = (noiseLeftMin + noiseRightMin) / 2;
        float noiseLevel = spectrumValueToLevel(noiseMin);
        if (noiseMin == Float.MAX_VALUE)
            miSN.setValid(false);
        else
            miSN.setValue((signalLevel - noiseLevel));
    }

    //расчёт изменений в спектре для некоторых измерений
    void calcGainRipple()
    {
        // The local variables shadow the fields and are written back only at the end, so the
        // getters return the previous results until the scan finishes.
        float gainFbMax, avgFbLevel;
        float gainFbMin = Float.MAX_VALUE; gainFbMax = -Float.MAX_VALUE;
        float max28 = -Float.MAX_VALUE;
        float level = 0;
        avgFbLevel = 0;
        List<Float> avgLevels = spectrumInfo.getAvgLevels();
        for (int i = 0; i < avgLevels.size(); i++) {
            // The window is clamped at the edges: for i = 1 it covers bins 0 to 4, and for i = 299
            // of 300 it covers bins 296 to 299.
            int left = Math.max(i - 3, 0);
            int right = Math.min(i + 3, avgLevels.size() - 1);
            level = avgLevels.get(i);
            if (level > gainFbMax) gainFbMax = level;
            if (level < gainFbMin) gainFbMin = level;
            float df = Math.abs(avgLevels.get(right) - avgLevels.get(left));
            if (df > max28) {
                max28GainLeftIndex = left;
                max28GainRightIndex = right;
                max28 = df;
            }
            avgFbLevel += level;
        }
        avgFbLevel = avgFbLevel / avgLevels.size();
        this.gainFbMin = gainFbMin; this.gainFbMax = gainFbMax;
        this.avgFBLevel = avgFbLevel;
    }

    private float spectrumValueToLevel(float v)
    {
        // Maps a normalized bin value to a level: with refLevel 80 and span 40, 1 gives 80, 0
        // gives 40 and 0.5 gives 60.
        return spectrumInfo.getRefLevel() - basePort.getRefLevelSpan() * (1 - v);
    }

    private float getFrequencyPosition(float freq)
    {
        // Fractional bin position of a frequency: with minFrequency 1000 and strip width 2,
        // frequency 1010 gives 5.0; callers round it.
        return (freq - minFrequency) / stripWidth;
    }

    public FloatMeasureItem getMiSN()
    {
        return miSN;
    }

    public float getGainFbMin()
    {
        return gainFbMin;
    }

    public float getGainFbMax()
    {
        return gainFbMax;
    }

    public float getAvgFBLevel()
    {
        return avgFBLevel;
    }

    public int getMax28GainLeftIndex()
    {
        return max28GainLeftIndex;
    }

    public int getMax28GainRightIndex()
    {
        return max28GainRightIndex;
    }

    public float getMax28Left()
    {
        return spectrumInfo.getAvgLevels().get(max28GainLeftIndex);
    }

    public float getMax28Right()
    {
        return spectrumInfo.getAvgLevels().get(max28GainRightIndex);
    }
    
    public void setRefLevel(int v)
    {
        refLevel = v;
    }
}
