/*
 * Callback interface that delivers a satellite location as one float value.
 */
package com.eltenex.unicableeditor.interfaces;

public interface SatLocationListener {
    void onSatLocation(float location);
}
