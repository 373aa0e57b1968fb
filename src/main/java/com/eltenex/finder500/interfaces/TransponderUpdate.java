/*
 * Single callback telling an implementer that transponder data was updated.
 */
package com.eltenex.finder500.interfaces;

public interface TransponderUpdate {
    public void onTransponderUpdated();
}
