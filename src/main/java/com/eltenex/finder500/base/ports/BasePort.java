/*
 * Holds the shared state of a receiver port: its converter, current transponder, power mode, span
 * and span frame, and reports changes to one listener. Subclasses supply the frequency ranges,
 * intermediate-frequency conversion and persistence, which these methods call back into. Restoring
 * calls restoreConverter before setTransponder, so the subclass checks that depend on the
 * converter already see it. getFrequency, setFrequency and the converter getters dereference the
 * transponder and converter directly, so both must be set before they are used.
 */
package com.eltenex.finder500.base.ports;

import android.content.Context;

import com.eltenex.base.BaseBand;
import com.eltenex.base.BaseTransponder;
import com.eltenex.finder500.base.Converter;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.interfaces.Constants;

import java.io.Serializable;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BasePort implements Serializable {

    public interface BasePortListener {
        void onParametersChanged();
        void onTransponderUpdated();
        void onIntermediateFrequencyChanged();
        void onSpanUpdated();
    }

    final String TAG = getClass().getSimpleName();
    static PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
    /**
     * Copy-on-write list, so readers iterate a stable snapshot while setTranspondersList replaces
     * its contents.
     */
    final CopyOnWriteArrayList<BaseTransponder> transpondersList = new CopyOnWriteArrayList<>();
    /**
     * While true, setPowerMode changes the mode without notifying the listener; SatLnb sets it
     * around its own restore steps.
     */
    boolean transponderRestoreMode = false;
    boolean showTransponders;
    private boolean rdaMode;
    private int powerMode = 0;
    BasePortListener listener = null;
    /**
     * Span in the same units as the intermediate-frequency limits; spanFrameBegin is the left edge
     * of that window.
     */
    private int span = 1200;
    private int spanFrameBegin;
    private BaseTransponder transponder = null;
    protected Converter converter = null;

    BasePort() {}

/* ************************************************************************** */
/*                     Public methods                                         */
/* ************************************************************************** */


    public void setPortListener(BasePortListener portListener) {
        this.listener = portListener;
    }

    public Converter.Type getType() {return converter.getType();}

    public float getFrequency() {return transponder.getFrequency();}

    public void setFrequency(float frequency) {
        if (transponder.getFrequency() == frequency) return;
        // Negative frequencies are stored as 0; an unchanged frequency returns early, so the
        // listener is only told about real changes.
        transponder.setFrequency(frequency > 0 ? frequency : 0);
        if (listener != null)
            listener.onIntermediateFrequencyChanged();
    }

    /**
     * intermediate frequency of the current transponder
     * @return value
     */
    public abstract float getIntermediateFreq();

    /**
     * set intermediate frequency
     * @param freq  new intermediate freq
     */
    public abstract void setIntermediateFreq (float freq);

    public abstract void checkFrequencyChange();

    /**
     * return intermediate freq as integer
     * @return   round(IF)
     */
    public int getRoundIntermediateFreq() {
        return Math.round(getIntermediateFreq());
    }

    /**
     * Checking transponder for compatibility with current port
     * @param transponder analysable object
     * @return true if transponder compatibility
     */
    public abstract boolean isCompatible(BaseTransponder transponder);

    /**
     * Whether the current transponder is ready to be locked
     */
    public abstract boolean isReadyForLock();

    /**
     * Compares the polarization type of the stored transponder with the given one
     * @param transponder  transponder to compare
     * @return true if same
     */
    public abstract boolean isSamePolarizationAsStored (BaseTransponder transponder);

    public void setPowerMode(int powerMode) {
        if (this.powerMode == powerMode) return;

        // -1 is stored as 0; the equality check runs before that mapping, so -1 with a current
        // mode of 0 still reaches the listener.
        this.powerMode = powerMode == -1 ?0 : powerMode;
        if (listener != null && !transponderRestoreMode)
            listener.onParametersChanged();
    }

    public int getPowerMode() {
        return powerMode;
    }

    /**
     * Load the transponder list of this port
     */
    public abstract void loadTransponders(Context context);

    public int getMinIf() { return converter.getMinIf();}
    public int getMaxIf() { return converter.getMaxIf();}


    /**
     * Restore port parameters
     */
    public void restoreFromPreferences() {
        // The converter comes first because setTransponder's compatibility check and fallback
        // frequency use subclass methods that may read it, and the span frame needs the
        // converter's IF limits.
        restoreConverter();
        setTransponder(getStoredTransponder());
        restoreSpan();
    }

    public void storeToPreferences() {
        storeConverter(getConverter());
        storeTransponder(getTransponder());
        storeSpan(getSpan());
    }


    /**
     * Return port working mode
     * @return working mode
     */
    public abstract Constants.WorkMode getWorkingMode ();

    public int getSpan() { return span; }

    public void setSpan(int newSpan) {
        span = newSpan;
        // The frame is recomputed from the current intermediate frequency before storing, so it
        // always matches the new span.
        setSpanFrameBegin(calcSpanFrameBegin(newSpan));
        // The sign carries the RDA flag: 1200 is stored as 1200 in RDA mode and as -1200
        // otherwise.
        storeSpan(newSpan * (isRdaMode() ? 1 : -1));
        if (listener != null) listener.onSpanUpdated();
    }

    public abstract void storeSpan(int newSpan);
    public abstract void restoreSpan();

    // scale height is 25 dB for spans below 100, otherwise 50 dB

    public int getRefLevelSpan() {
        return (span < 100 ? 25 : 50);
    }

    public Converter getConverter() {
        return converter;
    }

    public void setConverter(Converter converter) {
        this.converter = converter;
    }

    abstract public void storeConverter(Converter converter);
    abstract public void restoreConverter();
    abstract public void storeTransponder(BaseTransponder transponder);

    public abstract BaseTransponder getStoredTransponder();
    public abstract CopyOnWriteArrayList<BaseTransponder> getTransponders ();

    public BaseTransponder getTransponder() { return transponder; }

    public void setShowTransponders (boolean showTransponders) {
        this.showTransponders = showTransponders;
    }

    public void setTransponder(BaseTransponder transponder) {
        // An unchanged transponder causes no listener call.
        if (transponder.isSame(getTransponder())) return;

        // An incompatible transponder is modified in place: moved to the middle of the port's
        // frequency range and partly reset before it becomes current.
        if (!isCompatible(transponder)) {
            transponder.setFrequency((float) (getMinFreq() + getMaxFreq()) / 2);
            transponder.resetSomeParameters();
            touchTransponder();
        }
        this.transponder = transponder;

        if (listener != null)
            listener.onTransponderUpdated();
    }

    /**
     * Get minimal work frequency of port
     * @return minMHz
     */
    public abstract int getMinFreq ();

    public abstract int getMaxFreq ();

    public void setSpanFrameBegin(int spanFrameBegin) {
        this.spanFrameBegin = spanFrameBegin;
    }

    public abstract void lostCarrier ();

    public abstract void storeSelectionInfo (int which);

    /**
     * Replaces the whole list with the band's transponders, then reports a parameter change.
     */
    void setTranspondersList(BaseBand band) {
        transpondersList.clear();
        transpondersList.addAll(band.getTransponders());

        if (listener != null)
            listener.onParametersChanged();
    }

    public boolean isReverse() {
        return converter.isReverse();
    }

    public boolean isRdaMode() {
        return rdaMode;
    }

    public void setRdaMode(boolean rdaMode) {
        this.rdaMode = rdaMode;
    }

    public int getMaxSpan() {
        // Absolute difference, so a port whose limits are given in reverse order still gets a
        // positive width.
        return Math.abs(getMaxFreq() - getMinFreq());
    }

    public int getLof() {
        return	0;
    }

    /**
     * Port description
     * @param sInfo  - text appended to the port description
     * @return  port description followed by sInfo
     */
    public abstract String getPortInfo (String sInfo);

    /**
     * Tells the listener that the current transponder's data changed without replacing it.
     */
    void  touchTransponder() {
        if (listener != null)
            listener.onTransponderUpdated();
    }

    private int calcSpanFrameBegin(int span) {
        // Centres the frame on the rounded IF, then clamps it into the IF range; example with
        // limits 950..2150 and span 200 at IF 1000: raw 900 is below 950, so the frame starts at
        // 950.
        int spanBeginRaw = getRoundIntermediateFreq() - span / 2;
        int minIf = getMinIf();
        int maxIf = getMaxIf();

        if (spanBeginRaw < minIf) return minIf;
        // At IF 2100 the raw frame 2000..2200 passes 2150, so it starts at 1950.
        if (spanBeginRaw + span > maxIf) return maxIf - span;
        // Only the UN_C converter keeps the frame from straddling the middle of the IF range.
        if (getConverter().getType() != Converter.Type.UN_C) return spanBeginRaw;

        int middle = (minIf + maxIf) / 2;
        // The previous frame start matters here: once it lies above the middle, the raw centred
        // value is kept.
        if (spanFrameBegin > middle) return spanBeginRaw;
        if (spanBeginRaw + span < middle) return spanBeginRaw;
        // With limits 950..2150 the middle is 1550; span 200 at IF 1500 gives raw 1400..1600, so
        // the frame becomes 1350..1550, while IF 1600 makes it start at 1550.
        if (getRoundIntermediateFreq() > middle) return middle;
        return middle - span;
    }

    public int getSpanFrameBegin() {
        return spanFrameBegin;
    }


}
