/*
 * Callback pair: deliver a location with a message, and supply one.
 */
package com.eltenex.sateditor.interfaces;

import android.location.Location;

public interface LocationEventListener {
    void returnResult(Location location, String message);
    Location getLocation();
}
