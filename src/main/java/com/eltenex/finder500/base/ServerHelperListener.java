/*
 * Callbacks that report a server reply message or a failed server request.
 */
package com.eltenex.finder500.base;

public interface ServerHelperListener {
    public void onServerResult(String message);
    public void onServerFail();
}
