package com.eltenex.finder500.base.entities;

import com.eltenex.finder500.interfaces.Constants;

import java.io.Serializable;

public class DiseqcBaseEntity implements Serializable {
    private Constants.DiseqcMode diseqcMode;

    public DiseqcBaseEntity(Constants.DiseqcMode diseqcMode) {
        this.diseqcMode = diseqcMode;
    }

    /**
     * Returns an empty string for any mode without a case below; a null mode throws
     * NullPointerException in the switch.
     */
    public String getTag() {
        String r = "";
        switch (this.diseqcMode) {
            case UNICABLE :
                r = "Unicable (SCR/dCSS)";
                break;
            case USALS :
                r = "USALS";
                break;
            case DISEQC_12_ELEVATION:
                r = "DiSEqC 1.2 Elevation";
                break;
            case DISEQC_12:
                r = "DiSEqC 1.2";
                break;
            case DISEQC_11:
                r = "DiSEqC1.1";
                break;
            case DISEQC_10:
                r = "DiSEqC1.0";
                break;
            case DISEQC_OFF:
                r = "DiSEqC OFF";
                break;
        }
        return r;
    }
}
