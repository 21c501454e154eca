/*
 * Callback that receives each new startup status text from SplashWindow.
 */
package com.nordedex.security.gui;

public interface StatusListener2 {

    public void statusChanged(String newStatus);
}
