/*
 * Callback that passes a selected command to its listener as raw bytes.
 */
package com.eltenex.finder500.interfaces;

public interface DiseqcCommandListener {
	public void onCommandSelected(byte[] command);
}
