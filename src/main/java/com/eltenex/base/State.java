/*
 * Connection lifecycle states in declaration order, with no explicit codes.
 */
package com.eltenex.base;

public enum State {
    DISCONNECTED ,
    CONNECTION,
    CONNECTED,
    FAILED
}
