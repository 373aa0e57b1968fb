/*
 * Drives one terrestrial TV port on top of BasePort. It keeps a Multiplex as the current
 * transponder and a converter whose range bounds the tunable frequencies, and it persists span,
 * converter, power mode, editor selection and the last transponder through preferenceHelper.
 * Tuning goes through setIntermediateFreq, and checkFrequencyChange can then label the multiplex
 * with the channel of the first loaded transponder covering that frequency. Transponders come from
 * TerrestrialXmlParser via loadTransponders. setNetInfoT and setNetInfoT2 unpack receiver status
 * bytes into the current multiplex.
 */
package com.eltenex.finder500.base.ports;

import android.content.Context;

import androidx.annotation.NonNull;

import com.eltenex.base.BaseTransponder;
import com.eltenex.base.Multiplex;
import com.eltenex.finder500.base.Converter;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.parsers.TerrestrialXmlParser;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class TerrestrialPort extends BasePort {

    public static TerrestrialPort createPort() {
        return new TerrestrialPort();
    }

    /**
     * Private, so instances come from createPort. The saved converter and power mode are restored
     * first, and then an empty multiplex becomes the current transponder.
     */
    private TerrestrialPort() {
        super();
        restoreConverter();
        setTransponder(Multiplex.createMultiplex());
    }

    @Override
    public void setIntermediateFreq(float frequencyKHz) {
        // Re-tuning to the same value is ignored, so channel, system and bandwidth are kept.
        // Otherwise they are reset to 0, -1 and -1, so the multiplex no longer carries the details
        // of the previous frequency.
        if (frequencyKHz == getIntermediateFreq()) return;
        Multiplex transponder = getTransponder();
        transponder.setChannel((byte) 0);
        transponder.setSystem((byte) -1);
        transponder.setBandwidth(-1);
        setFrequency(frequencyKHz);
    }

    @Override
    public float getIntermediateFreq() {
        // The intermediate frequency is read straight from the current multiplex. It is compared
        // with the converter bounds below without any scaling.
        return getTransponder().getFrequency();
    }

    @Override
    public int getMaxFreq() {
        return converter.getMaxIf();
    }

    @Override
    public int getMinFreq() {
        return converter.getMinIf();
    }

    @Override
    public void storeSpan(int span) {
        preferenceHelper.setSpanTer(span);
    }

    @Override
    public void restoreSpan() {
        // The stored span carries the RDA flag in its sign: 12 restores RDA on with span 12, -12
        // gives RDA off with span 12, and 0 gives RDA off with span 0.
        int span = preferenceHelper.getSpanTer();
        setRdaMode(span > 0);
        setSpan(Math.abs(span));
    }

    @Override
    @NonNull
    public Multiplex getTransponder() {
        return (Multiplex) super.getTransponder();
    }

    @Override
    public void lostCarrier() {
    }

    @Override
    public void checkFrequencyChange() {
        // Nothing changes while transponder display is off. Otherwise the first loaded transponder
        // whose range covers the current frequency gives its channel, and with no match the
        // channel falls back to 0.
        if (!showTransponders) return;
        Multiplex transponder = getTransponder();
        float ifFreq = getIntermediateFreq();
        byte channel = 0;
        for (BaseTransponder item : getTransponders()) {
            if (item.isCovered(ifFreq)) {
                channel = ((Multiplex) item).getChannel();
                break;
            }
        }
        transponder.setChannel(channel);
    }

    @Override
    public void loadTransponders(Context context) {
        int selection = preferenceHelper.getEditorSelectedTer();
        // A negative stored selection returns at once and leaves the current list as it is.
        if (selection < 0) return;

        TerrestrialXmlParser parser = new TerrestrialXmlParser(context);
        // Integer division keeps only the thousands part of the selection; for example, 2005 picks
        // band index 2 of the parsed list.
        parser.setParserListener(baseBands -> setTranspondersList(baseBands.get(selection / 1000)));
        parser.fetchXml();
    }

    @Override
    public CopyOnWriteArrayList<BaseTransponder> getTransponders() {
        // Returns the port's own list object, not a copy.
        return transpondersList;
    }

    @Override
    public Constants.WorkMode getWorkingMode() {
        return Constants.WorkMode.WM_TER;
    }

    @Override
    public boolean isSamePolarizationAsStored(BaseTransponder transponder) {
        // Always true, so no transponder is rejected on polarization grounds.
        return true;
    }

    @Override
    public void storeTransponder(BaseTransponder transponder) {
        preferenceHelper.setTerTransponder((Multiplex) transponder);
    }

    @Override
    public Multiplex getStoredTransponder() {
        Multiplex transponder = preferenceHelper.getTerTransponder();
        // Never returns null: when nothing is stored, a fresh empty multiplex is returned.
        return transponder == null ? Multiplex.createMultiplex() : transponder;
    }

    @Override
    public boolean isCompatible(BaseTransponder transponder) {
        // Accepts only a multiplex whose frequency lies inside the converter's range, compared
        // without unit scaling.
        return transponder instanceof Multiplex &&
                converter.isContain(transponder.getFrequency());
    }

    @Override
    public void storeConverter(Converter converter) {
        preferenceHelper.setTerConverter(converter);
        // The current power mode is saved together with the converter, so restoreConverter can
        // bring both back.
        preferenceHelper.setTerrestrialPower(getPowerMode());
    }

    @Override
    public void restoreConverter() {
        Converter converter = preferenceHelper.getTerConverter();
        if (converter == null)
            converter = Converter.createBandDescriptor(0, 0, 250, 950, 1);
        setConverter(converter);

        setPowerMode(preferenceHelper.getTerrestrialPower());
    }

    public void setNetInfoT(byte[] netInfo) {
        boolean modified = false;
        Multiplex multiplex = getTransponder();
        // Bytes 3 and 4 form a big-endian cell ID; for example, 0x12 and 0x34 give 0x1234 = 4660.
        // The 0xFF masks stop negative bytes from sign-extending. The array needs at least five
        // bytes.
        int cellId = ((netInfo[3] & 0xFF) << 8) + (netInfo[4] & 0xFF);
        if (cellId != multiplex.getCellId()) {
            multiplex.setCellId(cellId);
            modified = true;
        }
        // Bits 2-3 of byte 2 hold the guard interval, and bits 0-1 are an index into the FFT
        // table. For byte 0x0D the guard interval is 3, and index 1 selects table value 3.
        byte guardInterval = (byte) ((netInfo[2] & 0xC) >> 2);
        if (guardInterval != multiplex.getGuardInterval()) {
            multiplex.setGuardInterval(guardInterval);
            modified = true;
        }
        byte[] fftSize = new byte[]{1, 3, 2};
        int index = netInfo[2] & 3;
        // Index 3 has no table entry, so in that case the FFT size is left unchanged.
        if (index < 3) {
            if (fftSize[index] != multiplex.getFftSize()) {
                multiplex.setFftSize(fftSize[index]);
                modified = true;
            }
        }
        if (modified)
            touchTransponder();
    }

    public void setNetInfoT2(byte[] netInfo) {
        boolean modified = false;
        Multiplex multiplex = getTransponder();
        // PLP, network ID and FFT size are written unconditionally and do not count as a change;
        // only a new cell ID or guard interval triggers touchTransponder. The array needs at least
        // seven bytes.
        multiplex.setPlp(netInfo[0]);
        int cellId = ((netInfo[2] & 0xFF) << 8) + (netInfo[3] & 0xFF);
        if (cellId != multiplex.getCellId()) {
            multiplex.setCellId(cellId);
            modified = true;
        }
        multiplex.setNetId(((netInfo[4] & 0xFF) << 8) + (netInfo[5] & 0xFF));
        // Byte 6 packs the FFT size in bits 0-2 and the guard interval in bits 3-5; for example,
        // 0x1A gives FFT 2 and guard interval 3.
        byte b = (byte) (netInfo[6] & 7);
        multiplex.setFftSize(b);
        b = (byte) ((netInfo[6] & 0x38) >> 3);
        if (b != multiplex.getGuardInterval()) {
            multiplex.setGuardInterval(b);
            modified = true;
        }
        if (modified)
            touchTransponder();
    }

    @Override
    public void storeSelectionInfo(int value) {
        preferenceHelper.setEditorSelectedTer(value);
    }

    @Override
    public boolean isReadyForLock() {
        // A lock is attempted only once the current multiplex is no longer empty.
        return !getTransponder().isEmpty();
    }

    @Override
    public String getPortInfo(String value) {
        return String.format(Locale.getDefault(), " TV %s", value);
    }
}
