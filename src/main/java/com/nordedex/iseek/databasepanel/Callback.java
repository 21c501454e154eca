/*
 * Single-method interface for a parameterless action returning nothing.
 */
package com.nordedex.iseek.databasepanel;

public interface Callback {

    public void call();
}
