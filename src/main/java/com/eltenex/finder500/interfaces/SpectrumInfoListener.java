/*
 * Receives spectrum changes: maximum level, reference level with a maximize flag, and level
 * updates.
 */
package com.eltenex.finder500.interfaces;

public interface SpectrumInfoListener {
    public void onMaxLevelChanged(int maxLevel);

    public void onRefLevelChanged(int refLevel, boolean maximize);

    public void onLevelUpdated();
}
