/*
 * Callback that receives one result and returns a boolean verdict on it.
 */
package com.nordedex.utilities;

public abstract class ResultListener {
    public abstract boolean accept(Object result);
}
