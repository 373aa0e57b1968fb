/*
 * Orders satellites by position, treating any position below 1800 as 3600 higher.
 */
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
        final Satellite left = (Satellite) sat;
        final Satellite right = (Satellite) o;

        // The result is the sign of right minus left, so larger adjusted values sort first: 192
        // (3792) comes before 130 (3730), and both come before 3300.
        int diff = (right.getPosition() < 1800) ?
                (3600 + right.getPosition()) :
                right.getPosition();
        diff -= (left.getPosition() < 1800) ?
                (3600 + left.getPosition()) :
                left.getPosition();

        if (diff == 0) return 0;

        return diff / Math.abs(diff);
    }
}
