/*
 * Models a satellite LNB port that converts between a transponder's real frequency and the
 * intermediate frequency using a local oscillator frequency (LOF) and the converter's reverse
 * flag. The power mode packs two switches: modes 4 and 5 are the high-voltage ones, and odd modes
 * 3 and 5 carry the tone. Changing the power mode can rewrite the transponder's polarization and,
 * for UN_KU converters, the LOF, while setTransponder derives the power mode back from the
 * transponder. Converter, power, transponder and span are saved to and read from PreferenceHelper.
 */
package com.eltenex.finder500.base.ports;

import android.content.Context;
import android.util.Log;

import com.eltenex.base.BaseTransponder;
import com.eltenex.base.Polarization;
import com.eltenex.base.Transponder;
import com.eltenex.finder500.base.Converter;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.parsers.SatelliteXmlParser;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class SatLnb extends BasePort {
    private static final String TAG = SatLnb.class.getSimpleName();
    private int lof;

    private SatLnb() {
        // restoreConverter runs while no transponder exists, so setConverter skips the LOF and
        // setPowerMode returns before storing the saved mode; checkPower inside setTransponder
        // then derives the mode from the new transponder's polarization.
        restoreConverter();
        Transponder transponder = Transponder.createTransponder();
        transponder.setFrequency((getMinFreq() + getMaxFreq()) / 2f);
        setTransponder(transponder);
        // Zeroed after setTransponder, so a newly created port starts with the LOF that
        // setTransponder derived overwritten by 0.
        lof = 0;
    }

    public static SatLnb createPort() {
        return new SatLnb();
    }

    // power modes 2/4 are without 22 kHz tone, 3/5 with it
    private void setTone22k(boolean tone22k) {
        int powerMode = getPowerMode();
        int newPwr = powerMode;

        // Other modes such as 0 are left unchanged, so the tone can only be switched once a
        // voltage mode is set.
        switch(newPwr) {
            case 2:
            case 4:
                if (tone22k) newPwr++;
                break;
            case 3:
            case 5:
                if (!tone22k) newPwr--;
                break;
        }

        if (newPwr != powerMode) setPowerMode(newPwr);
    }

    public boolean isvHigh(){
        return getPowerMode() > 3;
    }

    private void setvHigh(boolean vHigh) {
        int powerMode = getPowerMode();
        int newPwr = powerMode;

        // Only the voltage part changes and the tone bit is kept: 3 becomes 5 for high voltage,
        // and 0 becomes 2 or 4.
        switch(newPwr) {
            case 0:
                newPwr = (vHigh) ? 4 : 2;
                break;
            case 2:
            case 3:
                if (vHigh) newPwr += 2;
                break;
            case 4:
            case 5:
                if (!vHigh) newPwr -= 2;
                break;
        }

        if (newPwr != powerMode) setPowerMode(newPwr);
    }

    @Override
    public int getLof() {
        return lof;
    }

    @Override
    public void setConverter(Converter converter) {
        super.setConverter(converter);
        Log.d(TAG, "setConverter: " + converter.toString());
        // The span covers the whole IF range, and a span above 100 turns RDA mode on; setSpan runs
        // before setRdaMode, so the span it stores carries the previous mode's sign.
        int span = converter.getMaxIf() - converter.getMinIf();
        setSpan(span);
        setRdaMode(span > 100);
        Transponder transponder = getTransponder();
        // The LOF is taken from the converter for the transponder's real frequency, and only when
        // a transponder exists.
        if (transponder != null) setLof(converter.detectLof(transponder.getFrequency()));
    }

    private void setLof(int lof) {
        if (this.lof == lof) return;
        this.lof = lof;
    }

    @Override
    public void setPowerMode(int newPw) {
        if (getPowerMode() == newPw) return;

        int oldPwr = getPowerMode();
        // The old IF is read before the LOF changes so the UN_KU branch can keep the tuned IF
        // fixed.
        float oldIFreq = getIntermediateFreq();
        Transponder transponder = getTransponder();

        // With no transponder the mode is not stored at all, since super.setPowerMode below is
        // skipped.
        if (transponder == null) return;

        if (converter.getType() == Converter.Type.UN_KU) {
            switch (newPw) {
                case 2:
                case 3:
                    // A missing polarization is set from the mode number; one that disagrees with
                    // the voltage is shifted by one value and the transponder's parameters are
                    // reset.
                    if (transponder.getPolarization() == null) {
                        transponder.setPolarization(newPw);
                    } else if (transponder.getPolarization().isvHigh()) {
                        transponder.setPolarization(transponder.getPolarization().value + 1);
                        resetTransponderParameters(transponder);
                    }
                    break;
                case 4:
                case 5:
                    if (transponder.getPolarization() == null) {
                        transponder.setPolarization(newPw);
                    } else if (!transponder.getPolarization().isvHigh()) {
                        transponder.setPolarization(transponder.getPolarization().value - 1);
                        resetTransponderParameters(transponder);
                    }
                    break;
                default:
                    break;
            }
            // The LOF follows the tone: modes 3 and 5 use the converter's high frequency, the rest
            // the low one.
            int lof = newPw == 3 || newPw == 5
                    ? converter.getHighFreq()
                    : converter.getLowFreq();
            setLof(lof);
            // Outside restore mode the old IF is reapplied under the new LOF, which moves the real
            // frequency.
            if (!transponderRestoreMode)
                setIntermediateFreq(oldIFreq);
        } else if (Math.abs(newPw - oldPwr) == 2 && getTransponder() != null) {
            transponder.setPolarization(newPw >= 4 ?
                    (transponder.needCircular() ? Polarization.L : Polarization.H) :
                    (transponder.needCircular() ? Polarization.R : Polarization.V));
            resetTransponderParameters(getTransponder());
        }

        super.setPowerMode(newPw);
    }

    private void resetTransponderParameters(Transponder transponder) {
        // Skipped in restore mode, so restoring a transponder keeps its stored parameters and
        // raises no update.
        if (!transponderRestoreMode) {
            transponder.resetSomeParameters();
            touchTransponder();
        }
    }

    public void setSymbolRate(byte[] data) {
       Transponder transponder = getTransponder();

       if (transponder.getSymbolRate() != 0) return;
       // Reads a 16-bit value with data[0] as the low byte and data[1] as the high byte and scales
       // it by 96000 / 65536; example: data[0] = 0x00 and data[1] = 0x40 give 16384 * 96000 >> 16
       // = 24000. data[1] is not masked, so a high byte of 0x80 or above yields a negative value;
       // a rate already set is kept.
       int symbolRate = (int) ((((data[1] << 8) + (data[0] & 0xFF)) * 96000L) >> 16);
       transponder.setSymbolRate(symbolRate);
       touchTransponder();
    }

    @Override
    public float getIntermediateFreq() {
        Transponder transponder = getTransponder();
        return  transponder == null ? 0 : calcIntermediateFrequency(transponder.getFrequency());
    }

    @Override
    public void setIntermediateFreq(float newFreq) {
        // The equality test uses the unclamped value; a different value is then clamped to the
        // converter's IF limits.
        if (getIntermediateFreq() == newFreq) return;

        newFreq = Math.max(converter.getMinIf(), Math.min(converter.getMaxIf(), newFreq));
        Transponder transponder = getTransponder();
        if (converter.getType() == Converter.Type.UN_C) {
            // For UN_C the IF range is split at 1550: lower IFs use the low LOF and the rest the
            // high one.
            setLof(newFreq < 1550 ? converter.getLowFreq() : converter.getHighFreq());
        }
        // setFrequency already notifies onIntermediateFrequencyChanged when the frequency moves,
        // so the listener can receive it twice.
        setFrequency(calcRealFrequency(newFreq));
        transponder.resetSomeParameters();
        touchTransponder();
        if (listener != null) listener.onIntermediateFrequencyChanged();
    }

    @Override
    public Transponder getTransponder() { return (Transponder) super.getTransponder(); }

    @Override
    public void setTransponder(BaseTransponder transponder) {
        super.setTransponder(transponder);
        Log.d(TAG, "setTransponder: " + transponder.toString());
        // Restore mode around the LOF and power derivation stops setPowerMode from notifying,
        // resetting parameters or moving the IF; a single onParametersChanged follows.
        transponderRestoreMode = true;
        setLof(converter.detectLof(getTransponder().getFrequency()));
        checkPower();
        transponderRestoreMode = false;
        if (listener != null) listener.onParametersChanged();
    }

    @Override
    public boolean isSamePolarizationAsStored(BaseTransponder transponder) {
        Transponder prevTransponder = getStoredTransponder();
        Polarization storedPolarization = prevTransponder.getPolarization();
        // With no stored polarization any transponder counts as matching; otherwise only the
        // circular flag is compared.
        if (storedPolarization == null) return true;
        return prevTransponder.needCircular() == ((Transponder) transponder).needCircular();
    }

    @Override
    public void loadTransponders(Context context) {
        int selectedItem = preferenceHelper.getEditorSelectedSat();
        if (selectedItem < 0) return;
        SatelliteXmlParser xmlParser = new SatelliteXmlParser(context);
        xmlParser.setParserListener(satelliteList -> {
            // The saved selection packs the satellite index as thousands, so 2005 selects
            // satellite 2; an index past the end falls back to satellite 0 and a negative one
            // loads nothing.
            int satelliteIndex = selectedItem / 1000;
            setTranspondersList(satelliteList.get(satelliteIndex >= satelliteList.size() ? 0 : satelliteIndex));
        });
        xmlParser.fetchXml();
    }

    @Override
    public CopyOnWriteArrayList<BaseTransponder> getTransponders() {
        CopyOnWriteArrayList<BaseTransponder> transponders = new CopyOnWriteArrayList<>();
        for (BaseTransponder item: transpondersList) {
            Transponder transponder = (Transponder) item;
            Polarization polarization = transponder.getPolarization();
            Transponder newTransponder = new Transponder(transponder);
            // Copies are returned; only transponders whose polarization uses the current voltage
            // get their frequency converted to IF, and the rest keep the real frequency.
            if (isvHigh() == polarization.isvHigh())
                newTransponder.setFrequency(calcIntermediateFrequency(transponder.getFrequency()));
            transponders.add(newTransponder);
        }
        return transponders;
    }

    @Override
    public Constants.WorkMode getWorkingMode () { return Constants.WorkMode.WM_SAT; }

    private float calcRealFrequency (float inputIntermediateFrequency) {
        // Inverse of calcIntermediateFrequency: with LOF 9750 an IF of 1250 gives 11000, and in
        // reverse mode LOF 5150 with IF 1350 gives 3800.
        return isReverse() ? lof - inputIntermediateFrequency : lof + inputIntermediateFrequency;
    }

    private float calcIntermediateFrequency (float inputRealFrequency) {
            // Example: LOF 9750 and real frequency 11000 give IF 1250; in reverse mode LOF 5150
            // and 3800 give 1350.
            return isReverse() ? lof - inputRealFrequency : inputRealFrequency - lof;
    }

    @Override
    public int getMinFreq () { return converter.getMinFreq(); }
    @Override
    public int getMaxFreq () { return converter.getMaxFreq(); }
    @Override
    public void storeSpan (int newSpan) {preferenceHelper.setSpan(newSpan);}

    @Override
    public void restoreSpan() {
        // The sign stored by setSpan carries the RDA flag: -1200 turns RDA off and restores a span
        // of 1200, which setSpan stores again as -1200.
        int span = preferenceHelper.getSpan();
        setRdaMode(span > 100);
        setSpan(Math.abs(span));
    }

    @Override
    public void storeTransponder(BaseTransponder transponder) {
        preferenceHelper.setSatTransponder((Transponder) transponder);
    }

    @Override
    public Transponder getStoredTransponder () {
        Transponder transponder =  preferenceHelper.getSatTransponder();
        // Falls back to a new transponder when none is saved, so callers always get an object.
        return transponder == null ? Transponder.createTransponder() : transponder;
    }

    @Override
    public boolean isCompatible(BaseTransponder transponder) {
        if (!(transponder instanceof Transponder)) return false;
        // Only a Transponder whose frequency lies inside the converter's range is accepted.
        return converter.isContain(transponder.getFrequency());
    }

    @Override
    public void storeConverter (Converter converter) {
        preferenceHelper.setSatConverter(converter);
        // The power mode is saved together with the converter, and restoreConverter reads both
        // back in the same order.
        preferenceHelper.setSatPower(getPowerMode());
    }

    @Override
    public void restoreConverter() {
        Converter converter = preferenceHelper.getSatConverter();
        // Without a saved converter a default descriptor built from these arguments is used.
        if (converter == null) converter = Converter.createBandDescriptor(0,0,950,2150, 0);
        setConverter(converter);
        setPowerMode(preferenceHelper.getSatPower());
    }

    @Override
    public void lostCarrier () {
        if (getTransponder() != null) getTransponder().lostCarrier();
    }

    @Override
    public void storeSelectionInfo (int whichEquipment) {
        preferenceHelper.setEditorSelectedSat(whichEquipment);
    }

    @Override
    public boolean isReadyForLock() { return getTransponder().readyForLock(); }

    @Override
    public String getPortInfo (String sInfo) {
        int lof = getLof();
        // Example: LOF 9750 and sInfo "x" give " SAT LOF:9750 x"; a zero LOF prints "IF" instead.
        return String.format(Locale.getDefault(), " SAT %s %s", lof == 0 ? "IF" : "LOF:" + lof, sInfo);
    }

    @Override
    public void checkFrequencyChange() {

    }

    private void checkPower() {
        Transponder transponder = getTransponder();
        // No polarization means low voltage; otherwise the voltage follows the polarization, then
        // UN_KU converters set the tone from whether the frequency lies in the converter's high
        // band.
        if (transponder.getPolarization() == null) setvHigh(false);
        else setvHigh(transponder.getPolarization().isvHigh());
        if (converter.getType() == Converter.Type.UN_KU) setTone22k(converter.isHighBand(transponder.getFrequency()));
    }
}
