/*
 * Callback interface that receives an updated status as a string.
 */
package com.nordedex.security.gui;

public interface StatusListener {
    void statusUpdated(String newStatus);
}
