/*
 * Callbacks reporting a satellite-name update and a successful transponder selection.
 */
package com.eltenex.sateditor.interfaces;

public interface SateditEventListener {
    void updateInfo(String satname);
    void successTransponderSelect();
}
