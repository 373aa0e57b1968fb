/*
 * One-method contract for implementers to reset their selector.
 */
package com.eltenex.finder500.interfaces;

public interface DiseqcInterface {
    public void resetSelector();
}
