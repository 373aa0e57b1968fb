/*
 * Holds the selected satellite and a display flag. It turns the satellite's transponder
 * frequencies into offsets from the device LNB's local oscillator value. Only transponders whose
 * polarization matches the LNB's isvHigh setting are kept.
 */
package com.eltenex.finder500.base;

import com.eltenex.base.BaseTransponder;
import com.eltenex.base.Satellite;
import com.eltenex.base.Transponder;
import com.eltenex.finder500.base.ports.SatLnb;

import java.util.ArrayList;

public class SatIdTransponders {
    private Satellite satellite = null;
    private boolean showTransponders;

    public Satellite getSatellite() {
        return satellite;
    }

    public void setSatellite(Satellite satellite) {
        this.satellite = satellite;
    }

    /**
     * Returns null when no satellite is set. The device's base port must be a SatLnb and each
     * transponder a Transponder, or the casts throw.
     */
    public ArrayList<Float> getFrequencyList(DrhdDevice drhdDevice) {
        if (satellite == null) return null;

        ArrayList<Float> result = new ArrayList<>();
        ArrayList<BaseTransponder> baseTransponders = satellite.getTransponders();

        SatLnb lnb = (SatLnb)drhdDevice.getBasePort();

        for (BaseTransponder base : baseTransponders) {
            Transponder transponder = (Transponder)base;

            // H and L are kept only when isvHigh is true, and V and R only when it is false; any
            // other value adds nothing.
            switch (transponder.getPolarization()) {
                case H:
                case L:
                    if (lnb.isvHigh()) {
                        // Example: a frequency of 11766 with a LOF of 9750 adds 2016.
                        result.add(transponder.getFrequency() - lnb.getLof());
                    }
                    break;
                case V:
                case R:
                    if (!lnb.isvHigh()) {
                        result.add(transponder.getFrequency() - lnb.getLof());
                    }
                    break;
            }
        }

        return result;
    }

    public boolean isShowTransponders() {
        return showTransponders;
    }

    public void setShowTransponders(boolean showTransponders) {
        this.showTransponders = showTransponders;
    }
}
