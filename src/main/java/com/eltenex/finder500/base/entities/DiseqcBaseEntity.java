/*
 * Holds one DiSEqC mode and turns it into its display label.
 */
package com.eltenex.finder500.base.entities;

import com.eltenex.finder500.interfaces.Constants;

import java.io.Serializable;

public class DiseqcBaseEntity implements Serializable {
    private Constants.DiseqcMode diseqcMode;

    public DiseqcBaseEntity(Constants.DiseqcMode diseqcMode) {
        this.diseqcMode = diseqcMode;
    }

    /**
     * A mode missing from the switch gives an empty label, and a null mode throws
     * NullPointerException at the switch.
     */
    public String getTag() {
        String tag = "";
        switch (this.diseqcMode) {
            case UNICABLE :
                tag = "Unicable (SCR/dCSS)";
                break;
            case USALS :
                tag = "USALS";
                break;
            case DISEQC_12_ELEVATION:
                tag = "DiSEqC 1.2 Elevation";
                break;
            case DISEQC_12:
                tag = "DiSEqC 1.2";
                break;
            case DISEQC_11:
                tag = "DiSEqC1.1";
                break;
            case DISEQC_10:
                tag = "DiSEqC1.0";
                break;
            case DISEQC_OFF:
                tag = "DiSEqC OFF";
                break;
        }
        return tag;
    }
}
