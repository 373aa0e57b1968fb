/*
 * Drives the wireless port on top of BasePort, with a WirelessTransponder as the current
 * transponder and its own preference slots for span, converter, power and editor selection.
 * Frequencies are stored 1000 times larger than the values used by the converter, the
 * intermediate-frequency accessors and getTransponders. Every method that crosses between the two
 * scales multiplies or divides by 1000. Transponder names take the place of channels:
 * checkFrequencyChange copies the name of the covering list entry. The port never reports itself
 * ready for a lock.
 */
package com.eltenex.finder500.base.ports;

import android.content.Context;

import com.eltenex.base.BaseTransponder;
import com.eltenex.base.WirelessTransponder;
import com.eltenex.finder500.base.Converter;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.parsers.WirelessXmlParser;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class WirelessPort extends BasePort {

    public static WirelessPort createPort() {
        return new WirelessPort();
    }

    /**
     * Private, so instances come from createPort. The saved converter and power mode are restored
     * before an empty transponder is installed.
     */
    private WirelessPort() {
        super();
        restoreConverter();
        setTransponder(WirelessTransponder.createWirelessTransponder());
    }

    @Override
    public int getMinFreq() {
        // Converter bounds are scaled up by 1000 to the stored frequency scale; for example, a
        // minimum of 250 becomes 250000.
        return converter.getMinIf() * 1000;
    }

    @Override
    public int getMaxFreq() {
        return converter.getMaxIf() * 1000;
    }

    @Override
    public float getIntermediateFreq() {
        // Scales the stored frequency down by 1000, so 900500 reads as 900.5; setIntermediateFreq
        // does the reverse.
        return getFrequency() / 1000.0f;
    }

    @Override
    public void setIntermediateFreq(float frequencyMHz) {
        // Clearing the name drops the label of the previous frequency until checkFrequencyChange
        // finds a covering entry again.
        getTransponder().setName("");
        setFrequency(frequencyMHz * 1000.0f);
    }

    @Override
    public void storeSpan(int span) {
        preferenceHelper.setSpanWrl(span);
    }

    @Override
    public void restoreSpan() {
        // A positive stored span means RDA on, and zero or a negative span means RDA off; the
        // magnitude is the span.
        int span = preferenceHelper.getSpanWrl();
        setRdaMode(span > 0);
        setSpan(Math.abs(span));
    }

    @Override
    public WirelessTransponder getTransponder() {
        return (WirelessTransponder) super.getTransponder();
    }

    @Override
    public void lostCarrier() {
    }

    @Override
    public void checkFrequencyChange() {
        // Nothing changes while display is off. Otherwise the name of the first covering entry is
        // copied, or the name is left empty when no entry covers the frequency. getTransponders
        // supplies entries already scaled down to match getIntermediateFreq.
        if (!showTransponders) return;
        WirelessTransponder transponder = getTransponder();
        float ifFreq = getIntermediateFreq();
        String channel = "";
        for (BaseTransponder item : getTransponders()) {
            if (item.isCovered(ifFreq)) {
                channel = ((WirelessTransponder) item).getName();
                break;
            }
        }
        transponder.setName(channel);
    }

    @Override
    public void loadTransponders(Context context) {
        int selection = preferenceHelper.getEditorSelectedWrl();
        // The show-transponders flag is refreshed from preferences even when no list is selected.
        showTransponders = preferenceHelper.getShowTransponders();
        if (selection < 0) return;

        WirelessXmlParser parser = new WirelessXmlParser(context);
        // Integer division keeps the thousands part of the selection; for example, 3010 picks band
        // index 3.
        parser.setParserListener(baseBands -> setTranspondersList(baseBands.get(selection / 1000)));
        parser.fetchXml();
    }

    @Override
    public CopyOnWriteArrayList<BaseTransponder> getTransponders() {
        // Builds new copies on every call, with the frequency divided by 1000 and bandwidth and
        // name copied, so edits to the returned items do not reach transpondersList. Every stored
        // entry must be a WirelessTransponder, or the cast throws.
        CopyOnWriteArrayList<BaseTransponder> list = new CopyOnWriteArrayList<>();
        for (BaseTransponder transponder : transpondersList) {
            WirelessTransponder item = WirelessTransponder.createWirelessTransponder();
            item.setFrequency(transponder.getFrequency() / 1000.0f);
            item.setBandwidth(((WirelessTransponder) transponder).getBandwidth());
            item.setName(((WirelessTransponder) transponder).getName());
            list.add(item);
        }
        return list;
    }

    @Override
    public Constants.WorkMode getWorkingMode() {
        return Constants.WorkMode.WM_WRL;
    }

    @Override
    public boolean isSamePolarizationAsStored(BaseTransponder transponder) {
        return true;
    }

    @Override
    public void storeTransponder(BaseTransponder transponder) {
        preferenceHelper.setWrlTransponder((WirelessTransponder) transponder);
    }

    @Override
    public WirelessTransponder getStoredTransponder() {
        WirelessTransponder transponder = preferenceHelper.getWrlTransponder();
        // Never returns null: a new empty transponder is returned when nothing is stored.
        return transponder == null ? WirelessTransponder.createWirelessTransponder() : transponder;
    }

    @Override
    public boolean isCompatible(BaseTransponder transponder) {
        // The transponder frequency is scaled down by 1000 before the range check against the
        // converter.
        return transponder instanceof WirelessTransponder &&
                converter.isContain(transponder.getFrequency() / 1000.0f);
    }

    @Override
    public void storeConverter(Converter converter) {
        // Saves the converter currently set on the port, read through getConverter(), together
        // with the current power mode.
        preferenceHelper.setWrlConverter(getConverter());
        preferenceHelper.setWirelessPower(getPowerMode());
    }

    @Override
    public void restoreConverter() {
        Converter converter = preferenceHelper.getWrlConverter();
        if (converter == null)
            converter = Converter.createBandDescriptor(0, 0, 250, 2250, 2);
        setConverter(converter);

        setPowerMode(preferenceHelper.getWirelessPower());
    }

    @Override
    public void storeSelectionInfo(int value) {
        preferenceHelper.setEditorSelectedWrl(value);
    }

    @Override
    public String getPortInfo(String value) {
        return String.format(Locale.getDefault(), " GSM %s", value);
    }

    @Override
    public boolean isReadyForLock() {
        // Always false, so this port never reports itself ready for a lock.
        return false;
    }
}
