package com.eltenex.parsers;

import com.eltenex.base.BaseBand;
import com.eltenex.base.Satellite;

import java.util.Comparator;

/*
    Comparator
    provides a Comparator instance that can be used for sorting satellites by position
     */
public class SatelliteComparator implements Comparator<BaseBand> {
    @Override
    public int compare(BaseBand sat, BaseBand o) {
        // Both arguments must be Satellite instances, or the cast throws.
        final Satellite leftDome = (Satellite) sat;
        final Satellite rightDome = (Satellite) o;

        // Positions below 1800 are shifted by 3600 so they rank above those at 1800 and over. The
        // result is the sign of right minus left, so the larger adjusted value sorts first: 130
        // (3730) comes before 3300.
        int diffUnchecked = (rightDome.getPosition() < 1800) ?
                (3600 + rightDome.getPosition()) :
                rightDome.getPosition();
        diffUnchecked -= (leftDome.getPosition() < 1800) ?
                (3600 + leftDome.getPosition()) :
                leftDome.getPosition();

        if (diffUnchecked == 0) return 0;

        // Returns only -1, 0 or 1.
        return diffUnchecked / Math.abs(diffUnchecked);
    }
}
