/*
 * Callback pair a component implements to hear when it is activated or deactivated.
 */
package com.nordedex.iseek.databasepanel;

public interface ActivationListener {
    public void activate();
    public void deactivate();
}
