/*
 * Starts with an empty list of DiseqcBaseEntity items and the mode set to DISEQC_OFF. Both fields
 * are package-visible.
 */
package com.eltenex.finder500.base;

import com.eltenex.finder500.base.entities.DiseqcBaseEntity;
import com.eltenex.finder500.interfaces.Constants;

import java.util.ArrayList;

public class DiseqcManager {
    ArrayList<DiseqcBaseEntity> diseqcEntities;
    Constants.DiseqcMode currentDiseqcMode;

    public DiseqcManager() {
        diseqcEntities = new ArrayList<>();
        currentDiseqcMode = Constants.DiseqcMode.DISEQC_OFF;
    }
}
