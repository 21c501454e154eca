/*
 * Single-method callback that receives an extraction path string.
 */
package com.nordedex.security.gui;

public interface StartupProcessListener {
    public void onProcess(String extractionPath);
}
