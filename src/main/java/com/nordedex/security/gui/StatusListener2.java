/*
 * Callback that receives a text message when a status is updated.
 */
package com.nordedex.security.gui;

public interface StatusListener2 {

    void statusUpdated(String message);

}
