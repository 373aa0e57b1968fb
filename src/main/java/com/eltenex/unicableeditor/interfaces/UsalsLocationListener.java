/*
 * Callback interface that reports a location change as longitude and latitude floats.
 */
package com.eltenex.unicableeditor.interfaces;

public interface UsalsLocationListener {
    void onLocationChange(float longitude, float latitude);
}
