/*
 * A single method, so a caller can pass it as a lambda.
 */
package com.eltenex.sateditor.interfaces;

/**
 * Hands an edit dialog's result back to its caller: a band name, or an item as Gson JSON.
 */
public interface UpdateListener {
    void onUpdated(String content);
}
